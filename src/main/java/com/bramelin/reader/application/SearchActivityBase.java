/*
 * Runs a paged keyword search and shows the results in a list. Submitting a query resets the
 * paging state and requests page 1. The JSON handler then parses each reply into searchResults,
 * starts cover image loads and refreshes the adapter, which reads searchResults directly.
 * Scrolling near the end requests the next page until the list holds the server's totalCount, and
 * a progress-bar footer is shown while more results are expected. Cover bitmaps are kept as soft
 * references keyed by image id and pushed into visible rows as they arrive. Tapping a result
 * selects the matching paid issue, its feed and its article on the application, then opens the
 * article view.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.bramelin.reader.lib.helper.HttpClient;
import com.bramelin.reader.lib.helper.ImageThreadLoader;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.SearchResult;
import com.bramelin.reader.lib.model.VarsBase;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivityBase extends ReaderActivityBase implements View.OnClickListener,
        AbsListView.OnScrollListener, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener,
        ImageThreadLoader.ImageLoadedListener {

    /**
     * Backs the adapter: row i shows searchResults.get(i), and the row numbers handed to the image
     * loader are indices into this list.
     */
    private ArrayList<SearchResult> searchResults = new ArrayList<>();
    private SearchView searchView;
    private FrameLayout progressBar;
    private TextView tvFound;
    private ListView lvFound;
    private SearchResultsAdapter adapter;
    private ImageThreadLoader loader;
    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure; getView
     * starts a new load when it finds a reference that has been cleared.
     */
    private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<>();

    /**
     * Item count the list had when the last page arrived. onScroll compares it with the current
     * total to detect that a reply has landed.
     */
    private int previousTotal = 0;
    /**
     * Stays true while a request is outstanding. It starts true so that no page request fires
     * before the first reply grows the list.
     */
    private boolean loading = true;

    /**
     * Number of pages received so far. requestSearch asks for currentPage + 1, and onScroll
     * increments it.
     */
    private int currentPage;
    private String keyword;
    /**
     * totalCount reported by the server for the current keyword; paging stops once searchResults
     * reaches this size.
     */
    private int count;

    private JsonHttpResponseHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        findViewById(R.id.btn_done).setOnClickListener(this);
        searchView = (SearchView)findViewById(R.id.et_search);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(this);
        tvFound = (TextView)findViewById(R.id.tv_found);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        View bar = new ProgressBar(this);
        bar.setLayoutParams(params);
        progressBar = new FrameLayout(this);
        progressBar.addView(bar);
        adapter = new SearchResultsAdapter();
        lvFound = (ListView)findViewById(R.id.lv_found);
        // On older Android versions a footer must be added before setAdapter for later
        // addFooterView calls to work, so it is added here and removed again right after.
        lvFound.addFooterView(progressBar);
        lvFound.setAdapter(adapter);
        lvFound.setOnScrollListener(this);
        lvFound.setOnItemClickListener(this);
        lvFound.removeFooterView(progressBar);
        handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                parse(response);
                // The adapter reads searchResults directly, so it must be notified after each
                // parse for new rows to appear.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                // On failure the footer is dropped so the list no longer looks like it is still
                // loading.
                lvFound.removeFooterView(progressBar);
                tvFound.setText(R.string.search_msg_server_error);
                new AlertDialog.Builder(SearchActivityBase.this)
                        .setCancelable(true)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setNegativeButton("Exit search", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .setMessage(R.string.search_msg_server_error)
                        .show();
            }
        };
        // Scales 72 by xdpi/160; for example, 320 dpi gives round(72 × 2) = 144 pixels.
        int px = Math.round(72 * (getResources().getDisplayMetrics().xdpi / 160.0f));
        loader = new ImageThreadLoader(px);
    }

    @Override
    public void selectItem(Content currentIssue) {
        super.selectItem(currentIssue);

        // Feed and article selections are reset before the article list opens.
        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;

        Intent intent = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
        startActivity(intent);
        finish();
    }



    public void requestSearch() {
        // Each request asks for 5 results, and pages are 1-based: with currentPage 0 this asks for
        // page 1.
        RequestParams params = new RequestParams("count", 5);
        params.put("page", Integer.toString(currentPage + 1));
        params.put("query", keyword);
        params.put("device-id", ReaderLibApplicationBase.getDeviceID());
        HttpClient.get(VarsBase.getSearchURL(), params, handler);
    }

    private void parse(JSONObject response) {
        try {

            // Each reply overwrites count, so the latest totalCount decides when paging stops.
            count = response.getInt("totalCount");

            if (count > 0) {
                JSONArray array = response.getJSONArray("results");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        SearchResult result = new SearchResult();
                        result.teaser = object.getString("Teaser");
                        result.title = object.getString("Title");

                        result.content = object.getString("Content");
                        result.context = object.getString("Context");

                        result.parentId = object.getString("ParentId");
                        result.issueId = object.getString("IssueId");
                        result.articleId = object.getString("ArticleId");
                        result.printPageId = object.getString("PrintPageId");
                        result.coverImageId = object.getString("CoverImageId");

                        String permissions = object.getString("Permissions");

                        if (TextUtils.isEmpty(permissions)) {
                            result.permissions = new HashSet<>();
                        } else {
                            // Splits on semicolons and trims the whitespace around them, so "a ;
                            // b;c" gives {a, b, c}; an empty string gives an empty set.
                            result.permissions = new HashSet<>(Arrays.asList(permissions.split("\\s*;\\s*")));
                        }

                        result.createdOn = object.getString("CreatedOn");
                        result.indexedOn = object.getString("IndexedOn");
                        result.endpointId = object.getString("EndpointId");

                        result.score = object.getString("Score");

                        // Only the exact lowercase string "true" hides the issue.
                        result.hideIssue = object.getString("HideIssue").equals("true");

                        // searchResults.size() before the add equals the index this result will
                        // get, so the loader reports back with the correct row.
                        loader.loadImage(result.coverImageId, searchResults.size(), this);
                        searchResults.add(result);
                    }
                }
            }
            tvFound.setText(Integer.toString(count) + " " + getString(R.string.search_msg_found));
            // The footer is removed once every result the server counted has been received.
            if (searchResults.size() == count) {
                lvFound.removeFooterView(progressBar);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            tvFound.setText(R.string.search_msg_parsing_error);
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(searchView, 0);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.search;
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading) {
            // The list has grown past the last recorded size, which means a page arrived: record
            // the new size, count the page and allow another request.
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }
        }
        // Requests more results when the last item is within 3 of the visible window. For example,
        // with total 20, visible 8 and first 9, 20 − 8 = 12 ≤ 12, so a request is sent, but only
        // while fewer than count results are held.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 3) && searchResults.size() < count) {
            Log.d(TAG, "Search on scroll");
            requestSearch();
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Resetting loading to true and previousTotal to 0 means the first reply's growth is
        // caught by onScroll, which then moves currentPage to 1.
        loading = true;
        previousTotal = 0;
        count = 0;
        searchResults.clear();
        currentPage = 0;
        keyword = s;
        // An empty query only clears the results and sends no request.
        if (!TextUtils.isEmpty(keyword)) {
            // Removing before adding keeps exactly one footer, even if the previous search left
            // one attached.
            lvFound.removeFooterView(progressBar);
            lvFound.addFooterView(progressBar);
            tvFound.setText(R.string.search_msg_searching);
            hideKeyboard();
            Log.d(TAG, "Search onQuery");
            requestSearch();
        }
        // Returning true marks the query as handled so SearchView does not run its default search
        // action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves text changes to SearchView; no search runs on each keystroke.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions at or beyond the result count belong to the progress footer and are ignored.
        if (i >= searchResults.size()) {
            return;
        }
        SearchResult result = searchResults.get(i);
        if (!TextUtils.isEmpty(result.issueId) && !TextUtils.isEmpty(result.articleId)) {
            // The first paid issue whose URL contains the result's issueId is chosen; if none
            // matches, the tap does nothing.
            for (IContent issue : readerLibApplication.rootFeed.getAtomArrayWithPaidOnly()) {
                if (issue.getUrl().contains(result.issueId)) {
                    readerLibApplication.currentSelectedIssue = (ContentFeed) issue;
                    // The feed and article are looked up by appending the result's ids to the base
                    // feed and article URLs.
                    readerLibApplication.currentSelectedFeed = issue.getDcsm().getContentFeed(VarsBase.getFeedURL() + result.parentId);
                    readerLibApplication.currentSelectedArticle = issue.getDcsm().getContentArticle(VarsBase.getArticleURL() + result.articleId);

                    Intent intent = new Intent();
                    intent.setClass(this, readerLibApplication.getArticleWebViewClass());
                    startActivity(intent);
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    public void imageLoaded(int row, String id, Bitmap imageBitmap) {
        cache.put(id, new SoftReference<>(imageBitmap));
        // Turns an adapter position into a child index. For example, row 12 with first visible
        // position 10 gives child 2; rows off screen only get cached and are filled in by getView
        // later.
        int relativeRow =  row -lvFound.getFirstVisiblePosition();
        if (relativeRow >= 0 && row <= lvFound.getLastVisiblePosition()) {
            View view = lvFound.getChildAt(relativeRow);
            SearchResultViewHolder holder = (SearchResultViewHolder) view.getTag();
            holder.image.setImageBitmap(imageBitmap);
        }
    }

    private class SearchResultViewHolder {
        TextView title;
        TextView text;
        ImageView image;

        private SearchResultViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.item_title);
            text = (TextView) view.findViewById(R.id.item_text);
            image = (ImageView) view.findViewById(R.id.item_image);
            // Ellipsizing is set only from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                text.setEllipsize(TextUtils.TruncateAt.END);
            }
            // The holder is stored as the view's tag so that recycled views in getView can reuse
            // it without further lookups.
            view.setTag(this);
        }
    }

    private class SearchResultsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public SearchResult getItem(int i) {
            return searchResults.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id, so ids are not stable across new searches.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SearchResultViewHolder holder;
            if (view == null) {
                // A recycled row view is reused when offered; only a null view is inflated and
                // given a new holder.
                view = getLayoutInflater().inflate(R.layout.item_search, null);
                holder = new SearchResultViewHolder(view);
            } else {
                holder = (SearchResultViewHolder) view.getTag();
            }

            SearchResult result = getItem(i);

            if (!TextUtils.isEmpty(result.title)) {
                holder.title.setText(result.title);
            } else {
                holder.title.setText("");
            }

            if (!TextUtils.isEmpty(result.context)) {
                holder.text.setText(result.context);
            } else {
                holder.text.setText("");
            }

            Bitmap image = null;
            if (!TextUtils.isEmpty(result.coverImageId)) {
                // If the bitmap is cached and not yet collected it is shown. If it is missing or
                // was collected, a load starts and the placeholder is shown until imageLoaded
                // fills in the row.
                SoftReference<Bitmap> bitmapReference = cache.get(result.coverImageId);
                if (bitmapReference != null) {
                    image = bitmapReference.get();
                    if (image == null) {
                        loader.loadImage(result.coverImageId, i, SearchActivityBase.this);
                    }
                } else {
                    loader.loadImage(result.coverImageId, i, SearchActivityBase.this);
                }
            }

            if (image == null) {
                holder.image.setImageResource(R.drawable.ic_action_picture);
            } else {
                holder.image.setImageBitmap(image);
            }

            return view;
        }
    }
}
