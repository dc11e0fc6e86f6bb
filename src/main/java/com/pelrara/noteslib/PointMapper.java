package com.pelrara.noteslib;

import android.graphics.Point;

/**
 * Implementations decide how a pair of coordinates becomes a Point.
 */
public interface PointMapper {


	/**
	 @param x x-coordinate
	 @param y y-coordinate
	 @return point corresponding to the passed coordinates
	 */
	Point toPoint(int x, int y);
}
