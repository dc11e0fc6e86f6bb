/*
 * Fixed integer resource ids naming preference screen layouts.
 */
package com.pelrara.noteslib;

public final class Styles {
   public static final int safePreferences = 2132017155;
   public static final int preferences = 2132017152;
}
