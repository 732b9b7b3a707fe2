/*
 * Holds one breadcrumb step, which wraps content, a group or a plain name; Title reads its name
 * and content type.
 */
package com.bramelin.reader.lib.model;

public class TitleSegment {
    String name = "";
    GroupItem groupItem;
    Content content;

    public TitleSegment(Content content) {
        this.content = content;
    }

    public TitleSegment(GroupItem groupItem) {
        this.groupItem = groupItem;
    }

    public TitleSegment(String name) {
        this.name = name;
    }

    /**
     * Prefers the content's title; segments without content return their name, which is empty for
     * group segments.
     */
    public String getName() {
        if (content != null) {
            return content.getTitle();
        }
        return name;
    }

    public GroupItem getGroupItem() {
        return groupItem;
    }

    public Content getContent() {
        return content;
    }

    public String getUrl() {
        return content.getUrl();
    }
    
    public ContentType getType() {
    	return content.getContentType();
    }
    
}
