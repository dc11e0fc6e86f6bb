package com.pelrara.noteslib;

/**
 * A view that stands for one native control and takes its text, attributes and text limit from
 * the engine.
 */
public interface TextInputHost {
	int getHwnd();
	boolean acceptsText(String text);
	void setAttribute(int attributeId, Object value);
	void setTextLimit(int limit);
}
