package com.bramelin.reader.ui.parts;

/**
 * Told when decoding a bitmap ran out of memory, so the receiver can drop what it does not need.
 */
public interface IOnLowMemoryHandler {
	void onLowMemory();
}
