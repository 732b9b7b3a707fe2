/*
 * Abstract holder for a gallery entry's content item, caption and name. The fields are protected,
 * so Gallery in the same package reads mContentItem directly when it searches by URL.
 */
package com.bramelin.reader.lib.model;

public abstract class GalleryElement {
    protected Content mContentItem;
    protected String mCaption;
    protected String mName;

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String pDescription) {
        mCaption = pDescription;
    }

    public Content getContentItem() {
        return mContentItem;
    }

    public void setContentItem(Content pContentItem) {
        mContentItem = pContentItem;
    }
}
