/*
 * Backs the list of drawer group headers, one row per GroupItem, each inflated from
 * drawer_list_header with its view lookups cached in a GroupHolder on the row's tag. On every
 * bind, getView sets the title and calls hightlight, which chooses selected or unselected styling
 * by comparing the item's group id with selectedGroup. When Util reports that group colors come
 * from the CMS, the item's own colors are used unless they are 0, and otherwise the defaults read
 * from Util at construction apply. The free badge comes from the dynamic config images when they
 * are present, and otherwise from the built-in drawable.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter {
    private static final String TAG = GroupListAdapter.class.getSimpleName();
    /**
     * The constructor replaces this with the caller's list, and getCount and getItem read that
     * list directly.
     */
    List<GroupItem> items = new ArrayList<GroupItem>();
    Context context;
    int selectedPosition;
    /**
     * Compared with each item's group id in hightlight; it is changed only through
     * setSelectedGroup.
     */
    String selectedGroup = "";
    ReaderLibApplicationBase readerLibApp;

    int selectedItemColor;
    int unselectedItemColor;
    int selectedItemBackgroundColor;
    int unselectedItemBackgroundColor;
    /**
     * Filled only from a valid dynamic config file that contains the matching key. While null, the
     * built-in free drawable is used instead.
     */
    DynamicImage freeIssueBadgeSelected = null;
    DynamicImage freeIssueBadgeUnselected = null;
    Boolean isFreeBagesShown = false;

    /**
     * Keeps the row's subviews so that recycled rows skip findViewById. Any of them may be null if
     * the layout lacks that id, and hightlight checks title, background and free for null.
     */
    private static class GroupHolder {
        TextView title;
        ViewGroup background;
        ImageView indicator;
        ImageView free;
    }

    public GroupListAdapter(Context context, List<GroupItem> items) {
        this.items = items;
        this.context = context;

        readerLibApp = ReaderLibApplicationBase.getInstance();

        // Default colors are read once here, so a later change in Util's settings reaches only
        // adapters created afterwards.
        selectedItemColor = Util.getTextGroupColor(true);
        unselectedItemColor = Util.getTextGroupColor(false);
        selectedItemBackgroundColor = Util.getBackgroundGroupColor(true);
        unselectedItemBackgroundColor = Util.getBackgroundGroupColor(false);

        // Both badge lookups need the dynamic config to be enabled, loaded and valid. Each key is
        // checked separately, so one badge can be configured while the other falls back to the
        // drawable.
        if (VarsBase.useDynamicConfigFile && readerLibApp.dynamicConfigFile != null && readerLibApp.dynamicConfigFile.isValid()) {
            if (readerLibApp.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeSelected")) {
                freeIssueBadgeSelected  = (DynamicImage) readerLibApp.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeSelected");
            }
            if (readerLibApp.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeUnselected")) {
                freeIssueBadgeUnselected  = (DynamicImage) readerLibApp.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeUnselected");
            }
        }

        isFreeBagesShown = Util.isFreeIssueBadgesShown();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedGroup(String selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    /**
     * Reads the GroupHolder from the row's tag, so getView must set the tag before calling this. A
     * CMS color of 0 counts as unset. For example, getSelectedBgColor() returning 0 paints
     * selectedItemBackgroundColor, so a fully transparent color can never come from the CMS.
     */
    private void hightlight(View convertView, GroupItem item) {
        GroupHolder holder = (GroupHolder) convertView.getTag();

        if (item.getGroupId().equals(selectedGroup)) {

            if (holder.title != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (item.getSelectedFontColor() != 0) {
                        holder.title.setTextColor(item.getSelectedFontColor());
                    } else holder.title.setTextColor(selectedItemColor);
                } else holder.title.setTextColor(selectedItemColor);
            }
            if (holder.background != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (item.getSelectedBgColor() != 0) {
                        holder.background.setBackgroundColor(item.getSelectedBgColor());
                    } else holder.background.setBackgroundColor(selectedItemBackgroundColor);
                } else holder.background.setBackgroundColor(selectedItemBackgroundColor);
            }
            // Every branch sets the indicator and the badge visibility, because a recycled row may
            // still show the previous item's state.
            Util.setIndicator(holder.indicator, true);

            // The badge is shown only when the row has a badge view, badges are enabled globally
            // and the item asks for one. Otherwise it is made INVISIBLE, which keeps its space in
            // the layout.
            if ((holder.free != null) && isFreeBagesShown && item.getShowFreeBadge()) {
                if(freeIssueBadgeSelected != null) {
                    freeIssueBadgeSelected.loadImage(holder.free);

                } else {
                    holder.free.setImageResource(R.drawable.free);
                }
                holder.free.setVisibility(View.VISIBLE);
            } else if (holder.free != null) {
                holder.free.setVisibility(View.INVISIBLE);
            }

        } else {
            if (holder.background != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (item.getColor() != 0) {
                        holder.background.setBackgroundColor(item.getColor());
                    } else holder.background.setBackgroundColor(unselectedItemBackgroundColor);
                } else holder.background.setBackgroundColor(unselectedItemBackgroundColor);
            }
            if (holder.title != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (item.getUnSelectedFontColor() != 0) {
                        holder.title.setTextColor(item.getUnSelectedFontColor());
                    } else holder.title.setTextColor(unselectedItemColor);
                } else holder.title.setTextColor(unselectedItemColor);
            }
            Util.setIndicator(holder.indicator, false);
            if ((holder.free != null) && isFreeBagesShown && item.getShowFreeBadge()) {
                if(freeIssueBadgeUnselected != null) {
                    freeIssueBadgeUnselected.loadImage(holder.free);

                } else {
                    holder.free.setImageResource(R.drawable.free);
                }
                holder.free.setVisibility(View.VISIBLE);
            } else if (holder.free != null) {
                holder.free.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell groups apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupItem item = (GroupItem) getItem(position);
        GroupHolder holder;

        if (convertView == null) {
            // A new row is inflated only when there is no view to recycle, and the group font is
            // applied once at that point.
            final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new GroupHolder();

            convertView = mInflater.inflate(R.layout.drawer_list_header, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.title_header_sidebar);
            holder.background = (ViewGroup) convertView.findViewById(R.id.drawer_header_for_event);
            holder.indicator = (ImageView) convertView.findViewById(R.id.header_navigation_image);
            holder.free = (ImageView) convertView.findViewById(R.id.drawer_group_free);

            Util.setFontsForGroup(holder.title);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.title.setText(item.getTitle());

        convertView.setTag(holder);

        hightlight(convertView, item);

        return convertView;
    }

}
