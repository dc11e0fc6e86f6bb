package com.pelrara.noteslib;

import androidx.annotation.Keep;

/**
 * Hands the UI object to the engine, which reads this field through JNI to reach NotesUI's
 * {@code @Keep} methods.
 */
public final class NativeUiBridge
{
	@Keep
	static NotesUI notesUi;

	static void register(NotesUI ui)
	{
		notesUi = ui;
	}
}
