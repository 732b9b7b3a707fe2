/*
 * Data holder for a tag: id, name, colour, compulsory and visibility flags, an exist flag and a
 * local ID. refreshAllFields copies selected values from another Tag in place.
 */
package com.bramelin.reader.lib.model;

import android.text.TextUtils;

public class Tag {

    String id;
    String name;
    String color;
    boolean compulsory;
    boolean visibility = true;

    boolean exist = false;
    /**
     * Boxed, and getLocalID unboxes it to a primitive long on each read.
     */
    Long localID;

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public long getLocalID() {
        return localID;
    }

    public void setLocalID(long localID) {
        this.localID = localID;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        // Stores an empty string as null, so "no colour" has a single form that TextUtils.equals
        // compares in refreshAllFields.
        if (TextUtils.isEmpty(color)) {
            this.color = null;
        }   else {
            this.color = color;
        }
    }

    public boolean isCompulsory() {
        return compulsory;
    }

    public void setCompulsory(boolean compulsory) {
        this.compulsory = compulsory;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }


    /**
     * Copies colour, name, local ID and the compulsory flag from tag, and leaves id, visibility
     * and exist untouched. Each field is assigned only when it differs, which ends the same as
     * copying it outright.
     */
    public void refreshAllFields(Tag tag) {
        // color may be null when the tag has no color set
        if (!TextUtils.equals(color, tag.getColor())) {
            color = tag.getColor();
        }
        if (!name.equals(tag.getName())) {
            name = tag.getName();
        }
        if (!localID.equals(tag.getLocalID())) {
            localID = tag.getLocalID();
        }
        if (compulsory != tag.isCompulsory()) {
            compulsory = tag.isCompulsory();
        }
    }

}
