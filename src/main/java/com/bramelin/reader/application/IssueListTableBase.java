/*
 * Shows the issue list as a grid, filtered by a tab bar of publication groups, and lets the user
 * cache, open, buy or clear issues. When the root feed finishes loading, onContentLoaded rebuilds
 * the tabs and calls reloadGridWithCategoryFilter, which gives the grid a new IssueListAdapter.
 * The adapter's getView binds each cell's title, teaser, cover tile and buttons. tabbarFilter is
 * the state shared by the tabs, the grid and the saved preferences. clearCache stops issue caching
 * first and only then wipes stored content on a background task, using isClearing to block a
 * second run while the wipe is in progress.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.ui.parts.ImageViewTile;
import com.bramelin.reader.ui.parts.IssueListTableIssueCellView;
import com.bramelin.reader.ui.parts.IssueListTable_GridView;
import com.bramelin.reader.ui.parts.tabbar.TabBar;
import com.bramelin.reader.ui.parts.tabbar.TabBarListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class IssueListTableBase extends IssueListBase {

    /**
     * Grid that hosts the issue cells; it is looked up in onCreate and gets a fresh adapter on
     * every filter change.
     */
    protected IssueListTable_GridView issueListMiddle = null;
    /**
     * groupId of the selected tab, or null to show every issue; it is restored in onCreate and
     * saved in onPause.
     */
    public String tabbarFilter = null;
    public static final String TAB_BAR_FILTER = "TAB_BAR_FILTER";
    private final static String CACHE_INFO_WAS_SHOWN = "CacheInfoWasShown";
    /**
     * Guards clearCache against starting a second wipe; it is set inside the background task and
     * cleared once the task has finished.
     */
    private boolean isClearing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, which is expected to have set the content view that
        // contains the grid.
        this.issueListMiddle = (IssueListTable_GridView) findViewById(R.string.issueListTable_listId);
        // When the grid recycles a cell, its cover bitmap and tile are dropped so that a reused
        // cell never shows, or keeps a reference to, the previous issue's cover.
        this.issueListMiddle.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof IssueListTableIssueCellView) {
                    ImageViewTile coverImageViewTile = ((IssueListTableIssueCellView) view).getCoverImageViewTile();
                    if (coverImageViewTile != null) {
                        coverImageViewTile.setImageBitmap(null);
                        coverImageViewTile.contentImageTile = null;
                    }
                }
            }
        });

        // Mode 0 is Context.MODE_PRIVATE; getSharedPreferences below reads and writes the same
        // "APP_SETTINGS_CACHE" file.
        SharedPreferences sharedPrefs = ReaderLibApplicationBase.getInstance().getSharedPreferences(
                "APP_SETTINGS_CACHE", 0);

        // The filter is read only when the key exists, so the "" default is never used and
        // tabbarFilter otherwise stays null.
        if (sharedPrefs.contains(TAB_BAR_FILTER)) {
            this.tabbarFilter = sharedPrefs.getString(TAB_BAR_FILTER, "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are detached while the activity is not visible.
        this.clearCacheIssueListeners();
        // A null filter is never written, so the previously saved group stays in the preferences.
        if (this.tabbarFilter != null) {
            SharedPreferences sharedPrefs = ReaderLibApplicationBase.getInstance().getSharedPreferences(
                    "APP_SETTINGS_CACHE", 0);
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            sharedPrefsEditor.putString(TAB_BAR_FILTER, this.tabbarFilter);
            sharedPrefsEditor.commit();
        }
    }

    private LruCache<ContentImageTile, Bitmap> mMemoryCache;

    /**
     * Creates the bitmap cache lazily on first use. Its limit is one eighth of the maximum heap,
     * measured in kilobytes.
     */
    protected LruCache<ContentImageTile, Bitmap> getMemCache() {

        if (mMemoryCache == null) {
            // Example: a 64 MB heap gives 65536 KB here and a cacheSize of 8192 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            mMemoryCache = new LruCache<ContentImageTile, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(ContentImageTile cim, Bitmap bitmap) {
                    // Reports each entry in kilobytes so that it matches the unit of cacheSize. A
                    // 300×400 ARGB_8888 bitmap has 1200 row bytes, so it counts as 1200 × 400 /
                    // 1024 = 468 KB.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }
        return mMemoryCache;
    }

    /**
     * Asks once whether issues should be cached. It is skipped if the question was already
     * answered, if caching is already on, or if another alert is showing.
     */
    protected void showCacheInfoIfNeeded() {
        Boolean cacheInfoWasShown = getCacheInfoWasShown();
        if (!cacheInfoWasShown && !this.readerLibApplication.getCacheIssues()
                && (alertDialog == null || !alertDialog.isShowing())) {
            // The dialog is built and shown on the UI thread because onContentLoaded, which calls
            // this, may be reached from a loader callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertBuilder = getAlertDialogBuilderWithSimpleOk(getString(R.string.cacheInfoAlert));
                    // The neutral button turns issue caching off, the negative button turns it on,
                    // and both record that the question has been answered.
                    alertBuilder.setNeutralButton(R.string.cacheInfoTurnOffButton, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            readerLibApplication.setCacheIssues(false);
                            setCacheInfoWasShow(true);
                        }
                    });

                    alertBuilder.setNegativeButton(R.string.cacheInfoCancelButton, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            readerLibApplication.setCacheIssues(true);
                            setCacheInfoWasShow(true);
                        }
                    });

                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    private void setCacheInfoWasShow(boolean value) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(CACHE_INFO_WAS_SHOWN, value);
        e.commit();
    }

    private Boolean getCacheInfoWasShown() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(CACHE_INFO_WAS_SHOWN, false);
    }

    private SharedPreferences getSharedPreferences() {
        return getBaseContext().getApplicationContext().getSharedPreferences(
                "APP_SETTINGS_CACHE", 0);
    }

    /**
     * A null filter shows every entry; otherwise only entries whose parsed issue groups contain
     * the exact filter string are kept. The grid gets a new adapter instead of updating the old
     * one, which resets its scroll state.
     */
    public void reloadGridWithCategoryFilter(String categoryFilter) {

        ArrayList<IContent> filteredIssues = new ArrayList<IContent>();

        if (categoryFilter != null) {
            for (IContent content : currentAtomFeed.getAtomArrayWithPaidOnly()) {
                if (content.getIssueGroupsParsed().contains(categoryFilter)) {
                    filteredIssues.add(content);
                }
            }
        } else {
            filteredIssues.addAll(currentAtomFeed.getAtomArrayWithPaidOnly());
        }

        IssueListAdapter adapter = (IssueListAdapter) this.issueListMiddle.getAdapter();
        this.issueListMiddle.setAdapter(createAdapter(filteredIssues));
    }

    /**
     * Subclasses can override this to return a customised adapter.
     */
    protected IssueListAdapter createAdapter(ArrayList<IContent> filteredIssues) {
        return new IssueListAdapter(this, filteredIssues, this);
    }

    /**
     * Reacts only to the current root feed. Any other content that finishes loading only triggers
     * the cache question.
     */
    @Override
    public void onContentLoaded(final IContent content) {
        this.showCacheInfoIfNeeded();
        if (content == this.currentAtomFeed) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Marks the feed as loaded again after a possible cache clear, and stores its
                    // download time as the updated time before it is synced to the database.
                    readerLibApplication.setCacheCleared(false);
                    currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());
                    currentAtomFeed.syncContentObjectWithDatabase();
                    TabBar tabBar = (TabBar) findViewById(R.string.issueListTable_tabBarId);
                    if (tabBar != null) {
                        tabBar.clearItems();
                        // Example: with groups [news, sport] and a saved filter "SPORT", the
                        // case-insensitive match selects index 1. Without a match the first tab is
                        // selected.
                        int indexToSelect = 0;
                        ArrayList<ContentFeed.PublicationGroup> publicationGroups = currentAtomFeed.getPublicationGroups();
                        for (ContentFeed.PublicationGroup group : publicationGroups) {
                            tabBar.addTabItem(group.title, group.groupId, group.color());
                            if (tabbarFilter != null && tabbarFilter.equalsIgnoreCase(group.groupId)) {
                                indexToSelect = publicationGroups.indexOf(group);
                            }
                        }

                        // An empty group list has no index 0 to select.
                        if (currentAtomFeed.getPublicationGroups().size() > 0)
                            tabBar.setSelectedItemAtIndex(indexToSelect);

                        tabBar.setTabBarListener(new TabBarListener() {

                            @Override
                            public void onItemSelected(int itemIndex, String itemKey) {
                                // Remembering the key here means onPause will save the newly
                                // chosen tab.
                                tabbarFilter = itemKey;
                                reloadGridWithCategoryFilter(itemKey);
                            }
                        });

                        // On the first launch, with nothing saved, the first group becomes the
                        // filter so that the grid matches the selected tab.
                        if (tabbarFilter == null) {
                            tabbarFilter = currentAtomFeed.getPublicationGroups().size() > 0 ?
                                    currentAtomFeed.getPublicationGroups().get(0).groupId : null;
                        }
                    }

                    // Runs even without a tab bar; a null filter then shows the whole feed.
                    reloadGridWithCategoryFilter(tabbarFilter);
                    setTestDevice();
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Warms up covers for every issue entry before its cell is shown. It computes the aspect-fit
     * tile for each cover and queues its download on the application's pre-download handler.
     */
    protected void preloadAllCovers(ContentFeed rootFeed) {
        LayoutInflater inflater = this.getLayoutInflater();

        // cell views sizes
        Hashtable<Integer, Size> sizes = new Hashtable<Integer, Size>();

        for (final IContent content : rootFeed.getAtomArrayWithPaidOnly()) {
            if (content.getContentType() == ContentType.issue) {

                final ContentFeed issueFeed = (ContentFeed) content;

                // get size of cell view
                final Integer sizeKey = this.getIssueCellTypeForContentFeed(issueFeed);
                Size imageViewTileSize = null;
                if (!sizes.containsKey(sizeKey)) {

                    // get cell view
                    IssueListTableIssueCellView cell = (IssueListTableIssueCellView) inflater.inflate(
                            this.getIssueCellViewLayoutForContentFeed(issueFeed), this.issueListMiddle, false);

                    // get size of cell view
                    ImageViewTile coverImageViewTile = cell.getCoverImageViewTile();
                    if (coverImageViewTile != null) {
                        // The layout size of the cover view fixes which tile resolution the cover
                        // is fitted to.
                        imageViewTileSize = new Size(coverImageViewTile.getLayoutWidthPixels(), coverImageViewTile.getLayoutHeightPixels());
                    } else {
                        imageViewTileSize = Size.zeroSize();
                    }

                    // save the size
                    sizes.put(sizeKey, imageViewTileSize);

                } else {
                    imageViewTileSize = sizes.get(sizeKey);
                }

                // Cell types without a cover view, or with an unsized one, need no preload.
                if (imageViewTileSize.isZeroSize()) {
                    continue;
                }

                // get tile for cover
                final ContentImage ci = issueFeed.getContentImage();
                if (ci == null) {
                    continue;
                }
                final ContentImageTile cit = ci.getContentImageTileSize(MiscHelpers.GetAspectFitSize(ci.getSize(), imageViewTileSize));

                // load cover
                if (this.getMemCache().get(cit) == null) {
                    ReaderLibApplicationBase.getInstance().preDownloadThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A successful load needs no action here; failures are only logged.
                            cit.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {

                                @Override
                                public void onContentLoaded(IContent content) {

                                }

                                @Override
                                public void onDownloadError(IContent content,
                                                            Exception exception) {
                                    if (exception != null) {
                                        Log.d(ReaderActivityBase.TAG, "Error: " + exception.getMessage());
                                    }
                                }
                            }, false, 6);
                        }
                    });
                }
            }
        }
    }

    /**
     * The issue is queued for caching before its reader opens: text-only issues open in the text
     * view, all others in the page view.
     */
    protected void onIssueCoverClicked(final ContentFeed issueFeed) {
        this.cacheIssue(issueFeed);
        if (issueFeed.isTextOnlyIssue()) {
            this.startTextViewForIssue(issueFeed);
        } else {
            this.startPageViewForIssue(issueFeed);
        }
    }

    /**
     * A tap on the cell outside the cover only starts caching and opens nothing.
     */
    protected void onIssueCellClicked(final ContentFeed issueFeed) {
        this.cacheIssue(issueFeed);
    }

    protected void cacheIssue(final ContentFeed issueFeed) {
        this.startCacheTimer();
        this.startCachingIssue(issueFeed);
    }

    /**
     * Adapter over a fixed list of feed entries. Every entry is cast to ContentFeed, so the list
     * must hold only ContentFeed instances.
     */
    public class IssueListAdapter extends BaseAdapter {

        private List<IContent> contents = null;

        public IssueListAdapter(Context context,
                                List<IContent> contents,
                                IDownloadedContentLoader onContentLoadedContract) {
            this.contents = contents;
        }

        public void setContents(List<IContent> contents) {
            this.contents = contents;
        }

        @Override
        public int getViewTypeCount() {
            return IssueListTableBase.this.getIssueCellViewTypesCount();
        }

        @Override
        public int getItemViewType(int position) {
            final ContentFeed issueFeed = (ContentFeed) this.contents.get(position);
            int type = IssueListTableBase.this.getIssueCellTypeForContentFeed(issueFeed);
            // Types beyond the declared count fall back to 0. With the base count of 1, a type 2
            // becomes 0 and every cell shares one view type.
            return type < this.getViewTypeCount() ? type : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ContentFeed issueFeed = (ContentFeed) this.contents.get(position);

            // convertView can be reused directly because getItemViewType only hands back views
            // with the same layout type.
            IssueListTableIssueCellView cell = (IssueListTableIssueCellView) convertView;
            if (cell == null) {
                LayoutInflater inflater = IssueListTableBase.this.getLayoutInflater();
                cell = (IssueListTableIssueCellView) inflater
                        .inflate(IssueListTableBase.this.getIssueCellViewLayoutForContentFeed(issueFeed),
                                IssueListTableBase.this.issueListMiddle, false);
            }

            cell.issueFeed = issueFeed;

            // title
            cell.setIssueTitle(issueFeed.getTitle());

            // teaser
            String teaser = issueFeed.getSummary();
            if (teaser == null) {
                teaser = "";
            }

            cell.setTeaserText(teaser);

            // make the cell clickable:
            cell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    IssueListTableBase.this.onIssueCellClicked(issueFeed);
                }
            });

            // cover image
            ImageViewTile coverImageViewTile = cell.getCoverImageViewTile();
            final ContentImage ci = issueFeed.getContentImage();

            if (ci != null && coverImageViewTile != null) {
                // clean image
                coverImageViewTile.setImageBitmap(null);
                final View cellView = cell;

                coverImageViewTile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With the navigation drawer in use, the tapped position, the cell and the
                        // operation code are stored on the application before the issue opens.
                        if (VarsBase.useNavigationDrawer) {

                            readerLibApplication.clickHolder.setPosition(position);
                            readerLibApplication.clickHolder.setView(cellView);
                            readerLibApplication.clickHolder.setOpenOperation(3);
                        }
                        IssueListTableBase.this.onIssueCoverClicked(issueFeed);
                    }
                });

                Size imageViewTileSize = new Size(coverImageViewTile.getLayoutWidthPixels(), coverImageViewTile.getLayoutHeightPixels());
                // Fits the cover's pixel size inside the view size, and that fitted size picks the
                // tile resolution to load.
                Size coverSize = MiscHelpers.GetAspectFitSize(ci.getSize(), imageViewTileSize);

                final ContentImageTile cit = ci.getContentImageTileSize(coverSize);
                // The view keeps the tile it should show; the recycler listener clears it when the
                // cell is scrapped.
                coverImageViewTile.contentImageTile = cit;
                coverImageViewTile.invalidate();
                cit.startLoadingWithDisplayTarget(coverImageViewTile, false, 0);
            }

            // Issues without a cover get a black bitmap the size of the cover view. createBitmap
            // rejects a zero width or height, so no bitmap is made until the view has a layout
            // size. Clicking the cover still opens the issue.
            if (ci == null && coverImageViewTile != null) {
                if (coverImageViewTile.getLayoutWidthPixels() > 0 && coverImageViewTile.getLayoutHeightPixels() > 0) {
                    Bitmap emptyBitmap = Bitmap.createBitmap(
                            coverImageViewTile.getLayoutWidthPixels(),
                            coverImageViewTile.getLayoutHeightPixels(),
                            Bitmap.Config.ARGB_8888
                    );

                    emptyBitmap.eraseColor(Color.BLACK);
                    coverImageViewTile.setImageBitmap(emptyBitmap);
                }

                coverImageViewTile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        IssueListTableBase.this.onIssueCoverClicked(issueFeed);
                    }
                });

            }

            // buy/ pageview/ textview buttons
            Button pageViewBtn = cell.getPageViewBtn();
            Button textViewBtn = cell.getTextViewBtn();
            Button buyBtn = cell.getBuyBtn();

            // Every branch below sets button visibility explicitly, because a recycled cell keeps
            // whatever state its previous issue left behind.
            if (IssueListTableBase.this.readerLibApplication.hasUserAccessToIssue(issueFeed)) {
                // set buy button invisible
                if (buyBtn != null) {
                    buyBtn.setVisibility(View.GONE);
                }

                // it's possible to have pageOnly and textOnly layouts
                if (pageViewBtn != null) {
                    // A text-only issue has no page view to open.
                    if (issueFeed.isTextOnlyIssue()) {
                        pageViewBtn.setVisibility(View.GONE);
                    } else {
                        pageViewBtn.setVisibility(View.VISIBLE);
                        pageViewBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                IssueListTableBase.this.cacheIssue(issueFeed);
                                IssueListTableBase.this.startPageViewForIssue(issueFeed);
                            }
                        });
                    }
                }

                if (textViewBtn != null) {
                    // A page-only issue has no text view to open.
                    if (issueFeed.isPageOnlyIssue()) {
                        textViewBtn.setVisibility(View.GONE);
                    } else {
                        textViewBtn.setVisibility(View.VISIBLE);
                        textViewBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                IssueListTableBase.this.cacheIssue(issueFeed);
                                IssueListTableBase.this.startTextViewForIssue(issueFeed);
                            }
                        });
                    }
                }

            } else {

                // Without access, only the buy button is shown, and it opens the login view for
                // this issue.
                if (buyBtn != null) {
                    buyBtn.setVisibility(View.VISIBLE);
                    buyBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            IssueListTableBase.this.showLoginViewForIssue(issueFeed);
                        }
                    });
                }

                if (pageViewBtn != null) {
                    pageViewBtn.setVisibility(View.GONE);
                }

                if (textViewBtn != null) {
                    textViewBtn.setVisibility(View.GONE);
                }
            }

            // hide downloading indicator if it was shown
            if (cell.downloadStatusView != null) {
                cell.downloadStatusView.setVisibility(View.INVISIBLE);
            }

            // attach listeners
            IssueListTableBase.this.attachCacheIssueStatusListener(cell);

            return cell;
        }

        @Override
        public int getCount() {
            // A null list counts as an empty grid.
            return this.contents != null ? this.contents.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.contents != null ? (IContent) this.contents.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every item has the same id.
            return 0;
        }
    }

    /**
     * Returns 1 for a free issue, 2 for one the user can access, and 0 otherwise. Free is checked
     * first, so an issue that is both free and accessible gets 1.
     */
    protected int getIssueCellTypeForContentFeed(ContentFeed contentFeed) {
        int result = 0;
        if (this.readerLibApplication.isIssueFreeForCurrentUser(contentFeed)) {
            result = 1;
        } else if (this.readerLibApplication.hasUserAccessToIssue(contentFeed)) {
            result = 2;
        }

        return result;
    }

    /**
     * Maps the cell type to a layout, limited by how many types the subclass declares. With a
     * count of 1 the not-bought layout is always used. A count of 2 adds the free layout, so a
     * type 2 issue then still uses the not-bought layout, matching the fallback in
     * getItemViewType. A count of 3 adds the bought layout.
     */
    protected int getIssueCellViewLayoutForContentFeed(ContentFeed contentFeed) {
        int type = this.getIssueCellTypeForContentFeed(contentFeed);

        int result = this.getIssueNotBoughtCellViewLayoutResId();
        if (this.getIssueCellViewTypesCount() > 1) {
            if (1 == type) {
                result = this.getIssueFreeCellViewLayoutResId();
            } else if (this.getIssueCellViewTypesCount() > 2 && 2 == type) {
                result = this.getIssueBoughtCellViewLayoutResId();
            }
        }

        return result;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.issuelisttable;
    }

    /**
     * Subclasses raise this together with the layout getters below to give free, bought and
     * not-bought issues different cells.
     */
    protected int getIssueCellViewTypesCount() {
        return 1;
    }

    protected int getIssueFreeCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }

    protected int getIssueBoughtCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }

    protected int getIssueNotBoughtCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }

    /**
     * Caching must stop before stored content is removed. The stop callback is registered before
     * stopCachingIssue is called, so the notice that caching has stopped cannot be missed.
     */
    protected void clearCache() {
        if (isClearing == false) {
            // A failure to show the progress dialog does not stop the clearing.
            try {
                showClearingCacheProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Signals parsing to halt while content is removed; the flag is reset when the task
            // has finished.
            this.readerLibApplication.stopParsing = true;
            this.readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(new CacheIssueManager.IOnCacheIssueManagerStopped() {
                @Override
                public void onCacheIssueManagerStopped() {
                    IssueListTableBase.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback removes itself so that a later stop does not start
                            // another clear. The task is launched from the UI thread, as AsyncTask
                            // requires.
                            IssueListTableBase.this.readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(null);
                            new ClearCacheAsyncTask().execute();
                        }
                    });
                }
            });
            this.readerLibApplication.cacheIssueManager.stopCachingIssue("clear cache");

        }
    }

    /**
     * Removes entry status, issue contents, stored device configuration and discount data, and the
     * products manager's data, all off the UI thread.
     */
    private class ClearCacheAsyncTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {

            isClearing = true;

            // clear entries status for rootFeed
            IssueListTableBase.this.readerLibApplication.rootFeed.clearEntriesStatus();

            // clear all issues cache
            IssueListTableBase.this.readerLibApplication.rootFeed.removeIssueContents();

            // clear device configuration and discounts
            IssueListTableBase.this.readerLibApplication.rootFeed.getDcsm().ClearData();

            // clear products manager
            if (IssueListTableBase.this.readerLibApplication.productsManager != null) {
                IssueListTableBase.this.readerLibApplication.productsManager.clear();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute already runs on the UI thread, so this Runnable runs right away.
            IssueListTableBase.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // set cache as clear
                    IssueListTableBase.this.readerLibApplication.setCacheCleared(true);
                    // Requests that web history be cleared as part of the cache reset.
                    IssueListTableBase.this.readerLibApplication.clearWebHistory = true;
                    isClearing = false;
                    IssueListTableBase.this.readerLibApplication.stopParsing = false;
                    IssueListTableBase.this.dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Reuses an open progress dialog by replacing its message; otherwise it creates an
     * indeterminate dialog with no title.
     */
    protected void showClearingCacheProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage("Clearing cache. Please wait...");
        } else {
            Util.getProgressDialog(this);
            this.progressDialog = ProgressDialog.show(this, "", "Clearing cache. Please wait...", true);
        }
    }
}
