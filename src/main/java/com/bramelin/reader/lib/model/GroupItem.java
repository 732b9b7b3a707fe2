/*
 * Wraps a ContentFeed.PublicationGroup: the type, id, title, colour and flag accessors all read
 * and write that wrapped group, while the content item list and the free-badge flag are held here.
 * The colour setters take strings, and the matching getters return ints computed by the group's
 * own methods.
 */
package com.bramelin.reader.lib.model;

import java.util.ArrayList;
import java.util.List;

public class GroupItem {
    /**
     * Values for the type: 0 marks a publication group, 1 a tag group.
     */
    public static int GroupTypePublication = 0;
    public static int GroupTypeTag = 1;

    int type;

    public int getType() {
        return oldGroup.type;
    }

    public void setType(int type) {
        oldGroup.type = type;
    }

    String groupId = "";

    public String getGroupId() {
        return oldGroup.groupId;
    }

    public void setGroupId(String groupId) {
        oldGroup.groupId = groupId;
    }

    String title;
    ContentFeed.PublicationGroup oldGroup;
    int color;

    public int getColor() {
        return oldGroup.color();
    }

    public void setColor(String color) {
        oldGroup.colorString = color;
    }

    int selectedBgColor;

    public int getSelectedBgColor() {
        return oldGroup.selectedBgColor();
    }

    public void setSelectedBgColor(String selectedBgColor) {
        oldGroup.selectedBgColor = selectedBgColor;
    }

    int unSelectedFontColor;

    public int getUnSelectedFontColor() {
        return oldGroup.unSelectedFontColor();
    }

    public void setUnSelectedFontColor(String unSelectedFontColor) {
        oldGroup.unSelectedFontColor = unSelectedFontColor;
    }

    int selectedFontColor;

    public int getSelectedFontColor() {
        return oldGroup.selectedFontColor();
    }

    public void setSelectedFontColor(String selectedFontColor) {
        oldGroup.selectedFontColor = selectedFontColor;
    }

    public Boolean isManageable()
    {
        return oldGroup.manageable;
    }

    public Boolean isExpendable()
    {
        return oldGroup.expandable;
    }

    public Boolean isExpandOnStart()
    {
        return oldGroup.expandOnStart;
    }

    public String getTitle() {
        return oldGroup.title;
    }

    public void setTitle(String title) {
        oldGroup.title = title;
    }

    List<IContent> items = new ArrayList<>();

    /**
     * The group is required, since every delegating accessor dereferences it.
     */
    public GroupItem(ContentFeed.PublicationGroup oldGroup) {
        this.oldGroup = oldGroup;
    }

    public List<IContent> getItems() {
        return items;
    }

    /**
     * Replaces the list reference instead of copying its elements, so later changes by the caller
     * show through getItems.
     */
    public void setItems(List<IContent> items) {
        this.items = items;
    }

    Boolean showFreeBadge = false;

    public Boolean getShowFreeBadge() {
        return showFreeBadge;
    }

    public void setShowFreeBadge(Boolean showFreeBadge) {
        this.showFreeBadge = showFreeBadge;
    }
}
