package com.bramelin.reader.lib.model;

/**
 * An image of an article gallery; its content item is the image tile.
 */
public class GalleryElementImage extends GalleryElement {
}
