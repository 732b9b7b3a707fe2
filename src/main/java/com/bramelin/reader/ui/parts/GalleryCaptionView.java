/*
 * Shows a gallery item's name as plain text and its caption as HTML in a WebView. The caption is
 * prefixed with a style block read from the galleryCaption.css asset when the view is constructed.
 * Child views are looked up on every call instead of being cached, and setCaption also hides the
 * whole view when the caption is blank.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;

import java.io.IOException;

public class GalleryCaptionView extends LinearLayout {
    /**
     * Trimmed copy of the last caption set, read by hasCaptionText.
     */
    private String itemCaptionStr = "";

    private static final String TAG = GalleryCaptionView.class.getSimpleName();
    /**
     * Stays empty if the asset fails to load, and captions are then rendered without the styles.
     */
    private String cssStylesTag = "";
    public GalleryCaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            cssStylesTag = "<style type=\"text/css\">" + ReaderLibApplicationBase.LoadStringFromAsset( "galleryCaption.css" )+"</style>";
        } catch (IOException e) {
            e.printStackTrace();
            Log.e( TAG, "Error: " + e.getMessage() );
        }
    }

    private TextView getItemNameTextView() {
        return (TextView) findViewById(R.string.galleryCaptionView_ItemNameId);
    }

    private WebView getItemCaptionTextView() {
        return (WebView) findViewById(R.string.galleryCaptionView_ItemCaptionId);
    }

    public void setName(String itemName) {
        if (getItemNameTextView() != null)
            getItemNameTextView().setText(itemName);
    }

    public void setCaption(String itemCaption) {
        WebView captionWebView = getItemCaptionTextView();
        // The trimmed copy only decides visibility; the WebView gets the untrimmed text. A null
        // caption is treated as empty.
        if (itemCaption == null) itemCaption = "";
        itemCaptionStr = itemCaption.trim();

        if (captionWebView != null) {
            captionWebView.setBackgroundColor(getResources().getColor(R.color.white));
            captionWebView.loadData( cssStylesTag + itemCaption, "text/html", "utf-8");
        }
        // INVISIBLE keeps the view's space in the layout. A caption of only spaces trims to empty
        // and hides the view.
        setVisibility(hasCaptionText() ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean hasCaptionText() {
        return itemCaptionStr != null && itemCaptionStr.length() > 0;
    }
}
