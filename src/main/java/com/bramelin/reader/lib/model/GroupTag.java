/*
 * Holds a group id and a list of member tags. The group's own visibility goes through Tag's
 * visibility accessors, and setAllTagsVisibility applies one flag to each member.
 */
package com.bramelin.reader.lib.model;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named group of tags from the root feed, belonging to one tag group of the navigation.
 */
public class GroupTag extends Tag {

    private String groupId;
    /**
     * The copy-on-write list lets setAllTagsVisibility iterate while other code adds tags, without
     * a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Tag> tags = new CopyOnWriteArrayList<Tag>();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public CopyOnWriteArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(CopyOnWriteArrayList<Tag> tags) {
        this.tags = tags;
    }

    public boolean isVisible() {
        return isVisibility();
    }

    public void setVisible(boolean visible) {
        setVisibility(visible);
    }

    public void setAllTagsVisibility(boolean visibility) {
        for (Tag tag : tags) {
            tag.setVisibility(visibility);
        }
    }
}
