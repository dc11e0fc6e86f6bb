package com.pelrara.noteslib;

/**
 * Packs two values into one message parameter, the way a window message carries a point or a
 * size: the low word holds the first value and the high word the second.
 */
public final class IntPacker {

	private IntPacker() {
	}

	public static int pack(int lo, int hi) {
		return (lo & 0xFFFF) | (hi << 16);
	}
}
