/*
 * Shows an article's image gallery, taking the article either from an intent URL looked up in the
 * currently selected issue or from the application's currently selected article. onCreate reads
 * the intent extras, and init then wires the GalleryView to this activity and to the top and
 * caption bars. initializeData binds at once when the article is flagged as loaded or is absent.
 * Otherwise it asks the article to load with this activity as the target, and onContentLoaded
 * binds once that article arrives. bindData picks the starting element by URL prefix and finishes
 * the activity when there is no gallery to show.
 */
package com.bramelin.reader.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.ui.parts.GalleryCaptionView;
import com.bramelin.reader.ui.parts.GalleryView;

import java.util.ArrayList;

public class GalleryActivityBase extends ReaderActivityBase implements IDownloadedContentLoader{
    private GalleryView galleryView;
    /**
     * Intent extra keys read in onCreate: an element URL to open at, an article URL resolved
     * through the selected issue, and a flag whose presence alone marks the article as already
     * loaded.
     */
    public static final  String DEFAULT_ITEM_URL="DEFAULT_ITEM_URL";
    public static final  String ARTICLE_URL="ARTICLE_URL";
    public static final  String ARTICLE_LOADED ="ARTICLE_LOADED" ;

    protected ContentArticle currentArticle;
    /**
     * Set only from the DEFAULT_ITEM_URL extra; null means the gallery opens at its first element.
     */
    private String urlItemToInit;
    /**
     * True when the ARTICLE_LOADED extra is present or once onContentLoaded sees the current
     * article; it makes initializeData bind without starting a load.
     */
    public Boolean isArticleLoaded=false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks in the shared application state that the gallery is showing.
        readerLibApplication.isGallery = true;
        setContentView(getLayoutResId());

        if (getIntent().getExtras()!=null &&  getIntent().getExtras().containsKey(DEFAULT_ITEM_URL))
            urlItemToInit=getIntent().getExtras().getString(DEFAULT_ITEM_URL);

        if (getIntent().getExtras()!=null &&  getIntent().getExtras().containsKey(ARTICLE_URL)) {
            // The URL is resolved against the currently selected issue, so that issue must be set
            // before this activity starts.
            currentArticle = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentArticle(getIntent().getExtras().getString(ARTICLE_URL));
        }
        else{
            currentArticle = readerLibApplication.currentSelectedArticle;
        }

        // Only the key's presence counts; its value is never read.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARTICLE_LOADED)) {
            isArticleLoaded=true;
        }
        // init looks views up by id, so it must run after setContentView.
        init();
    }

    private void init()
    {
        // View ids come from string resources and are cast to the gallery and caption view types.
        galleryView = ((GalleryView)findViewById(R.string.galleryViewId));
        galleryView.readerActivityBase=this;

        ViewGroup tb =(ViewGroup) findViewById(R.string.galleryTopBarId);
        topBar = tb;

        ViewGroup bb = (GalleryCaptionView) findViewById(R.string.galleryCaptionViewId);
        bottomBar = bb;

        ((GalleryView)galleryView).SetActivity(this);

        // With the navigation drawer, the toolbar becomes the gallery's top bar; otherwise the
        // layout's top bar is used. Either one is skipped when it is absent.
        if (VarsBase.useNavigationDrawer) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                galleryView.SetTopBar(toolbar);
            }
        } else {
            if (topBar != null) {
                ((GalleryView) galleryView).SetTopBar(topBar);
            }
        }

        if (bottomBar != null) {
            ((GalleryView) galleryView).SetBottomBar((GalleryCaptionView) bottomBar);
        }

        AttachAudioPlayer();
    }

    @Override
    public void selectItem(Content issue){
        super.selectItem(issue);

        // Clears the shared feed and article selection before opening the article list, then
        // closes this gallery.
        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;

        // start the article list activity
        Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
        startActivity(i);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void initializeData() {

        // A null article also goes to bindData, which then finishes the activity.
        if (isArticleLoaded || currentArticle == null){
            bindData();
        }else{
            // This activity is passed as the display target; onContentLoaded binds once the
            // matching article has loaded.
            currentArticle.startLoadingWithDisplayTarget(this, false, 0);
        }

    }

    /**
     * Updates Views with needed data
     */
    private void bindData() {
        if (currentArticle != null && currentArticle.getGallery() != null) {
            // get article gallery
            Gallery gal = currentArticle.getGallery();
            // Stays at the first element when no URL was given or no element matches.
            int itemToInit = 0;

            if (urlItemToInit != null) {
                Log.i("onContentLoaded:",urlItemToInit.toLowerCase());
            }

            // check if the galery should start at certain thumb if yes find its index
            if(urlItemToInit!=null && gal!=null){
                ArrayList<GalleryElement> items = gal.getGalleryElementsWithoutThumbs();
                String itemUrl;
                for(int j=0; j<items.size(); j++) {
                    itemUrl= items.get(j).getContentItem().getUrl().toLowerCase();
                    Log.i("onContentLoaded:",itemUrl.toLowerCase());
                    // Matching is case-insensitive and by prefix, and the first hit wins:
                    // requesting "img/a" against "IMG/a1.jpg", "img/a2.jpg" picks index 0.
                    if (itemUrl.startsWith(urlItemToInit.toLowerCase())) {
                        itemToInit = j;
                        break;
                    }
                }
            }

            // The same index goes to Init and LoadIssueFeed, so both start at the chosen element.
            galleryView.Init(currentArticle, itemToInit);
            galleryView.CalcZoomedScale(null);
            galleryView.LoadIssueFeed(currentArticle, itemToInit);

            // The bars are shown here only in the non-drawer layout, and only when a top bar
            // exists.
            if (!VarsBase.useNavigationDrawer) {
                if (topBar != null) {
                    topBar.setVisibility(View.VISIBLE);
                    showBars(true);
                }
            }

        }else{
            // in case data was not downloaded for some reason
            finish();
        }
    }

    @Override
    public void onContentLoaded(IContent argument) {
        // Compares by reference, so a load reported for any other content object is ignored.
        if (argument==currentArticle){
            isArticleLoaded=true;
            bindData();
        }
    }

    @Override
    protected void backUp()
    {
        super.backUp();
        // Going back always opens the article web view class and closes the gallery.
        Intent i = new Intent(getApplicationContext(), readerLibApplication.getArticleWebViewClass());
        startActivity(i);
        finish();
    }

    @Override
    public void onDownloadError(IContent argument, Exception ex) {
        super.onDownloadError(argument, ex);
        if (ex != null){
            Log.d(TAG, "Error: " + ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * A double tap closes the gallery.
     */
    public void onDoubleTap(MotionEvent e) {
        finish();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.gallery;
    }

    /**
     * Reads the element at the view's current page index, so currentArticle must have a gallery
     * and the index must be within its element list.
     */
    @Override
    public void showBars(boolean bottom) {
        // The caption comes from the gallery's elements without thumbnails at the current page
        // index. A missing or empty caption uses the two-argument showBars variant.
        String caption = ((GalleryElement)currentArticle.getGallery().getGalleryElementsWithoutThumbs().get(galleryView.getCurrentPageIndex())).getCaption();
        if(caption != null && !caption.equalsIgnoreCase(""))
            super.showBars(bottom);
        else
            super.showBars(bottom, true);
    }

    @Override
    public void onBackPressed() {
        // Back goes through backUp rather than the default back handling.
        backUp();
    }
}
