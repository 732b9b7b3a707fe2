/*
 * Tag article subtype for interstitial adverts, built from an image URL that becomes its content
 * URL.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

public class ContentTagArticleIntersitialAdvert extends ContentTagArticle {

    public ContentTagArticleIntersitialAdvert(DownloadedContentSetManager dcsm, String imageUrl) {
        super(dcsm, imageUrl);
    }

}
