/*
 * Holds an ordered list of gallery elements and finds entries by content URL, by name, or through
 * the thumb_ name prefix. Each lookup returns the first match in list order, and the URL searches
 * skip elements whose content item is null. A second list of non-thumbnail elements is built
 * lazily from the main list and then reused.
 */
package com.bramelin.reader.lib.model;

import java.util.ArrayList;

public class Gallery
{
    private ArrayList<GalleryElement> mItems = new ArrayList<>();
    /**
     * Null until first requested; after that it is never rebuilt, so later additions to mItems, or
     * clearing it, are not reflected here.
     */
    private ArrayList<GalleryElement> galleryElementsWithoutThumbs = null;

    public ArrayList<GalleryElement> getItems() {
        return mItems;
    }

    public GalleryElement getElementWithContentUrl(String pUrl)
    {
        return getElementWithContentUrl(pUrl,false);
    }

    /**
     * Matches when the content URL starts with pUrl, so a short prefix can hit an earlier element;
     * returns null when nothing matches.
     */
    public GalleryElement getElementWithContentUrl(String pUrl, boolean lookForNonThumbsOnly)
    {
        ArrayList<GalleryElement> items = mItems;
        if (lookForNonThumbsOnly) {
            items = getGalleryElementsWithoutThumbs();
        }

        for (GalleryElement element : items) {
            if (element.mContentItem != null
                    && element.mContentItem.getUrl().startsWith(pUrl)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Finds the element by a substring of its URL and tests its name for the thumb_ prefix; a null
     * id or no match gives false.
     */
    public boolean galleryElementWithIdIsThumb(String pUrl)
    {
        boolean isThumb = false;
        if (pUrl != null) {

            GalleryElement e = galleryElementWithId(pUrl);
            if (e != null && e.getName().startsWith("thumb_")) {
                isThumb = true;
            }
        }
        return isThumb;
    }

    public void clear()
    {
        mItems.clear();
    }

    public boolean isEmpty()
    {
        return mItems.isEmpty();
    }

    /**
     * Turns the element's list position into a label: index 3 gives "Image 3".
     */
    public String imageNameForURL(String URL)
    {
        GalleryElement destinationElement = getElementWithContentUrl(URL);
        Integer imageNumber = getItems().indexOf(destinationElement) ;
        return imageNameForPageIndex(imageNumber);
    }

    public String imageNameForPageIndex(Integer pageNumber)
    {
        return "Image "+pageNumber;
    }

    /**
     * Unlike getElementWithContentUrl, this matches id anywhere in the URL, not only at its start.
     */
    public GalleryElement galleryElementWithId(String id)
    {
        GalleryElement foundElement = null;
        for (GalleryElement element : mItems)
        {
            if (element.mContentItem != null && element.mContentItem.getUrl().contains(id))
            {
                foundElement = element;
                break;
            }
        }
        return foundElement;
    }

    public GalleryElement galleryElementWithName(String elName)
    {
        GalleryElement foundElement = null;
        for (GalleryElement element : mItems)
        {
            if (element.getName() != null && element.getName().equalsIgnoreCase(elName))
            {
                foundElement = element;
                break;
            }
        }
        return foundElement;
    }

    /**
     * Strips every thumb_ from the found element's name and looks up the element with the name
     * that remains: thumb_cover leads to cover.
     */
    public GalleryElement matchingGalleryElementForThumbId(String id)
    {
        GalleryElement thumb = galleryElementWithId(id);
        String thumbName = thumb.getName().replaceAll("thumb_","");
        GalleryElement matchingGalleryElement = galleryElementWithName(thumbName);
        return matchingGalleryElement;
    }

    public void prepareGalleryElementsWithoutThumbsIfNeeded()
    {
        if (galleryElementsWithoutThumbs == null)
        {
            galleryElementsWithoutThumbs = new ArrayList<GalleryElement>();
            for (GalleryElement galleryElement : getItems())
            {
                if (!galleryElement.getName().startsWith("thumb_"))
                {
                    galleryElementsWithoutThumbs.add(galleryElement);
                }
            }
        }
        return;
    }


    public ArrayList<GalleryElement> getGalleryElementsWithoutThumbs()
    {
        prepareGalleryElementsWithoutThumbsIfNeeded();
        return galleryElementsWithoutThumbs;
    }
}
