/*
 * Holds an article's tag and group metadata on top of the inherited article fields and flattens
 * both into a string-keyed map. The setters fill the fields and mapRepresentation reads them, so
 * values must be set before the map is built. The map is rebuilt on every call, not cached.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.HashMap;

public class ContentTagArticle extends ContentArticle {
    /**
     * Package-private, so classes in the same package can assign these directly without going
     * through the setters.
     */
    String groupColor;
    String tagColor;
    String groupId;
    String groupName;
    String tagName;
    String parentId;
    /**
     * The original source issue id and name are exposed through their getters but are not written
     * by mapRepresentation.
     */
    String originalSourceIssueId;
    String originalSourceIssueName;

    public ContentTagArticle(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
    }

    @Override
    public HashMap<String, Object> mapRepresentation() {
        // A new map is built on each call and the parent's representation is not merged, so only
        // the keys put below appear.
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("type", Util.safeString(this.contentTypeString));
        map.put("link", Util.safeString(this.url));
        map.put("title", Util.safeString(this.title));
        map.put("summary", Util.safeString(this.summary));
        map.put("published", Util.safeString(this.publishDate));
        // The image and contains entries are nested representations placed as they are; every
        // other value passes through Util.safeString.
        map.put("image", this.imageMapRepresentation());
        map.put("contains", this.containsMapRepresentation());
        map.put("groupColor", Util.safeString(this.groupColor));
        map.put("tagColor", Util.safeString(this.tagColor));
        map.put("groupId",Util.safeString(this.groupId));
        map.put("groupName",Util.safeString(this.groupName));
        map.put("tagName", Util.safeString(this.tagName));
        // tagId and id come from inherited getters rather than fields of this class; issueId is an
        // inherited field.
        map.put("tagId",Util.safeString(this.getTagID()));
        map.put("parentId", Util.safeString(this.parentId));
        map.put("id",Util.safeString(this.getID()));
        map.put("issueId",Util.safeString(this.issueId));

        return map;
    }

    public String getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(String groupColor) {
        this.groupColor = groupColor;
    }

    public String getTagColor() {
        return tagColor;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }


    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
    public String getOriginalSourceIssueId() {
        return originalSourceIssueId;
    }
    public String getOriginalSourceIssueName() {
        return originalSourceIssueName;
    }
    public void setOriginalSourceIssueId(String originalSourceIssueId) {
        this.originalSourceIssueId = originalSourceIssueId;
    }
    public void setOriginalSourceIssueName(String originalSourceIssueName) {
        this.originalSourceIssueName = originalSourceIssueName;
    }
}
