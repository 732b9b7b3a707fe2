/*
 * Draws a horizontal strip of page thumbnails centred on the current frame, with one page per
 * frame in portrait and two in landscape, and asks the data source for bitmaps on every draw.
 * currentFrameNoChanged stores the frame number and the max value, then requests a redraw. onDraw
 * lays out an odd number of frames with equal gaps and draws each loaded bitmap: side frames at
 * reduced alpha, paid-only pages at low alpha with a padlock. Slots whose tile exists but has no
 * bitmap yet get a spinner. Spinners are created once in the constructor, one per frame slot, and
 * are added as child views the first time they are shown. Nothing is drawn until setDataSource has
 * been called.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.IOException;
import java.util.ArrayList;

public class PageViewThumbnailBar extends RelativeLayout {

	private static final String TAG = PageViewThumbnailBar.class.getSimpleName();
	public interface IPageViewThumbnailBarDataSource {
		/**
		 * Fills outThumbs with up to two tiles for the frame; onDraw ignores the return value. In
		 * landscape a null slot 1 means the frame holds a single page. onDraw passes the same
		 * two-element array for every frame of a draw and does not clear it between frames.
		 */
		public boolean getThumbsForFrame(int frameNo, boolean isPortraitMode, ImageTile[] outThumbs);
	}
	
	Paint smallThumbPaint = new Paint();
	/**
	 * Full-opacity paint with dithering, used for the middle frame.
	 */
	Paint midThumbPaint = new Paint(Paint.DITHER_FLAG);
	Paint paidOnlyPaint = new Paint();
	public Bitmap padlockIcon = null;
	/**
	 * Indexed by frame slot, matching the loop index i in onDraw, not by page number.
	 */
	ArrayList<ProgressBarThumb> progressBars = null;
	Paint paint = null;
	public class ProgressBarThumb{
		ProgressBar progressBar = null;
		/**
		 * Set once the ProgressBar has been added as a child, so showProgressBar adds it only
		 * once.
		 */
		boolean isAdded = false;
		public ProgressBarThumb(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		public ProgressBar getProgressBar() {
			return progressBar;
		}
		public void setProgressBar(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		public boolean isAdded() {
			return isAdded;
		}
		public void setIsAdded(boolean isAdded) {
			this.isAdded = isAdded;
		}
		
	}
	
	/**
	 * Integer halving and doubling plus one forces an odd count, so the current frame sits exactly
	 * in the middle: 4 becomes 5, and 5 stays 5.
	 */
	int noOfFramesLandscape = VarsBase.PageView_ThumbnailBar_NoOfFramesLandscape / 2 * 2 + 1;
	private Size midThumbSize = null;	//size of the own image
	/**
	 * Assigned the same object as midThumbSize in the constructor, so both sizes are equal unless
	 * one is replaced.
	 */
	private Size smallThumbSize = null; //size of two nearby images
	private int noOfFramesPortrait = VarsBase.PageView_ThumbnailBar_NoOfFramesPortrait / 2 * 2 + 1; //visible frames count
	private IPageViewThumbnailBarDataSource dataSource;
	private int currentFrameNo; //index of current visible page that is displayed
	/**
	 * Read only in the constructor, so it keeps the orientation the view was created in.
	 */
	private Boolean currentOrientationIsPortrait;
	private Context context;
	Rect padLockDestRect = new Rect();
	/**
	 * Value passed to currentFrameNoChanged; onDraw compares it with currentFrameNo to decide
	 * whether spinners may show.
	 */
	private int max = 0;
	
	
	public PageViewThumbnailBar(Context context, AttributeSet attrs) {
		super(context, attrs);
			
		midThumbSize = new Size(ConvertDpToPx(VarsBase.PageView_ThumbnailBar_ImageWidth), ConvertDpToPx(VarsBase.PageView_ThumbnailBar_ImageHeight));

		smallThumbSize = midThumbSize;

		
		this.context = context;
		// Must come after the context field is set, because getIsPortrait reads that field.
		currentOrientationIsPortrait = getIsPortrait();
		
		try {
			padlockIcon = ReaderLibApplicationBase.BitmapFromResources(getResources(), R.drawable.padlock);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		progressBars = new ArrayList<ProgressBarThumb>();
		
		// The number of spinners is fixed by the orientation at construction; hideProgressBar and
		// showProgressBar skip any index beyond it.
		int noOfFrames = 0;
		if(currentOrientationIsPortrait)
			noOfFrames = noOfFramesPortrait;
		else
			noOfFrames = noOfFramesLandscape;
		
		
		for (int i = 0; i < noOfFrames; i++) { // one progress bar per visible frame
			ProgressBar progressBar = new ProgressBar(context, null,android.R.attr.progressBarStyleSmall);
			// getDrawable with a Theme argument exists only from API 21; older devices use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.thumb_progressbar_color, null));
			}else
				progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.thumb_progressbar_color));
			progressBars.add(new ProgressBarThumb(progressBar));
		}
	}
   
	public Size getThumbSize() {
		return midThumbSize;
	}
	
    public static float ConvertDpToPx(float valueInDp) {
		// Uses the application's display metrics rather than this view's, so it can be called
		// before the view is attached.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, ReaderLibApplicationBase.getInstance().getResources().getDisplayMetrics());
    }
	
	private Boolean getIsPortrait() {		
		// Any orientation other than landscape, including undefined, counts as portrait.
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}



	@Override
    protected void onDraw(Canvas canvas) {
    	
    	if (dataSource == null)
    		return;
    	
    	Rect destRect = new Rect();
    	
    	smallThumbPaint.setAlpha(153);
    	paidOnlyPaint.setColor(Color.BLACK);
    	paidOnlyPaint.setAlpha(51);

    	int pagesPerFrame = currentOrientationIsPortrait ? 1 : 2;
    	int noOfFrames = currentOrientationIsPortrait ? noOfFramesPortrait : noOfFramesLandscape;
    	// May be negative near the start; those indices are passed to the data source unchanged.
    	int leftFrame = currentFrameNo - noOfFrames / 2;
    	
    	// Total thumbnail width across all frames. Example: 5 landscape frames, 100 px wide, 2
    	// pages each: (100*4+100)*2 = 1000.
    	int allThumbsWidth = (smallThumbSize.width * (noOfFrames - 1) + midThumbSize.width) * pagesPerFrame;
    	
    	// Integer division happens before the float conversion. With a width of 1200 and 5 frames,
    	// the gap is (1200-1000)/6 = 33, and the remainder is lost.
    	float thumbsSpace = ((getWidth() - allThumbsWidth) / (noOfFrames + 1));
    	
    	int countImage = currentOrientationIsPortrait ? 1 : 2;
    	ImageTile[] tilesForFrame = new ImageTile[2];
    	
    	//draw thumbnails
    	
        for (int i = 0; i < noOfFrames; i++) {
        	
        	// get data
        	this.dataSource.getThumbsForFrame(leftFrame + i, currentOrientationIsPortrait, tilesForFrame);
        		
        	boolean isMiddleFrame = leftFrame + i == currentFrameNo;
        	
        	//find frame width and height
        	int thumbFrameHeight = isMiddleFrame ? midThumbSize.height : smallThumbSize.height;
        	int thumbFrameWidth = isMiddleFrame ? midThumbSize.width : smallThumbSize.width;
			int thumbFrameTop = (int) ((getHeight() - thumbFrameHeight) / 2);
			
			for (int tileIndex = 0; tileIndex < countImage; tileIndex++) {
				
				// find thumb left of frame
				int framesSum = 0;
				if (leftFrame + i > currentFrameNo) {
					// Frames right of the middle one add one middle width plus (i-1) small widths.
					// Example: i=3, widths 100, landscape: (100+2*100)*2 = 600, so left = 4*33+600
					// = 732.
					framesSum = (int) ((midThumbSize.width + (i - 1) * smallThumbSize.width) * pagesPerFrame);
				} else {
					framesSum = (int) (((i * smallThumbSize.width)) * pagesPerFrame);
				}
				int frameLeftPosition = (int) ((i + 1) * thumbsSpace) + framesSum;
				
				// In landscape each frame slot is two pages wide. A single page is shifted half a
				// frame width to centre it, and the second page of a spread starts one page width
				// further right.
				if (!currentOrientationIsPortrait) {
					if (tilesForFrame[1] == null) {
						frameLeftPosition += thumbFrameWidth / 2;
					} else {
						frameLeftPosition += thumbFrameWidth * tileIndex;
					}
				}
				
				// tilesForFrame is never null here; the real check is the slot and whether its
				// bitmap has loaded.
				if (tilesForFrame != null && tilesForFrame.length > 0 && tilesForFrame[tileIndex] != null && tilesForFrame[tileIndex].IsBitmapLoaded()) {

					//draw image
					Bitmap thumbBitmap =  tilesForFrame[tileIndex].getBitmap();
					
					// find image spaces
					int thumbBmpWidth = thumbBitmap.getWidth();
					
					int thumbBmpHeight = thumbBitmap.getHeight();
					int thumbBmpTop = (int) ((thumbFrameHeight - thumbBmpHeight) / 2);
					int thumbLeftOffsetInFrame = (int) ( (thumbFrameWidth - thumbBmpWidth) / 2);
					
					if (!currentOrientationIsPortrait) {
						// In a two-page spread, the left page is right-aligned and the right page
						// left-aligned, so the two pages meet in the middle of the slot.
						if (tilesForFrame[1] != null) {
							if (tileIndex == 0) {
								thumbLeftOffsetInFrame = (thumbFrameWidth - thumbBmpWidth);
							} else {
								thumbLeftOffsetInFrame = 0;
							} 
						} 
					}
	
					//final draw
					destRect.set(frameLeftPosition + thumbLeftOffsetInFrame, thumbFrameTop + thumbBmpTop, 
							frameLeftPosition+ thumbLeftOffsetInFrame + thumbBmpWidth, thumbFrameTop+ thumbBmpTop + thumbBmpHeight);
					
					if (tilesForFrame[tileIndex].isForPaidOnlyPage()) {
						paint = paidOnlyPaint;
					} else {
						paint = isMiddleFrame ? midThumbPaint : smallThumbPaint;
					}
					canvas.drawBitmap(thumbBitmap, null, destRect, paint);
					// In landscape both pages of a frame share spinner i, so drawing either page
					// hides it.
					hideProgressBar(i);
					if (this.padlockIcon != null && tilesForFrame[tileIndex].isForPaidOnlyPage()) {
						
						// Centres the padlock inside the drawn thumbnail at the icon's own pixel
						// size.
						padLockDestRect.top = destRect.top + (destRect.height() - padlockIcon.getHeight())/2;
						padLockDestRect.bottom = padLockDestRect.top + padlockIcon.getHeight();
						
						padLockDestRect.left = destRect.left + (destRect.width() - padlockIcon.getWidth())/2;
						
						padLockDestRect.right = padLockDestRect.left + padlockIcon.getWidth();
						
						canvas.drawBitmap(this.padlockIcon, null, padLockDestRect, isMiddleFrame ? midThumbPaint : smallThumbPaint);
					}
					
				} else {
					Resources resources = getResources();
					// The placeholder uses the configured thumbnail width, since there is no
					// bitmap to measure.
					float pxW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VarsBase.PageView_ThumbnailBar_ImageWidth, resources.getDisplayMetrics());
					// Top and bottom are both set to the frame's vertical middle, so the rect has
					// zero height; only its centre is used to place the spinner.
					int thumbBmpTop = (int) (thumbFrameHeight/ 2 );
					int thumbLeftOffsetInFrame = (int) ( (thumbFrameWidth - pxW) / 2.0f);
					
					if (!currentOrientationIsPortrait) {
						if (tilesForFrame[1] != null) {
							if (tileIndex == 0) {
								thumbLeftOffsetInFrame = (int) (thumbFrameWidth - pxW);
							} else {
								thumbLeftOffsetInFrame = 0;
							} 
						} 
					}
					
					// placeholder area for a thumbnail that is not loaded yet
					destRect.set(frameLeftPosition + thumbLeftOffsetInFrame, thumbFrameTop + thumbBmpTop,
							(int)(frameLeftPosition + thumbLeftOffsetInFrame + pxW), thumbFrameTop + thumbBmpTop);
					
					// A spinner appears only when the tile object exists but its bitmap is not
					// loaded, and the frame thresholds hold: in landscape currentFrameNo > 0 and
					// max >= currentFrameNo+1; in portrait currentFrameNo > 1 and max >=
					// currentFrameNo+2. Otherwise the spinner for slot i is hidden.
					if (((max >= currentFrameNo + 1) && (currentFrameNo > 0)) && currentOrientationIsPortrait == false && tilesForFrame[tileIndex] != null) {
						showProgressBar(destRect, i, frameLeftPosition, pxW);
					} else if (((max >= currentFrameNo + 2) && (currentFrameNo > 1)) && currentOrientationIsPortrait == true && tilesForFrame[tileIndex] != null) {
						showProgressBar(destRect, i, frameLeftPosition, pxW);
					} else {
						hideProgressBar(i);
					}
					
				}
				
			}
			
        }
        
    }
    
	private void hideProgressBar(int i){
		// Skips slots beyond the list; the list size was fixed at construction.
		if (progressBars != null && progressBars.size() > i) {
			if (progressBars.get(i).getProgressBar() != null) {
				progressBars.get(i).getProgressBar().setVisibility(View.INVISIBLE);
			} 
		} 
	}
	
	private void showProgressBar(Rect destRect, int i, int frameLeftPosition, float pxW){
		ProgressBarThumb progressBar;
		// The 50 px square is centred by subtracting half its size, 25, from the rect's centre.
		int sizeProgressBar = 50;
		if (progressBars != null && progressBars.size() > i) {
			progressBar = progressBars.get(i);
			if (progressBar != null) {
				if (progressBar.isAdded()) {
					progressBars.get(i).getProgressBar().setVisibility(View.VISIBLE);
				} else {
					// The first show adds the view with margins from this destRect. Later shows
					// only change visibility, so the spinner keeps its first position.
					progressBars.get(i).setIsAdded(true);
					progressBars.get(i).getProgressBar().setVisibility(View.VISIBLE);
					// Set the size of the progress bar
					LayoutParams params = new LayoutParams(sizeProgressBar, sizeProgressBar);
					// Set the position of the progress bar (centered)
					if (currentOrientationIsPortrait) {
						params.leftMargin = destRect.centerX() - 25;
					} else {
						params.leftMargin = destRect.centerX() - 25;
					}
					params.topMargin = destRect.centerY() - 25;
					addView(progressBars.get(i).getProgressBar(), params);
				}
			} 
		} 
	}
    
    public void setDataSource(IPageViewThumbnailBarDataSource dataSource) {
    	this.dataSource = dataSource;
    }
    
	int getNoOfFramesPortrait() {
		return noOfFramesPortrait;
	}
    
	int getNoOfFramesLandscape() {
		return noOfFramesLandscape;
	}
	
	/**
	 * If the data source is a PDFViewBaseWithoutActivity, its helper is told about the page change
	 * before the new values are stored.
	 */
	public void currentFrameNoChanged(int newFrameNo, int max) {
    	if (this.dataSource instanceof PDFViewBaseWithoutActivity) {
			((PDFViewBaseWithoutActivity)this.dataSource).getPdfHelper().SetCurrentPage();
    	}
		this.max = max;
		this.currentFrameNo = newFrameNo;
		// postInvalidate schedules onDraw and can be called from a non-UI thread.
		postInvalidate();
	}
}
