package com.pelrara.noteslib;

/**
 * Raw resource ids; they hold only while they match the packaged resource table.
 */
public final class Styles {
   public static final int styleAlt = 2132017155;
   public static final int styleDefault = 2132017152;
}
