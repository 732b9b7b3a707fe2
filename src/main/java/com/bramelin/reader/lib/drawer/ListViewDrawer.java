package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ListView;

import com.bramelin.reader.lib.model.GroupItem;

/**
 * A ListView for one drawer group that holds that group's GroupItem together with the SliderLayout
 * and context it was built with. setGroup swaps the item, and getGroupId reads from the current
 * item rather than from the groupId captured at construction. The drawing, layout and size
 * overrides only delegate to ListView.
 */
public class ListViewDrawer extends ListView {
    Context context;
    SliderLayout sliderLayout;
    String groupId;
    GroupItem groupItem;

    public ListViewDrawer(Context context, SliderLayout sliderLayout, GroupItem groupItem) {
        super(context);

        this.context = context;
        this.sliderLayout = sliderLayout;
        this.groupId = groupItem.getGroupId();
        this.groupItem = groupItem;
    }

    public void setGroup(GroupItem groupItem) {
        this.groupItem = groupItem;
    }

    public GroupItem getGroupItem() {
        return groupItem;
    }

    /**
     * Reads the current groupItem, so after setGroup this can differ from the groupId field set in
     * the constructor.
     */
    public String getGroupId() {
        return groupItem.getGroupId();
    }

    public int getMaxScrollAmount() {
        return super.getMaxScrollAmount();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    protected void layoutChildren() {
        super.layoutChildren();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
