/*
 * Renders a content feed as an HTML list template in the web view and turns requests from that
 * template into app navigation. displayContent records the feed, sets the title and back icon, and
 * loads the feed's own template file, or the bundled default if that file is missing. When the
 * page finishes, the web view client appends an optional stylesheet and calls the template's
 * loadData with JSON for the feed's entries, the feed itself, its template data and, for tag
 * feeds, latest-issue data. The template answers by navigating to URLs with custom prefixes, which
 * shouldOverrideUrlLoading intercepts to open articles, folders or tag feeds, open tag management
 * or fetch image tiles. checkContent updates the application's current selection and asks the
 * activity to show the matching page.
 */
package com.bramelin.reader.application;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.ListTemplateHelper;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedDisplay extends ContentDisplay {

    /**
     * Each prefix is matched with startsWith, and the rest of the URL is its argument. Every
     * constant ends in a colon, so the shorter list prefix does not match the folder, article or
     * image prefixes, and the order of checks shadows none of them.
     */
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST = "implerearticleslist:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_FOLDER = "implerearticleslistfolder:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_ARTICLE = "implerearticleslistarticle:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_IMAGE = "implerearticleslistimage:";
    private static final String REQUEST_PREFIX_BRAMELIN_MANAGE_MYTES = "impleremanagetags:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES = "implereissuearticle:";
    private static final String REQUEST_PREFIX_BRAMELIN_TAG_HEADER = "impleretagheader:";
    
    /**
     * Bundled fallback used when the feed's template file is missing, or when the shown page
     * reports a load error.
     */
    private final static String DEFAULT_TEMPLATE_URL = "file:///android_asset/Templates/Default/index.html";

    /**
     * Set by displayContent. Every template callback reads it, so it must be set before the
     * template page finishes loading.
     */
    private ContentFeed mContent;

    public FeedDisplay(ContentWebViewBase activity, ViewGroup parent, int resLayout) {
        super(activity, parent, resLayout);
    }

    public ContentFeed getmContent() {
        return mContent;
    }

    @Override
    protected void initWebView() {
        // This runnable is posted after the base one, so on the UI thread it runs second and finds
        // the web view created. It also re-applies the clients and settings to a web view that
        // already existed.
        super.initWebView();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.setWebViewClient(new ArticleListWebViewClient());
                    mWebView.setWebChromeClient(new WebChromeClient());
                    // JavaScript is needed because data reaches the template through javascript:
                    // URLs. The file-URL setting, available from API 16, lets script in the
                    // file-based template reach other file: URLs such as the appended stylesheet.
                    mSettings.setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mSettings.setAllowFileAccessFromFileURLs(true);
                    }
                }
            }
        });
    }

    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Serialises the map representation of each atom, excluding interstitials, into a JSON array.
     * On a Jackson error it logs and returns null, which String.format later writes as the literal
     * null in the loadData call.
     */
    public String getEntriesJSONString() {
        ArrayList<HashMap> allObjectsMapRep = new ArrayList<HashMap>();
        for (IContent icontentObject : mContent.getAtomArrayAllWithoutInterstitials()) {
            allObjectsMapRep.add(icontentObject.mapRepresentation());
        }
        JsonFactory jsonFactory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        String val = null;
        try {
            val = mapper.writeValueAsString(allObjectsMapRep);

        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return val;
    }

    /**
     * Same pattern for the feed's own map; a failure likewise becomes the literal null argument.
     */
    private String getContentJSONString() {
        JsonFactory jsonFactory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        String val = null;
        try {
            val = mapper.writeValueAsString(mContent.mapRepresentation());

        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return val;
    }

    /**
     * Receives the URL after the image prefix, and the path is that URL with any query string
     * removed. For example, photo.jpg?width=300&height=200&cssClass=wide&id=t4 gives path
     * photo.jpg, size tileSizeWithClass(300, 200, "wide") and tile id t4. A URL that starts with a
     * question mark leaves an empty path and loads nothing.
     */
    private void fetchImage(String url) {
        Uri request = Uri.parse(url);
        String imagePath = url.replaceAll("\\?.*$", "");
        if (imagePath.length() > 0) {
            String w = request.getQueryParameter("width");
            String h = request.getQueryParameter("height");
            String c = request.getQueryParameter("cssClass");
            String tileId = request.getQueryParameter("id");

            ContentImage.imageType type = null;
            // The image type is the first enum constant, in declaration order, whose name is
            // present as a query parameter. If none is present, the type stays null.
            for (ContentImage.imageType x : ContentImage.imageType.values()) {
                String iType = request.getQueryParameter(x.name());
                if (iType != null) {
                    type = x;
                    break;
                }
            }

            Size size;
            // Fractional sizes are truncated by the int cast, so 299.7 becomes 299. Unless both
            // width and height are given, the default tile size is used.
            if (w != null && h != null) {
                float width = Float.parseFloat(w);
                float height = Float.parseFloat(h);
                size = ListTemplateHelper.tileSizeWithClass((int) width, (int) height, c);
            } else {
                size = ListTemplateHelper.tileDefaultSize();
            }

            ContentImage ci = mContent.getIssueDcsm().getContentImage(imagePath, type);
            ContentImageTile tile = ci.getContentImageTileSize(size);
            tile.tileId = tileId;
            // The tile is loaded with the activity, not this display, as its target.
            tile.startLoadingWithDisplayTarget(activity, false, 0);
        }
    }

    @Override
    protected void displayContent(Content content) {
        // The cast requires the loaded content to be a ContentFeed.
        mContent = (ContentFeed) content;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An issue gets the back icon, and any other feed type gets the up icon.
                if (mContent.getContentType() == ContentType.issue) {
                    ((ImageButton)mBack).setImageResource(R.drawable.back);
                } else {
                    ((ImageButton)mBack).setImageResource(R.drawable.backup);
                }
                mTitle.setText(mContent.getTitle());
            }
        });

        ReaderLibApplicationBase.getInstance().analyticsManager.trackPageViewWithContent(mContent);
        readerLibApplication.downloadThread.setPriority(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Loading the template triggers onPageFinished in ArticleListWebViewClient,
                    // which injects the data.
                    mWebView.loadUrl((mContent.contentListTemplate != null
                            && mContent.contentListTemplate.doesTemplateFileExists()) ? mContent.contentListTemplate.getTemplateUrl() : FeedDisplay.DEFAULT_TEMPLATE_URL);
                }
            }
        });

    }

    /**
     * Injects feed data once the template has loaded, falls back to the default template on a page
     * error, and turns template-issued custom URLs into app navigation.
     */
    private class ArticleListWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Injection happens only when the finished URL equals the one the web view currently
            // reports (case-insensitive), so other finished loads inject nothing.
            if (view.getUrl() != null && view.getUrl().equalsIgnoreCase(url)) {

                // The stylesheet is appended through ZG.ListTemplate.appendCss as a file URI, and
                // only when a local copy exists.
                if (mContent.contentCssStyleSheet != null) {
                    String localPath = mContent.contentCssStyleSheet.getLocalFilePath();
                    if (localPath != null) {
                        Uri uri = Uri.fromFile(new File(localPath));
                        String javaScriptUrl = String
                                .format("javascript:ZG.ListTemplate.appendCss('%s')", uri.toString());
                        Util.runJavaScript(view, javaScriptUrl);
                    }
                }
                String entries = getEntriesJSONString();
                String contentStr = getContentJSONString();


                final String templateJson = mContent.getTemplateJSONString();
                // A missing template JSON is passed as the JavaScript literal null.
                String data = (templateJson != null) ? templateJson : "null";

                String latestIssueData = null;
                // Only tag feeds get the fourth argument. For other feeds, or when the
                // latest-issue JSON fails to parse, latestIssueData stays null and is formatted as
                // null.
                if (mContent instanceof ContentMyTagFeed) {
                    String navigateToArticleId = "";
                    if (readerLibApplication.lastOpenArticle != null) {
                        // The target article key combines the last opened article's issue id and
                        // id. With no last article it stays empty.
                        navigateToArticleId = readerLibApplication.lastOpenArticle.getIssueId()
                                + readerLibApplication.lastOpenArticle.getID();
                    }
                    ContentMyTagFeed feed = (ContentMyTagFeed)mContent;
                    String latestIssueJson = feed.getLatestIssue();
                    JSONObject params;
                    try {
                        params = new JSONObject(latestIssueJson);
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("latestIssueData", params);
                        dataObj.put("navigateToArticleId", navigateToArticleId);
                        latestIssueData = dataObj.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Error: " + e.getMessage());
                    }
                }

                // The JSON strings are inserted unquoted, as literals. For a tag feed, the fourth
                // argument is an object with latestIssueData and navigateToArticleId.
                String S = String.format("javascript:ZG.ListTemplate.loadData(%s, %s, %s, 'android',%s)",
                        entries, contentStr, data, latestIssueData);

                Util.runJavaScript(view, S);

                // Once the data is handed over, the activity shows its current page and the web
                // view replaces the progress bar.
                FeedDisplay.this.activity.showCurrentPage();
                showWebView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only an error for the URL the view currently reports swaps in the default template;
            // other failures get the default handling.
            if (view.getUrl() != null && view.getUrl().equalsIgnoreCase(failingUrl)) {
                view.loadUrl(FeedDisplay.DEFAULT_TEMPLATE_URL);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Custom URLs are handled only while no content load is pending; otherwise, like any
            // unmatched URL, they fall to the default at the end.
            if (url != null && loading == null) {
                if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST)) {
                    Uri request = Uri.parse(url);
                    String command = request.getHost();

                    if ("showArticleAtIndex".equalsIgnoreCase(command)) {
                        String indexStr = request.getQuery();
                        int index = Integer.parseInt(indexStr);
                        // The index refers to the list without interstitials, the same list
                        // getEntriesJSONString sent to the template, so positions line up. Nothing
                        // opens when no atom is available.
                        if (mContent.getAtomArray_AvailableOnly().size() > 0) {
                            Content c = (Content) mContent.getAtomArrayAllWithoutInterstitials().get(index);
                            checkContent(c);
                        }
                    } else if ("enableScroll".equalsIgnoreCase(command)) {
                        String enable = request.getQuery();
                        // A missing query, or any value other than true in any letter case,
                        // disables the vertical scroll bar.
                        boolean flag = (enable != null) && Boolean.parseBoolean(enable);
                        view.setVerticalScrollBarEnabled(flag);
                    }

                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_ARTICLE)) {

                    // The rest of the URL is resolved as an article through getIssueDcsm().
                    String contentUrl = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_ARTICLE.length());
                    Content c = mContent.getIssueDcsm().getContentArticle(contentUrl);
                    checkContent(c);

                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_FOLDER)) {

                    String contentUrl = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_FOLDER.length());
                    Content c = mContent.getIssueDcsm().getContentFeed(contentUrl);
                    // With the navigation drawer enabled, a new click holder records the content's
                    // group and position. Operation 3 is passed as given. Without a matching
                    // group, the existing holder is kept.
                    if (VarsBase.useNavigationDrawer) {
                        GroupItem index = Util.findIndexGroupForContent(c);
                        int position = Util.findPositionInGroupForContent(c);
                        if (index != null) {
                            readerLibApplication.clickHolder = activity.getClickHolderInstance(null, position, 0, index.getGroupId(), 0, 0);
                            readerLibApplication.clickHolder.setOpenOperation(c, 3);
                        }
                    }
                    checkContent(c);

                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_IMAGE)) {
                    String imagePath = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_IMAGE.length());
                    fetchImage(imagePath);
                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_TAG_HEADER)) {

                    String contentUrl = url.substring(REQUEST_PREFIX_BRAMELIN_TAG_HEADER.length());
                    // Tag headers are resolved by id as tag feeds and then handled like folders.
                    Content c = mContent.getIssueDcsm().getContentTagFeedById(contentUrl);
                    if (VarsBase.useNavigationDrawer) {
                        GroupItem index = Util.findIndexGroupForContent(c);
                        int position = Util.findPositionInGroupForContent(c);
                        Log.d(TAG, "index group: " + index + " position in group: " + position);
                        if (index != null) {

                            readerLibApplication.clickHolder = activity.getClickHolderInstance(null, position, 0, index.getGroupId(), 0, 0);
                            readerLibApplication.clickHolder.setOpenOperation(c, 3);

                        }

                    }
                    checkContent(c);

                    return true;

                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_MANAGE_MYTES)) {
                    // The group stays the empty string when there is neither a click holder nor a
                    // tags group.
                    String group = "";

                    if (readerLibApplication.clickHolder != null) {
                        group = readerLibApplication.clickHolder.getGroupId();
                    } else {
                        GroupItem tagsGroup = Util.getTagsGroupFromGroups(readerLibApplication.items);
                        if (tagsGroup != null) {
                            group = tagsGroup.getGroupId();
                        }
                    }
                    activity.getNavigationDrawer().openManageTags(group);

                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES)) {

                    // Despite its different prefix, this branch also resolves its argument as a
                    // tag feed id, the same way as the tag header branch.
                    String contentUrl = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES.length());
                    Content c = mContent.getIssueDcsm().getContentTagFeedById(contentUrl);
                    if (VarsBase.useNavigationDrawer) {
                        GroupItem index = Util.findIndexGroupForContent(c);
                        int position = Util.findPositionInGroupForContent(c);
                        Log.d(TAG, "index group: " + index + " position in group: " + position);
                        if (index != null) {

                            readerLibApplication.clickHolder = activity.getClickHolderInstance(null, position, 0, index.getGroupId(), 0, 0);
                            readerLibApplication.clickHolder.setOpenOperation(c, 3);

                        }

                    }
                    checkContent(c);

                    return true;
                }

            }

            // Unmatched URLs, and every URL while a load is pending, get the WebViewClient
            // default.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Sets the application's selection from the content type. An issue clears the feed and the
     * article, a feed, root feed or table of contents clears the article, and an article leaves
     * the issue and feed unchanged. Any other type finishes the activity, and findCurrentContent
     * and showCurrentPage still run afterwards.
     */
    private void checkContent(Content c) {

        switch (c.getContentType()) {
            case issue:
                readerLibApplication.currentSelectedIssue = (ContentFeed) c;
                readerLibApplication.currentSelectedFeed = null;
                readerLibApplication.currentSelectedArticle = null;
                break;
            case feed:
            case rootfeed:
            case tocIndex:
                readerLibApplication.currentSelectedArticle = null;
                readerLibApplication.currentSelectedFeed = c;
                break;
            case article:
                readerLibApplication.currentSelectedArticle = (ContentArticle) c;
                break;
            default:
                activity.finish();
                break;
        }

        activity.findCurrentContent();
        activity.showCurrentPage();
        // With the drawer enabled, the slider layout is expanded. When the drawer lacks room for
        // its groups, the content's group is clicked so the drawer follows the selection.
        if (VarsBase.useNavigationDrawer) {
            ViewGroup group = (ViewGroup) activity.findViewById(R.id.slider_layout);
            if (group != null) {
                SliderLayout sliderLayout = (SliderLayout) group;
                sliderLayout.expandView();
            }
            if (activity.getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                GroupItem index = Util.findIndexGroupForContent(c);
                int position = Util.findPositionInGroupForContent(c);
                activity.getNavigationDrawer().groupItemPerformClick(index, 1);
            }

        }
    }
}
