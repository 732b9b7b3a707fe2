/*
 * Template-based article for tag content; its map representation is exactly the parent's map, with
 * no keys added or changed.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.HashMap;

public class ContentTagArticleWithTemplate extends ContentArticleWithTemplate {

    public ContentTagArticleWithTemplate(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
    }

    @Override
    public HashMap<String, Object> mapRepresentation() {
        HashMap<String, Object> map = super.mapRepresentation();

        return map;
    }
}
