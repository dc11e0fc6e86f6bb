/*
 * A plain holder of font metric values. @Keep stops R8 or ProGuard from removing or renaming the
 * class and its fields.
 */
package com.pelrara.noteslib;

import androidx.annotation.Keep;

@Keep
public class FontInfo
{
	@Keep int ascent;
	@Keep int averageCharacterWidth;
	@Keep int descent;
	@Keep int externalLeading;
	@Keep int height;
	@Keep int internalLeading;
	@Keep int maxCharacterWidth;
}
