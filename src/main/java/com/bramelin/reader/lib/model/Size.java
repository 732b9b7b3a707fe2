/*
 * Holds an integer width and height; the float and double constructors cast each value to int,
 * dropping the fraction toward zero, so 2.9 by 1.5 becomes 2 by 1.
 */
package com.bramelin.reader.lib.model;

/**
 * Width and height in pixels. Fractional sizes are truncated.
 */
public class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(float width, float height) {
        this((int) width, (int) height);
    }

    public Size(double width, double height) {
        this((int) width, (int) height);
    }

    public static Size zeroSize() {
        return new Size(0, 0);
    }

    /**
     * Both values must be zero, so a 0 by 5 size is not a zero size.
     */
    public boolean isZeroSize() {
        return width == 0 && height == 0;
    }
}
