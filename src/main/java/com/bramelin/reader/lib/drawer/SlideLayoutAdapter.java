/*
 * Supplies the drawer's issue rows, each inflated from drawer_list_item with a ChildHolder cached
 * on its tag. Items are read as ContentFeed. On first inflation, each row's
 * IssueListDrawerCellView is registered with the hosting ReaderActivityBase as a cache-status
 * listener. Every bind then sets the cell's feed, loads the cover and styles the row. A row is
 * styled as selected when its position equals currentSelected, and the free badge appears when
 * badges are enabled and the app reports the issue as free for the current user.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.ui.parts.ImageViewTile;
import com.bramelin.reader.ui.parts.IssueListDrawerCellView;

import java.util.List;

public class SlideLayoutAdapter extends BaseAdapter {

    static final String TAG = SlideLayoutAdapter.class.getSimpleName();

    /**
     * Replaced wholesale by setItems; getCount and getItem read it directly.
     */
    List<IContent> items;
    Context context;

    View header = null;

    int selectedItemColor;
    int unselectedItemColor;
    int selectedItemBackgroundColor;
    int unselectedItemBackgroundColor;
    /**
     * Position of the highlighted row; -1 matches no position, so no row is highlighted.
     */
    int currentSelected = -1;
    /**
     * Set once in the constructor from Util, so whether thumbnails show is fixed for the adapter's
     * lifetime.
     */
    Boolean showIssueThumbnails = true;
    DynamicImage freeIssueBadgeSelected = null;
    DynamicImage freeIssueBadgeUnselected = null;
    Boolean showFreeIssueBadge = false;

    LayoutInflater mInflater;
    ReaderLibApplicationBase app;

    /**
     * View references for one inflated row, stored on its tag. The header field is copied from the
     * adapter when the row is inflated.
     */
    public static class ChildHolder {
        public View header;
        ViewGroup background;
        TextView title;
        ImageViewTile coverImageViewTile;
        IssueListDrawerCellView cell;
        ImageView free;

    }

    public void setItems(List<IContent> items) {
        this.items = items;
    }

    public void setCurrentSelected(int position) {
        currentSelected = position;
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public View getHeader() {
        return this.header;
    }

    /**
     * Colors, the thumbnail setting, the inflater and the badge images are all resolved here once,
     * not on every bind.
     */
    public SlideLayoutAdapter(Context context, List<IContent> items) {
        this.items = items;
        this.context = context;

        this.selectedItemColor = Util.getTextItemColor(true);
        this.unselectedItemColor = Util.getTextItemColor(false);
        this.selectedItemBackgroundColor = Util.getBackgroundItemColor(true);
        this.unselectedItemBackgroundColor = Util.getBackgroundItemColor(false);

        this.showIssueThumbnails = Util.getShowIssueThumbnails();

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        app = ReaderLibApplicationBase.getInstance();

        // The badge images are read only when the dynamic config is enabled, present and valid. A
        // missing key leaves that badge null, and the built-in drawable is used for it.
        if (VarsBase.useDynamicConfigFile && app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
            if (app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeSelected")) {
                freeIssueBadgeSelected = (DynamicImage) app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeSelected");
            }
            if (app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeUnselected")) {
                freeIssueBadgeUnselected = (DynamicImage) app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeUnselected");
            }
        }

        showFreeIssueBadge = Util.isFreeIssueBadgesShown();
    }

    @Override
    public int getCount() {
        int count = items.size();
        return count;
    }

    @Override
    public IContent getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item must be a ContentFeed; any other IContent makes this cast throw
        // ClassCastException.
        final ContentFeed item = (ContentFeed) getItem(position);
        ChildHolder holder;
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
            ViewGroup backgroundForItem = (ViewGroup) convertView.findViewById(R.id.item_background_sidebar);

            // The cell gets its context and cache-status listener only when the row is first
            // inflated. Its feed is set again on every bind.
            IssueListDrawerCellView cell = (IssueListDrawerCellView) convertView.findViewById(R.id.drawer_place_for_indicator);
            cell.issueFeed = item;
            cell.context = this.context;
            holder.cell = cell;

            holder.background = backgroundForItem;
            holder.title = (TextView) convertView.findViewById(R.id.title_sidebar);
            holder.free = (ImageView)convertView.findViewById(R.id.drawer_issue_free);
            holder.coverImageViewTile = (ImageViewTile) convertView.findViewById(R.id.cover_img_sidebar);

            // Thumbnails are hidden at inflation only; because the flag never changes, recycled
            // rows stay consistent.
            if (!this.showIssueThumbnails) {
                holder.coverImageViewTile.setVisibility(View.GONE);
            }

            // Rows inflated before setHeader keep a null header, because it is copied only here.
            if (header != null)
                holder.header = this.header;

            convertView.setTag(holder);

            // The context must be a ReaderActivityBase or this cast fails. The listener is
            // attached once per inflated cell, not on every bind.
            ReaderActivityBase activity = (ReaderActivityBase) context;
            activity.attachDrawerCacheIssueStatusListener(cell);
        } else
            holder = (ChildHolder) convertView.getTag();
        // The cell is pointed at the current feed, since a recycled cell still holds the previous
        // item.
        holder.cell.issueFeed = item;
        initCover(holder, item);

        highlightItem(position, holder, item);
        // Every occurrence of the literal text is removed from the title, not just a leading one.
        holder.title.setText(item.getTitle().replace("TES |", ""));
        return convertView;
    }

    /**
     * Does nothing when thumbnails are off. Otherwise it computes a target size with
     * MiscHelpers.GetAspectFitSize from the image's size and the view's layout size, picks the
     * ContentImageTile for that size, stores it on the view and starts loading it into the view.
     */
    public void initCover(ChildHolder holder, ContentFeed item) {

        if (this.showIssueThumbnails) {

            ContentImage ci = item.getContentImage();

            if (ci != null && holder != null && holder.coverImageViewTile != null) {
                Size imageViewTileSize = new Size(holder.coverImageViewTile.getLayoutWidthPixels(), holder.coverImageViewTile.getLayoutHeightPixels());
                Size contentImageSize = ci.getSize();

                Size coverSize = MiscHelpers.GetAspectFitSize(contentImageSize, imageViewTileSize);
                ContentImageTile cit = ci.getContentImageTileSize(coverSize);

                holder.coverImageViewTile.contentImageTile = cit;
                cit.startLoadingWithDisplayTarget(holder.coverImageViewTile, false, 0);
            }
            // With no image, the tile reference and drawable are cleared and the view is painted
            // black, so a recycled row does not keep the previous cover.
            if (ci == null &&  holder.coverImageViewTile != null) {
                Log.d(TAG, "set empty image");
                holder.coverImageViewTile.contentImageTile = null;
                holder.coverImageViewTile.setImageDrawable(null);
                holder.coverImageViewTile.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * Fonts are applied on every bind. Title and background colors come from the values read in
     * the constructor, and selection is decided only by position == currentSelected.
     */
    private void highlightItem(int position, ChildHolder holder,
                               ContentFeed item) {
        Util.setFontsForItem(holder.title);
        if (position == currentSelected) {
            holder.title.setTextColor(selectedItemColor);
            holder.background.setBackgroundColor(selectedItemBackgroundColor);

            // A configured badge image is loaded when one exists; otherwise the built-in drawable
            // is set. The badge is then made visible.
            if(showFreeIssueBadge && this.app.isIssueFreeForCurrentUser(item)){
                if(freeIssueBadgeSelected != null) {
                    freeIssueBadgeSelected.loadImage(holder.free);

                }
                if ((holder.free != null) ) {
                    if(freeIssueBadgeSelected == null){
                        holder.free.setImageResource(R.drawable.free);
                    }
                    holder.free.setVisibility(View.VISIBLE);
                }
            } else {
                // The badge is hidden explicitly so that a recycled row does not keep it from an
                // earlier free issue.
                if ((holder.free != null) ) {
                    holder.free.setVisibility(View.INVISIBLE);
                }
            }

        } else {
            holder.title.setTextColor(unselectedItemColor);
            holder.background.setBackgroundColor(unselectedItemBackgroundColor);

            // Unselected rows use the same badge rule with the unselected image.
            if(showFreeIssueBadge && this.app.isIssueFreeForCurrentUser(item)){
                if(freeIssueBadgeUnselected != null) {
                    freeIssueBadgeUnselected.loadImage(holder.free);

                }
                if ((holder.free != null) ) {
                    if(freeIssueBadgeUnselected == null){
                        holder.free.setImageResource(R.drawable.free);
                    }
                    holder.free.setVisibility(View.VISIBLE);
                }
            } else {
                if ((holder.free != null) ) {
                    holder.free.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
