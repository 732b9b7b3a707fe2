/*
 * Shows one ContentImageTile in an ImageView once it has been downloaded. The owner sets
 * contentImageTile and optional helpers (memory cache, progress bar, free overlay, list) through
 * public fields. onContentLoaded then has the tile decode asynchronously with bmpMemoryCache and
 * posts the result to the UI thread. The XML constructor also reads a fixed layout_width and
 * layout_height in pixels, which the getters expose.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class ImageViewTile extends ImageView implements IDownloadedContentLoader {

	private static final String TAG=ImageViewTile.class.getSimpleName();
	public ContentImageTile contentImageTile;

	public  LruCache<ContentImageTile, Bitmap> bmpMemoryCache=null;

	public ListView articleList;

	public ProgressBar progressBar ;
	public ImageView freeOverlay;

	/**
	 * Set only by the XML constructor; the plain constructor leaves it false, so the free overlay
	 * is never drawn.
	 */
	Boolean isFreeIssueBadgesShown=false;
		
	/**
	 * These stay 0 unless the XML gives an exact dimension, such as 120dp; match_parent and
	 * wrap_content leave 0.
	 */
	private int layoutWidthPixels=0; 
	private int layoutHeightPixels=0;

    DisplayMetrics displayMetrics;
    Resources resources;
	
	public ImageViewTile(Context context) {

		super(context);
        displayMetrics = context.getResources().getDisplayMetrics();
        resources=context.getResources();
	}

	public ImageViewTile(Context context, AttributeSet attrs) {
		
		super(context, attrs);
        displayMetrics = context.getResources().getDisplayMetrics();
        resources=context.getResources();
		isFreeIssueBadgesShown=Util.isFreeIssueBadgesShown();
		try{
		    // The indexes 2 and 3 used below refer to layout_width and layout_height in this
		    // array.
		    int attrsArray[] = new int[] {
		            android.R.attr.id,
		            android.R.attr.background,
		            android.R.attr.layout_width,
		            android.R.attr.layout_height
		    };
		    
		    TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
		    
		    TypedValue widthValue = ta.peekValue(2);
		    TypedValue heightValue = ta.peekValue(3);
		    
		    String widthString = ta.getString(2);
		    String heightString = ta.getString(3);

		    // Only dimension values are converted to pixels: 120dp at density 2.0 gives 240.
		    if (widthValue.type == TypedValue.TYPE_DIMENSION) {
		        layoutWidthPixels = ta.getDimensionPixelSize(2, ViewGroup.LayoutParams.WRAP_CONTENT);
		    }
		    
		    if (heightValue.type == TypedValue.TYPE_DIMENSION) {
		    	layoutHeightPixels = ta.getDimensionPixelSize(3, ViewGroup.LayoutParams.WRAP_CONTENT);
		    }
		    ta.recycle();
		}
	   catch (Exception ex){
		   // Any failure, such as peekValue returning null for an attribute that is absent, is
		   // only logged and leaves the sizes at 0.
		   Log.d(TAG,"Error: "+ex.getMessage());
	    }
	}
	
	public int getLayoutWidthPixels() {
		return layoutWidthPixels;
	}

	
	public int getLayoutHeightPixels() {
		return layoutHeightPixels;
	}
	
	public void onContentLoaded(IContent content) {
		if(content==contentImageTile){

			contentImageTile.getSizeQueue();
			
			// bmpMemoryCache, which may be null, is handed to the tile's asynchronous loader.
			contentImageTile.loadBitmapAsync(new ContentImageTile.BitmapLoader() {
				@Override
				public void bitmapLoaded(final Bitmap bmp) {
					// A null bitmap is ignored, so the progress bar stays visible.
					if (bmp != null) {
						ImageViewTile.this.post(new Runnable() {
							public void run() {
								// Checked again on the UI thread because contentImageTile may have
								// been reassigned while decoding; a bitmap for an older tile is
								// recycled instead of shown.
								if (content == contentImageTile) {
				       					setImageBitmap(bmp);  
				       					
				       					if(freeOverlay!=null&&isFreeIssueBadgesShown) {
                                            Bitmap source = BitmapFactory.decodeResource(resources, R.drawable.freeoverlay);
				       					    // The overlay is scaled to the tile bitmap's pixel
				       					    // size so it covers the image exactly.
				       					    Bitmap dest = Bitmap.createScaledBitmap(source, bmp.getWidth(), bmp.getHeight(), false);
				       					    freeOverlay.setImageBitmap(dest);
				       					    freeOverlay.setVisibility(View.VISIBLE);	
				       					    freeOverlay.invalidate();
				       					}
				       					
				       					if(progressBar!=null)	{
                                            progressBar.setVisibility(View.GONE);
                                        }
			      						invalidate();
			
			      						if(articleList!=null){
                                            articleList.invalidate();
                                        }
	                            }
                                else {
                                    bmp.recycle();
                                }
                            }
                        });
					}
				}
			}, bmpMemoryCache);
		}
	}

	/**
	 * Download errors are only logged; the progress bar and the image are left as they are.
	 */
	public void onDownloadError(IContent content, Exception ex) {
		if (ex != null) {
			Log.d(TAG, "" + ex.getMessage());
		}
	}

		
}
