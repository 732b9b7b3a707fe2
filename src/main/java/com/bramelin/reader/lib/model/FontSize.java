package com.bramelin.reader.lib.model;

/**
 * Article text size chosen by the user; each value has its own css file.
 */
public enum FontSize {
    FontSizeSmall,
    FontSizeMedium,
    FontSizeLarge
}
