/*
 * Builds an issue-list screen inside a host activity and fills a grid with the issues of the group
 * selected in the application's click holder. The application singleton holds all shared state:
 * the root feed, click holder, dynamic config, current selection and flags. Each rebuild inflates
 * the layout, applies the configured background and website buttons, and rebinds the grid. The
 * adapter picks a cell layout by access type, loads covers, and shows read or buy buttons. Clicks
 * store the chosen issue on the application, then open it in the navigation drawer or start the
 * page, PDF or article-list activity.
 */
package com.bramelin.reader.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.model.WebsiteButton;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.ui.parts.ImageViewTile;
import com.bramelin.reader.ui.parts.IssueListTableIssueCellView;
import com.bramelin.reader.ui.parts.IssueListTable_GridView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class IssueListTableWithoutActivity implements IDownloadedContentLoader {

    private static final String TAG = IssueListTableWithoutActivity.class.getSimpleName();

    public static final String TAB_BAR_FILTER = "TAB_BAR_FILTER";

    /**
     * Stays null until the first initTableIssueView call, so that call uses it to tell a first
     * build from a rebuild.
     */
    IssueListTable_GridView issueListMiddle;

    ReaderLibApplicationBase readerLibApplication;

    ContentWebViewBase activity;

    private LruCache<ContentImageTile, Bitmap> mMemoryCache;

    String tabbarFilter = null;

    /**
     * Captured once from the application's root feed in the constructor; onContentLoaded compares
     * incoming content against this reference.
     */
    ContentFeed currentAtomFeed;

    public IssueListTableWithoutActivity(ContentWebViewBase activity) {

        this.activity = activity;

        readerLibApplication = ReaderLibApplicationBase.getInstance();

        currentAtomFeed = readerLibApplication.rootFeed;

    }

    /**
     * The first call finds the grid, installs the recycler listener and reads the saved filter.
     * Later calls look up the newly inflated grid and only rebind it.
     */
    public void initTableIssueView() {

        // Set before the layout is replaced so other code reading the application flag sees the
        // issue list as active.
        readerLibApplication.isIssueList = true;

        // Replaces the host's whole view tree, so every findViewById below resolves against this
        // new layout and any grid reference from an earlier call is stale.
        this.activity.setContentView(R.layout.drawer_table_issues_without_activity);

        initBackground();
        initWebSiteButtons();

        // Also sets tabbarFilter to the click holder's group id and the activity title; a saved
        // filter read below on the first call replaces that id.
        GroupItem groupToInit = initTabFilterAndTitle();

        if (issueListMiddle != null) {
            issueListMiddle = (IssueListTable_GridView) this.activity.findViewById(R.id.issue_list_table);
            reloadGridWithCategoryFilter(tabbarFilter, groupToInit);
        } else {

            issueListMiddle = (IssueListTable_GridView) this.activity.findViewById(R.id.issue_list_table);
            /*
             * Release cover bitmaps of recycled cells to reduce memory use
			 */
            issueListMiddle.setRecyclerListener(new AbsListView.RecyclerListener() {

                @Override
                public void onMovedToScrapHeap(View view) {
                    if (view instanceof IssueListTableIssueCellView) {
                        IssueListTableIssueCellView cell = (IssueListTableIssueCellView) view;
                        ImageViewTile coverImageViewTile = cell.getCoverImageViewTile();
                        if (coverImageViewTile != null) {
                            coverImageViewTile.setImageBitmap(null);
                            coverImageViewTile.contentImageTile = null;
                        }
                    }
                }
            });
            ReaderLibApplicationBase instance = ReaderLibApplicationBase.getInstance();
            ContentWebViewBase activity = this.activity;


            SharedPreferences sharePref = instance.getSharedPreferences("APP_SETTINGS_CACHE", Context.MODE_PRIVATE);

            // Read only when the key exists, so without a saved value the id from
            // initTabFilterAndTitle is kept.
            if (sharePref.contains(TAB_BAR_FILTER))
                tabbarFilter = sharePref.getString(TAB_BAR_FILTER, "");

            // The feed is passed as its own argument, so the identity check in onContentLoaded
            // always passes here, null included. This queues a database sync and rebind on the UI
            // thread, in addition to the immediate rebind on the next line.
            onContentLoaded(currentAtomFeed);

            reloadGridWithCategoryFilter(tabbarFilter, groupToInit);
        }

    }

    private void initBackground() {
        // The display size in pixels is handed to the dynamic image so it can load at screen size.
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        ImageView background = (ImageView) this.activity.findViewById(R.id.issues_list_background);
        if (background != null) {

            // The background changes only when dynamic config is on, loaded, valid and defines
            // "issueTableBackground"; otherwise the layout's own background stays.
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getImages().containsKey("issueTableBackground")) {
                DynamicImage backgroundImage = readerLibApplication.dynamicConfigFile.getImages().get("issueTableBackground");
                backgroundImage.loadImage(background, true, displaySize);
            }
        }
    }

    private void initWebSiteButtons() {
        ViewGroup websiteButtonsContainer = (ViewGroup) this.activity.findViewById(R.id.issues_list_website_buttons);
        ViewGroup backgroundViewGroup = (ViewGroup) this.activity.findViewById(R.id.issues_list_website_buttons_background);
        // The strip colour is changed only under a valid dynamic config. The config's
        // "websiteButtonsBackground" string wins, and the colour resource is the fallback.
        if (backgroundViewGroup != null && VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("websiteButtonsBackground")) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // and nothing here catches it.
                backgroundViewGroup.setBackgroundColor(Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList().get("websiteButtonsBackground")));
            } else {
                backgroundViewGroup.setBackgroundColor(activity.getResources().getColor(R.color.issues_list_website_buttons_background));
            }
        }
        if (websiteButtonsContainer != null) {
            // Cleared first so a rebuild does not append a second set of buttons.
            websiteButtonsContainer.removeAllViews();
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < readerLibApplication.dynamicConfigFile.getWebsiteButtons().size(); i++) {
                    WebsiteButton websiteButton = readerLibApplication.dynamicConfigFile.getWebsiteButtons().get(i);
                    DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get(websiteButton.getImage());
                    // Inflated without a parent, so the layout params come from addView below
                    // rather than from the container.
                    View button = mInflater.inflate(R.layout.website_button, null, false);
                    ImageButton imageButton = (ImageButton) button.findViewById(R.id.website_button);
                    // Only the image button gets the click listener; the URL and title tags are
                    // also stored on the wrapper view.
                    imageButton.setOnClickListener(websiteButtonClickListener);
                    image.loadImage(imageButton);
                    TextView title = (TextView) button.findViewById(R.id.website_button_title);
                    title.setText(websiteButton.getTitle());
                    title.setTextColor(Color.parseColor(websiteButton.getLabelColor()));
                    imageButton.setTag(R.string.website_url, websiteButton.getUrl());
                    imageButton.setTag(R.string.website_title, websiteButton.getTitle());
                    button.setTag(R.string.website_url, websiteButton.getUrl());
                    button.setTag(R.string.website_title, websiteButton.getTitle());
                    websiteButtonsContainer.addView(button);
                }
            }
        }
    }

    /**
     * Reads the URL and title stored as view tags in initWebSiteButtons and opens them in
     * WebsiteActivityBase. A button whose URL tag is null or empty does nothing.
     */
    View.OnClickListener websiteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag(R.string.website_url);
            String title = (String) v.getTag(R.string.website_title);
            if (url != null && url.length() > 0) {
                Intent websiteIntent = new Intent(activity, WebsiteActivityBase.class);
                websiteIntent.putExtra("WebsiteLoadErlKey", url);
                websiteIntent.putExtra("WebsiteTitle", title);
                activity.startActivity(websiteIntent);
            }
        }
    };

    /**
     * With no click holder this returns null and leaves tabbarFilter as it was; callers then skip
     * rebinding the grid.
     */
    public GroupItem initTabFilterAndTitle() {
        GroupItem groupToInit = null;


        if (readerLibApplication.clickHolder != null) {

            tabbarFilter = readerLibApplication.clickHolder.getGroupId();

            groupToInit = Util.getGroupByID(tabbarFilter, readerLibApplication.items);
            activity.setTitle(new Title(activity, groupToInit));

        }

        return groupToInit;
    }

    /**
     * Built lazily on first use and then reused for the lifetime of this object.
     */
    protected LruCache<ContentImageTile, Bitmap> getMemCache() {
        if (mMemoryCache == null) {
            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            mMemoryCache = new LruCache<ContentImageTile, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(ContentImageTile cim, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }

        return mMemoryCache;
    }

    /**
     * The grid gets a new adapter over the group's items only when both the root feed and the
     * group are non-null; otherwise it keeps its current adapter.
     */
    public void reloadGridWithCategoryFilter(String categoryFilter, GroupItem groupToInit) {

        List<ContentFeed> filteredIssues = new ArrayList<ContentFeed>();


        if (currentAtomFeed != null) {

            if (groupToInit != null)
                issueListMiddle.setAdapter(createAdapter(groupToInit.getItems()));


        }
    }

    protected IssueListAdapter createAdapter(List<IContent> filteredIssues) {
        return new IssueListAdapter(filteredIssues);
    }

    @Override
    public void onContentLoaded(IContent content) {
        // Reference equality, so only the exact feed object captured at construction triggers a
        // refresh.
        if (content == currentAtomFeed) {

            // Loader callbacks may arrive off the main thread; runOnUiThread runs at once when
            // already on it and otherwise posts to it.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (currentAtomFeed != null) {

                        // Copies the downloaded value into the updated field before the database
                        // sync, so the stored record reflects the latest download.
                        currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());
                        currentAtomFeed.syncContentObjectWithDatabase();

                        GroupItem groupItem = initTabFilterAndTitle();

                        reloadGridWithCategoryFilter(tabbarFilter, groupItem);

                    }

                }
            });
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
    }

    /**
     * Returns 0 for no access, 1 for free and 2 for accessible. Free is tested first, so an issue
     * that is both free and accessible gets 1. These values serve as adapter view types and must
     * stay below getIssueCellViewTypesCount.
     */
    protected int getIssueCellTypeForContentFeed(ContentFeed contentFeed) {
        int result = 0;
        if (readerLibApplication.isIssueFreeForCurrentUser(contentFeed)) {
            result = 1;
        } else if (readerLibApplication.hasUserAccessToIssue(contentFeed)) {
            result = 2;
        }

        return result;
    }

    protected int getIssueNotBoughtCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }

    protected int getIssueFreeCellViewLayoutResId() {
        return R.layout.issuelisttableissuefreecellview;
    }

    protected int getIssueBoughtCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }

    /**
     * Example: with a count of 3, type 2 picks the bought layout; a subclass returning 2 sends
     * type 2 to the not-bought layout; a count of 1 gives every issue the not-bought layout.
     */
    protected int getIssueCellViewLayoutForContentFeed(ContentFeed contentFeed) {
        int type = getIssueCellTypeForContentFeed(contentFeed);
        int result = getIssueNotBoughtCellViewLayoutResId();

        if (getIssueCellViewTypesCount() > 1) {
            if (1 == type) {
                result = getIssueFreeCellViewLayoutResId();
            } else if ((getIssueCellViewTypesCount() > 2) && (2 == type)) {
                result = getIssueBoughtCellViewLayoutResId();
            }
        }

        return result;
    }

    /**
     * Every item is cast to ContentFeed, so the list passed in may hold only ContentFeed objects.
     */
    public class IssueListAdapter extends BaseAdapter {

        private List<IContent> contents = null;

        int textColor;

        /**
         * Read once at construction, so a later change in the setting applies only to adapters
         * created afterwards.
         */
        Boolean isFreeIssueBadgesShown = false;

        public void setContents(List<IContent> contents) {
            this.contents = contents;
        }

        public IssueListAdapter(List<IContent> contents) {
            this.contents = contents;
            textColor = Util.getTextTableIssueColor();
            isFreeIssueBadgesShown = Util.isFreeIssueBadgesShown();
        }

        @Override
        public int getViewTypeCount() {
            return getIssueCellViewTypesCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Because each position reports its access type, the list reuses a convertView only
            // for a row of the same type, which keeps the inflated layout matching the issue.
            final ContentFeed issueFeed = (ContentFeed) this.contents.get(position);
            return getIssueCellTypeForContentFeed(issueFeed);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ContentFeed issueFeed = (ContentFeed) this.contents.get(position);

            IssueListTableIssueCellView cell = (IssueListTableIssueCellView) convertView;

            try {
                // Inflated against the grid for layout params but not attached; the grid attaches
                // the returned view itself.
                if (cell == null) {

                    LayoutInflater inflater = activity.getLayoutInflater();
                    cell = (IssueListTableIssueCellView) inflater.inflate(
                            getIssueCellViewLayoutForContentFeed(issueFeed), issueListMiddle, false);

                }

                // Reassigned on every bind because a recycled cell still carries the previous
                // row's feed and listeners.
                cell.issueFeed = issueFeed;

                cell.setIssueTitle(issueFeed.getTitle(), this.textColor);

                String inScreenTxt = issueFeed.getSummary();

                cell.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        onIssueCellClicked(issueFeed);
                    }
                });

                ImageViewTile coverImageViewTile = cell.getCoverImageViewTile();

                ContentImage ci = issueFeed.getContentImage();

                if ((ci != null) && (coverImageViewTile != null)) {

                    // Clears the previous row's cover so a recycled cell never shows the wrong
                    // image while the new tile loads.
                    coverImageViewTile.setImageBitmap(null);

                    coverImageViewTile.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {

                            onIssueCoverClicked(issueFeed);
                        }
                    });

                    Size imageViewTileSize = new Size(coverImageViewTile.getLayoutWidthPixels(),
                            coverImageViewTile.getLayoutHeightPixels());

                    Size coverSize = MiscHelpers.GetAspectFitSize(ci.getSize(), imageViewTileSize);

                    // The tile receives the cell's overlay and progress bar so the loader can
                    // update them as it displays the image.
                    coverImageViewTile.freeOverlay = cell.getFreeOverlay();
                    coverImageViewTile.progressBar = cell.getProgressBar();

                    // The tile is requested at the aspect-fit size of the cover within the view's
                    // layout size, and is kept on the view so the recycler listener can drop it.
                    ContentImageTile cit = ci.getContentImageTileSize(coverSize);

                    coverImageViewTile.contentImageTile = cit;
                    cit.startLoadingWithDisplayTarget(coverImageViewTile, false, 0);

                } else {
                    // Reached when there is no cover or no cover view; with nothing loading, the
                    // spinner is hidden and the free badge is shown when badges are enabled.
                    cell.getProgressBar().setVisibility(View.GONE);
                    if (cell.getFreeOverlay() != null && isFreeIssueBadgesShown)
                        cell.getFreeOverlay().setVisibility(View.VISIBLE);
                }

                // Without a cover, the tile shows an opaque black (0xff000000) bitmap at layout
                // size. createBitmap throws for a width or height of 0 or less, so no bitmap is
                // made until the tile has a layout size.
                if ((ci == null) && (coverImageViewTile != null)) {

                    if (coverImageViewTile.getLayoutWidthPixels() > 0 && coverImageViewTile.getLayoutHeightPixels() > 0) {
                        Bitmap empty = Bitmap.createBitmap(coverImageViewTile.getLayoutWidthPixels(), coverImageViewTile.getLayoutHeightPixels(), Bitmap.Config.ARGB_8888);
                        empty.eraseColor(0xff000000);
                        coverImageViewTile.setImageBitmap(empty);
                    }

                    coverImageViewTile.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {
                            onIssueCoverClicked(issueFeed);
                        }
                    });
                }

                Button pageViewBtn = cell.getPageViewBtn();
                Button textViewBtn = cell.getTextViewBtn();
                Button buyBtn = cell.getBuyBtn();

                // An issue the user can access hides Buy and shows page and text buttons by issue
                // kind. A text-only issue hides page view and a page-only issue hides text view;
                // otherwise both are shown.
                if (readerLibApplication.hasUserAccessToIssue(issueFeed)) {
                    if (buyBtn != null) {
                        buyBtn.setVisibility(View.GONE);
                    }

                    if (null != pageViewBtn) {
                        if (issueFeed.isTextOnlyIssue()) {
                            pageViewBtn.setVisibility(View.GONE);
                        } else {
                            pageViewBtn.setVisibility(View.VISIBLE);
                            pageViewBtn.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    startPageViewForIssue(issueFeed);
                                }
                            });
                        }
                    }

                    if (null != textViewBtn) {
                        if (issueFeed.isPageOnlyIssue()) {
                            textViewBtn.setVisibility(View.GONE);
                        } else {
                            textViewBtn.setVisibility(View.VISIBLE);
                            textViewBtn.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    startTextViewForIssue(issueFeed);
                                }
                            });
                        }
                    }

                } else {

                    if (buyBtn != null) {
                        buyBtn.setVisibility(View.VISIBLE);

                        buyBtn.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                            }
                        });
                    }

                    if (null != pageViewBtn) {
                        pageViewBtn.setVisibility(View.GONE);
                    }

                    if (null != textViewBtn) {
                        textViewBtn.setVisibility(View.GONE);
                    }
                }
                // INVISIBLE rather than GONE keeps the status view's space so cell layout does not
                // shift.
                if (cell.downloadStatusView != null)
                    cell.downloadStatusView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                // Any binding failure is only logged and the method still returns the cell, so one
                // bad row does not abort the list.
                Log.e(TAG, "Error: " + e.getMessage());
            }

            return cell;

        }

        @Override
        public int getCount() {
            // A null list counts as empty rather than throwing.
            return this.contents != null ? this.contents.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.contents != null ? this.contents.get(position) : null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
    }

    /**
     * Stores the issue as the current selection, then builds a click holder from its group and
     * position. The empty group id is used when no group contains the issue.
     */
    protected void onIssueCoverClicked(ContentFeed issueFeed) {
        readerLibApplication.currentSelectedIssue = issueFeed;

        GroupItem groupItem = Util.findIndexGroupForContent(issueFeed);
        int position = Util.findPositionInGroupForContent(issueFeed);
        String groupId = "";

        if (groupItem != null)
            groupId = groupItem.getGroupId();

        // Keeps the slide adapter's highlighted row in step with the issue being opened.
        if (readerLibApplication.slideLayoutAdapter != null)
            readerLibApplication.slideLayoutAdapter.setCurrentSelected(position);

        ClickHolder clickHolder = activity.getClickHolderInstance(null, position, 0, groupId, 0, 0);

        activity.getNavigationDrawer().openPrintPageOrArticle(issueFeed, clickHolder);

        // With the navigation drawer on, the slider expands and, when groups lack room, the drawer
        // also clicks the issue's group.
        if (VarsBase.useNavigationDrawer) {
            ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.slider_layout);
            if (viewGroup != null) {
                ((SliderLayout) viewGroup).expandView();
            }

            if (activity.getNavigationDrawer().isNotEnoughSpaceForGroups())
                activity.getNavigationDrawer().groupItemPerformClick(groupItem, 1);

        }

    }

    protected void onIssueCellClicked(ContentFeed issueFeed) {
    }

    protected void startPageViewForIssue(ContentFeed issueFeed) {

        // With clearWebHistory off the issue opens regardless of network. With it on, the issue
        // opens only online, and its downloaded state is reset so content is fetched again;
        // offline, the internet dialog appears instead.
        if (!(readerLibApplication.clearWebHistory) || readerLibApplication.isNetworkAvailable()) {

            if (readerLibApplication.clearWebHistory) {
                issueFeed.setDownloaded(null);
            }

            readerLibApplication.currentSelectedIssue = issueFeed;
            // Feed and article selections are cleared so the viewer starts from the issue rather
            // than a stale article.
            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;

            // The PDF viewer is used only when configured and the device runs API level 21 or
            // later; otherwise the page viewer opens.
            if (VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= 21) {
                startPDFView();
            } else {
                startPageView();
            }
        } else {
            readerLibApplication.showInternetDialog(activity);
        }
    }

    /**
     * Must cover every value getIssueCellTypeForContentFeed returns (0 to 2), since the adapter
     * reports it as its view type count.
     */
    protected int getIssueCellViewTypesCount() {
        return 3;
    }

    /**
     * trackAccessToIssue calls the analytics method, so each page-view open reports the
     * access once.
     */
    protected void startPageView() {

        trackAccessToIssue(readerLibApplication.currentSelectedIssue);

        // Pending cache jobs are dropped and the viewer starts at page 0 before it launches.
        readerLibApplication.cacheIssueManager.ClearQueue();
        readerLibApplication.currentPage = 0;

        Intent i = new Intent(activity.getBaseContext(), readerLibApplication.getPageViewClass());
        // Request code 999 routes the viewer's result back to the host activity's
        // onActivityResult.
        activity.startActivityForResult(i, 999);
    }

    protected void startPDFView() {

        trackAccessToIssue(readerLibApplication.currentSelectedIssue);


        readerLibApplication.cacheIssueManager.ClearQueue();
        readerLibApplication.currentPage = 0;

        Intent i = new Intent(activity.getBaseContext(), readerLibApplication.getPDFViewClass());
        activity.startActivityForResult(i, 999);
    }

    protected void startTextViewForIssue(ContentFeed issueFeed) {

        if (!(readerLibApplication.clearWebHistory) || readerLibApplication.isNetworkAvailable()) {

            if (readerLibApplication.clearWebHistory) {
                issueFeed.setDownloaded(null);
            }

            readerLibApplication.currentSelectedIssue = issueFeed;
            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;
            // The article list screen shows the issue table while the open operation stays 1.
            if (readerLibApplication.clickHolder != null) {
                readerLibApplication.clickHolder.setOpenOperation(3);
                readerLibApplication.clickHolder.setIsOpened(false);
            }

            Intent i = new Intent(activity.getBaseContext(), readerLibApplication.getArticleListClass());
            activity.startActivity(i);

            // Reports access directly, the same analytics call trackAccessToIssue makes.
            ReaderLibApplicationBase.getInstance().analyticsManager
                    .trackEventContentAccess(issueFeed);

        } else {
            readerLibApplication.showInternetDialog(activity);
        }
    }

    public void trackAccessToIssue(ContentFeed issueFeed) {
        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(issueFeed);
    }
}
