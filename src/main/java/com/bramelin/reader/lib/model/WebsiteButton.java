/*
 * Mutable bean whose four string fields are filled through setters; with only the implicit
 * no-argument constructor, each field stays null until its setter is called.
 */
package com.bramelin.reader.lib.model;

/**
 * A link button from the dynamic config: title, image key, target url and label colour.
 */
public class WebsiteButton {
    private String title;
    private String image;
    private String url;
    /**
     * The colour is stored as given, with no parsing or check here.
     */
    private String labelColor;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }
}
