package com.bramelin.reader.lib.model;

/**
 * Unit of an image width or height taken from a css class name.
 */
public enum ImageDimensionType {
    Points,
    PercentPortraitScreenWidth,
    PercentPortraitScreenHeight
}
