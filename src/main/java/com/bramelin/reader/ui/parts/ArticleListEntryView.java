/*
 * A list row view that, once its layout is inflated, finds its child views and keeps them in
 * public fields. Code that fills the row can then set the title, teaser, preview tile, overlay and
 * media indicator icons directly, without repeating the lookups.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;

public class ArticleListEntryView extends RelativeLayout {

    public TextView txtNodeTitle;
    public TextView txtNodeTeaser;
    public ImageViewTile imageViewTile;

    public ViewGroup mainLayout;
    public View overlay;

    public ImageView audioMultimediaIcon;
    public ImageView videoMultimediaIcon;
    public ImageView galleryMultimediaIcon;

    public ArticleListEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only after inflation, so every field stays null until this runs. An id
        // missing from the layout leaves its field null, and a child of a different type than the
        // cast throws ClassCastException.
        super.onFinishInflate();
        overlay = findViewById(R.string.overlay);
        mainLayout = (ViewGroup) findViewById(R.string.mainLayout);
        txtNodeTitle = (TextView) findViewById(R.string.txtNodeTitleId);
        txtNodeTeaser = (TextView) findViewById(R.string.txtNodeTeaserId);
        imageViewTile = (ImageViewTile) findViewById(R.string.previewImageId);
        audioMultimediaIcon = (ImageView) findViewById(R.string.audioIndicatorIcon);
        videoMultimediaIcon = (ImageView) findViewById(R.string.videoIndicatorIcon);
        galleryMultimediaIcon = (ImageView) findViewById(R.string.galleryIndicatorIcon);
    }

}
