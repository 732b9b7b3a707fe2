/*
 * Runs the print-page (PDF) viewer on behalf of a host ReaderActivityBase, which supplies the
 * views, progress dialog, audio player and navigation drawer, instead of running as its own
 * activity. initPrintPageView sets the layout and posts loading of the currently selected issue,
 * with this object as the display target. The first onContentLoaded for that issue either builds
 * the pager through init or hands over to the web view, and every callback for a PDF page
 * re-renders that page's view if it is on screen. init runs on the UI thread and creates the
 * PDFHelper and PDFAdapter, wires the bars and the page-change listener, and restores the page.
 * State shared with the rest of the reader lives in the application object: the fullscreen and
 * play flags, the video position, the current page and the click holder.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.pdf.PDFAdapter;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.lib.pdf.PDFViewPager;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.pageview.PDFView;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.io.IOException;

public class PDFViewBaseWithoutActivity implements IDownloadedContentLoader, PageViewThumbnailBar.IPageViewThumbnailBarDataSource {
	public static final String TAG = PDFViewBaseWithoutActivity.class.getSimpleName();
	public static final int DELAY_TIME = 2000;
	private PDFAdapter adapter;
	private ReaderActivityBase activity;
	private ContentFeed currentIssueFeed;
	/**
	 * Keeps onContentLoaded from running init twice for the same load; initializeData and
	 * onActivityResult reset it before each new load.
	 */
	private boolean currentIssueFeedLoaded = false;
	private PDFHelper pdfHelper;
	public static final String STATE_CURRENT_PAGE = "current_page";
	public static final String STATE_CURRENT_VIDEO_POSITION = "position";
	private PDFViewPager viewPager;
	private ViewGroup bottomBar;	
	private PageViewThumbnailBar thumbnailBar;
	private ReaderLibApplicationBase app;
	private Bundle savedInstanceState;

	/**
	 * Nothing is built here; initPrintPageView must be called before any other method does useful
	 * work.
	 */
	public PDFViewBaseWithoutActivity(ReaderActivityBase readerActivityBase) {
		this.activity = readerActivityBase;
	}

    /**
     * The layout must be set before loading starts, because init later finds the pager and bars in
     * it by ID.
     */
    public void initPrintPageView() {
    	activity.readerLibApplication.isPrintPage = true;
    	activity.setContentView(R.layout.drawer_printpage_without_activity);
		if (savedInstanceState != null) {
			savedInstanceState = savedInstanceState;
			activity.readerLibApplication.currentVideoPosition = savedInstanceState.getLong(STATE_CURRENT_VIDEO_POSITION);
		}
		// Attaches the audio player before loading, so init can pick up the activity's shared
		// audio player.
		activity.AttachAudioPlayer();
        initializeData();
    }

	protected void onResume() {
		if (pdfHelper != null) {
			pdfHelper.resumeVideoPlayer();
		}
	}

	/**
	 * Pauses every shared video player of the helper; does nothing to video before init has
	 * created the helper.
	 */
	protected void onPause() {	
		if (pdfHelper != null) {
			for (VideoPlayer video : pdfHelper.sharedVideoPlayers) {
				video.onPause();
			}
		}
		activity.dismissProgressDialog();
	}

	protected void onDestroy() {
		// The app-wide video flags are reset only when the activity is really finishing, so a
		// recreated activity keeps them and init can resume fullscreen playback.
		if (activity.isFinishing()) {
			activity.readerLibApplication.isFullscreen = false;
			activity.readerLibApplication.isPlay = false;
			activity.readerLibApplication.currentVideoPosition = 0;
		}	
		// The pager and video players are torn down only once init has built them; adapter is
		// cleared so a later init creates a fresh one.
		if (pdfHelper != null && viewPager != null) {
			viewPager.removeAllViews();
			adapter = null;
			pdfHelper.pauseVideoPlayer();
			pdfHelper.destroyVideoPlayer();
		}		
	}

	public void onBackPressed() {
		// While a video is fullscreen, back only leaves the video. Otherwise the click holder is
		// reset to operation 1, not opened and position -1, and the drawer reruns it.
		if (activity.readerLibApplication.isFullscreen) {
			clearVideo();
		} else if (activity != null) {
            if (activity.readerLibApplication.clickHolder != null) {
				if (activity.readerLibApplication.clickHolder != null) {
					activity.readerLibApplication.clickHolder.setOpenOperation(1);
					activity.readerLibApplication.clickHolder.setIsOpened(false);
					activity.readerLibApplication.clickHolder.setPosition(-1);
					activity.getNavigationDrawer().runOpenContent();
					if (VarsBase.useNavigationDrawer) {
						// With the navigation drawer, the slider is expanded, and when the drawer
						// lacks room for groups the holder's group is clicked again so it shows.
						ViewGroup slider = (ViewGroup) activity.findViewById(R.id.slider_layout);						
						if (slider != null) {
							((SliderLayout)slider).expandView();
						}
						if (activity.getNavigationDrawer().isNotEnoughSpaceForGroups()) {	
							GroupItem groupItem = Util.getGroupByID(activity.readerLibApplication.clickHolder.getGroupId(), activity.readerLibApplication.items);
							if (groupItem != null) {
								activity.getNavigationDrawer().groupItemPerformClick(groupItem, 1);								
							}
						}
		            }
				}                
            }
        }	
	}

	public void switchOffFullscreen() {
		if (pdfHelper != null) {
			for (VideoPlayer video : pdfHelper.sharedVideoPlayers) {
				video.switchSizeScreen();
			}
		}
	}
	
	/**
	 * Back is consumed here only in fullscreen video; every other key, and back outside
	 * fullscreen, goes to the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (activity.readerLibApplication.isFullscreen) {
				clearVideo();
				return true;
			} else {
				return activity.onKeyDown(keyCode, event);
			}
		}
		return activity.onKeyDown(keyCode, event);
	}
	
	private void clearVideo() {
        // The app flags are cleared before the players are resized and destroyed, so nothing
        // resumes playback afterwards.
        activity.readerLibApplication.isFullscreen = false;
        activity.readerLibApplication.isPlay = false;
        activity.readerLibApplication.currentVideoPosition = 0;	
		switchOffFullscreen();
		if (pdfHelper != null) {
			pdfHelper.pauseVideoPlayer();
			pdfHelper.destroyVideoPlayer();
		}
	}
	
	public PDFHelper getPdfHelper() {
		return pdfHelper;
	}

	public int getLayoutResId() {
		return R.layout.pdfview;
	}

	@Override
	public void onContentLoaded(IContent content) {
		activity.readerLibApplication.clearWebHistory = false;
		// On the first callback for the current issue the pager is built if print pages exist or
		// the issue is page-only; otherwise the web view opens. The flag is set before init so
		// repeated callbacks for the feed do not rebuild.
		if ((content == currentIssueFeed) && !currentIssueFeedLoaded) {
			if(Util.checkPrintPagesExist(content)){
				// Before init has created the adapter this call does nothing.
				checkOrientationSettings();
				currentIssueFeedLoaded = true;
				init();
			} else {	
				if(!currentIssueFeed.isPageOnlyIssue()){
					openWebView();
	            } else {	
					checkOrientationSettings();
					currentIssueFeedLoaded = true;
					init();
				}
			}
		}			
		// For a downloaded PDF page, its view is found by its local file path tag; currentPage is
		// the page's index among the available pages, or -1 if it is not among them.
		if (pdfHelper != null && content instanceof ContentPDF && pdfHelper.getViewPager() != null && pdfHelper.getViewPager().getAdapter() != null) {
			View v = pdfHelper.getViewPager().findViewWithTag(((ContentPDF) content).getLocalFilePath());
			int currentPage = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().indexOf((ContentPDF) content);				
			if (!((ContentPDF) content).isLeftPage()) {
				// Outside portrait a right page has no view of its own; look up the view of the preceding page
				if (v == null && pdfHelper.getCurrentOrientation() != Configuration.ORIENTATION_PORTRAIT) {				
						// Example: a right page at index 5 in landscape has no tagged view, so the
						// view of index 4 is used and page 4 is rendered; at index 0 the index
						// drops to -1 and no lookup happens.
						currentPage--;	
						if (currentPage > -1) {
							ContentPDF cPDF = (ContentPDF) app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(currentPage);
							v = pdfHelper.getViewPager().findViewWithTag(cPDF.getLocalFilePath());
						}				
				}									
			}	
			if (v != null) {
				PDFView image = (PDFView) v.findViewById(R.id.image);
				if (image != null) {
					// The last argument is true only in portrait.
					pdfHelper.setPdfPage(currentPage, image, pdfHelper != null && pdfHelper.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT);
				}
			}
		}
		
		// Runs for every loaded content, not just PDF pages.
		if (pdfHelper != null) {
			pdfHelper.waitForBoxs(content);				
		}
	}	

	@Override
	public void onDownloadError(IContent content, Exception ex) {
        if (ex != null) {
            Log.d(TAG, "Error: " + ex.getMessage());
        }
		activity.dismissProgressDialog();
		if (content instanceof  ContentPDF){					
			View v = (pdfHelper != null && pdfHelper.getViewPager() != null) ? pdfHelper.getViewPager().findViewWithTag(((ContentPDF) content).getLocalFilePath()) : null;
			if (v != null) {
				PDFView image = (PDFView)v.findViewById(R.id.image);
				if (image != null) {
					image.getProgressBar().setVisibility(View.INVISIBLE);
				}
			}			
		} else {
			if (activity != null) {
				activity.onDownloadError(content, ex);
			}
		}		
	}

	protected void initializeData() {
		this.currentIssueFeed = activity.readerLibApplication.currentSelectedIssue;
        this.currentIssueFeedLoaded = false;
		// Without a selected issue the activity is closed; otherwise loading is posted to the
		// download thread handler.
		if (currentIssueFeed == null) {
			activity.finish();
		} else {
			if (currentIssueFeed != null) {
				activity.readerLibApplication.downloadThreadHandler.post(new Runnable() {
		            public void run() {                    
		            	currentIssueFeed.startLoadingWithDisplayTarget(PDFViewBaseWithoutActivity.this, false, 0);
		            }                 
		        });
			}
		}
	}
	
	protected void checkVisibilityWebViewBtn() {
		activity.checkVisibilityWebViewBtn();
	}
	

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	activity.onActivityResult(requestCode, resultCode, data);
    	// A cancelled result closes the activity. Otherwise a blocking progress dialog is shown,
    	// the app's data is cleared and the newly selected issue is loaded directly on this
    	// thread; init dismisses the dialog later.
    	if (resultCode == Activity.RESULT_CANCELED) {
    		activity.finish();
    	} else {
    		this.currentIssueFeedLoaded = false;
    		Util.getProgressDialog(activity);
    		activity.progressDialog = ProgressDialog.show(activity, "", "Loading...", true, false);
            activity.readerLibApplication.clearAll();    		
            currentIssueFeed = activity.readerLibApplication.currentSelectedIssue;
            currentIssueFeed.startLoadingWithDisplayTarget(PDFViewBaseWithoutActivity.this, false, 0);      
    	}    	
    }
    
	protected void onSaveInstanceState(Bundle outState) {
		if (pdfHelper != null) {
			outState.putInt(STATE_CURRENT_PAGE, pdfHelper.getCurrentPage());
			// The page is also stored in the application, which is where init reads it back.
			ReaderLibApplicationBase.getInstance().currentPage = pdfHelper.getCurrentPage();
			
		}		
	}
	
	public void checkOrientationSettings() {		
		// Acts only after init has built helper, adapter and pager; orientations other than
		// landscape and portrait leave the helper unchanged.
		if (pdfHelper != null && adapter != null && viewPager != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {		
					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						pdfHelper.setCurrentOrientation(Configuration.ORIENTATION_LANDSCAPE);
						// Adapter size, seek bar range and pager contents are refreshed in this
						// order so the pager redraws with the new page count.
						pdfHelper.SetSizeAdapter();
						pdfHelper.seekBarSetMax();
						pdfHelper.getViewPager().getAdapter().notifyDataSetChanged();
					} else {
						if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {							
							pdfHelper.setCurrentOrientation(Configuration.ORIENTATION_PORTRAIT);
							pdfHelper.SetSizeAdapter();					
							pdfHelper.seekBarSetMax();
							pdfHelper.getViewPager().getAdapter().notifyDataSetChanged();
						}
					}	
				}
			});
		}
	}

	private void init() {
		// Posted to the UI thread because it creates and wires views.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				app = ReaderLibApplicationBase.getInstance();
				// The helper is reused if it already exists.
				if (pdfHelper == null) {
					pdfHelper = new PDFHelper(activity, PDFViewBaseWithoutActivity.this);	
				}
				// With no available PDF pages the viewer is not built; only the dialog is
				// dismissed and a message shown.
				if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0) {
					Configuration conf = activity.getResources().getConfiguration();
					pdfHelper.setCurrentOrientation(conf.orientation);
					pdfHelper.SetSizeAdapter();
					pdfHelper.setCurrentIssueFeed(app.currentSelectedIssue);
					viewPager = (PDFViewPager)activity.findViewById(R.id.pager);
					bottomBar = ((ViewGroup) activity.findViewById(R.string.pageViewBottomBarId));
					thumbnailBar = ((PageViewThumbnailBar) activity.findViewById(R.string.pageViewThumbnailBarId));
					setTopBar();
					int currentPage = pdfHelper.getCurrentPage();
					// Adapter and page-change listener are attached only once, while adapter is
					// null.
					if (adapter == null && viewPager != null) {			
						adapter = new PDFAdapter(activity, PDFViewBaseWithoutActivity.this);	
						viewPager.setAdapter(adapter);
						pdfHelper.setViewPager(viewPager);
						pdfHelper.setBottomBar(bottomBar);
						pdfHelper.seekBarSetMax();
						pdfHelper.setPageViewThumbnailBar(thumbnailBar);
						viewPager.addOnPageChangeListener(change);							
						// Calling the listener directly runs the page-selected work for page 0.
						if (app.currentPage == 0) {
		    				change.onPageSelected(0);
		    			}	
					}
					// The page saved in the application is applied only when the helper has no
					// page yet (-1); otherwise the helper keeps its own page.
					if (app.currentPage != -1 && pdfHelper.getCurrentPage() == -1) {			
						pdfHelper.setCurrentPage(app.currentPage);	
						pdfHelper.setCurrentPageForAdapter(app.currentPage);
					} else {
						pdfHelper.setCurrentPageForAdapter(currentPage);	
						pdfHelper.setCurrentPage(currentPage);	
					}
					pdfHelper.SetCurrentPage();
					pdfHelper.initListArticles();	
					
					activity.audioPlayer = activity.getSharedAudioPlayer();				     
					pdfHelper.setAudioPlayer(activity.audioPlayer);
					pdfHelper.runArticleList();	
					pdfHelper.preloadImageTileThumbs_LoadThread();
					try {
			            pdfHelper.setVideoBoxIcon(ReaderLibApplicationBase.BitmapFromAsset("PlayVideoIcon.png"));
			            pdfHelper.setAudioBoxIcon(ReaderLibApplicationBase.BitmapFromAsset("PlayAudioIcon.png"));
			        } catch (IOException e) {
			            Log.d(TAG, "Error: " + e.getMessage());     
			        }
					// If a video was fullscreen and playing, the same box and index are played
					// again and every player switched back to fullscreen.
					if (activity.readerLibApplication.isPlay && activity.readerLibApplication.isFullscreen) {				
						pdfHelper.playMp4VideoInBox(activity.readerLibApplication.currentBox, activity.readerLibApplication.currentIndexForBox);
						for (VideoPlayer videoPlayer : pdfHelper.sharedVideoPlayers) {
							if (activity.readerLibApplication.isFullscreen) {
								videoPlayer.switchSizeScreen();
							}
						}
					}				
					activity.dismissProgressDialog();	
					activity.getNavigationDrawer().autoOpenDrawer();
				} else {
					activity.dismissProgressDialog();
					Toast.makeText(activity, "PDF fils not exist", Toast.LENGTH_SHORT).show();
				}				
			}
		}); 		
	}
		
	public void onLowMemory() {
		Log.d(TAG, "Low memory");
		activity.onLowMemory();
		if (pdfHelper != null && pdfHelper.getViewPager() != null) {	
			// Trims page views kept by the pager; the argument 3 is passed on to the helper.
			pdfHelper.removeNotUsedView(3);
		}
		System.gc();	
	}
	
	public void setCounterPage(String value, boolean left, boolean right) {
		activity.setCounterPage(value, left, right);
	}
	
	/**
	 * Each page change syncs the helper's page, the bars, box autoplay, the seek bar and the
	 * article list, then tracks the view and drops unused views.
	 */
	ViewPager.OnPageChangeListener change = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {	
			pdfHelper.SetCurrentPage();
			// Unless hiding is blocked, visible bars get a delayed hide and hidden bars are shown
			// and then hidden.
			if (!pdfHelper.isBlockHideBar()) {
				if(pdfHelper.isBarsShow()){
					pdfHelper.delayHideBars();
				} else {
					pdfHelper.showAndHideBars();
				}
			}	
							
	    	// Autoplay boxes start only when the new page's view is already in the pager.
	    	View v = viewPager.findViewWithTag(pdfHelper.getCurrentPDF().getLocalFilePath());
	    	if (v != null) {
				PDFView image = (PDFView) v.findViewById(R.id.image);
				image.runAutoPlayBoxs();
			}
	    	
	    	if (VarsBase.useNavigationDrawer){
	    		checkVisibilityWebViewBtn();
			} 
			
			pdfHelper.getSeekBar().setProgress(position);
			pdfHelper.runArticleList();
			pdfHelper.trackPageView();	
			pdfHelper.removeNotUsedView();				
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {						
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {						
		}
	 };

	/**
	 * Wires the top bar buttons once the helper exists; the front button finishes the activity
	 * that owns its view.
	 */
	public void setTopBar() {
		if (activity != null) {
			ViewGroup tb = (ViewGroup) activity.findViewById(R.string.pageViewTopBarId);
			if (tb != null) {						
				pdfHelper.setCurrentTopBar(tb);
				ImageButton btFront = (ImageButton) activity.findViewById(R.string.pageViewTopBar_ButtonFrontId);
				ImageButton btWeb = (ImageButton) tb.findViewById(R.string.pageViewTopBar_ButtonWebId);
				ImageButton btPrev = (ImageButton) tb.findViewById(R.string.pageViewTopBar_ButtonPrevId);
				ImageButton btNext = (ImageButton) tb.findViewById(R.string.pageViewTopBar_ButtonNextId);
				btPrev.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						prevPrintPage();
					}
				});		
				btNext.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						nextPrintPage();					
					}
				});
				btFront.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						((Activity) v.getContext()).finish();
					}
				});
				if (btWeb != null) {	
					// For page-only issues the web button is hidden and gets no click handler.
					if((ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() == ContentFeed.IssueType.pageOnly)) {
						btWeb.setVisibility(View.INVISIBLE);
					}
					if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null) {
						if (ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() != ContentFeed.IssueType.pageOnly) {
							btWeb.setOnClickListener(new View.OnClickListener() {						
								@Override
								public void onClick(View v) {					
									openWebView();	
								}
							});
	
						}
					}
				}			
			}
		}
	}
	
	protected void prevPage() {
		prevPrintPage();		
	}

	protected void nextPage() {
		nextPrintPage();		
	}


	@Override
	public boolean getThumbsForFrame(int frameNo, boolean forPortrait, ImageTile[] tiles) {
		return pdfHelper.getThumbsForFrame(frameNo, forPortrait, tiles);
	}
	
	private void nextPrintPage() {
		if (pdfHelper != null && pdfHelper.getViewPager() != null) {	
			// Example: at item 3 of 10 the pager moves to 4; at item 9 the target 10 is not below
			// the size, so the pager stays, though the video position is still reset.
			int currItem = pdfHelper.getViewPager().getCurrentItem() + 1;
			pdfHelper.moveVideoPosition(0, 0);
			if (currItem < pdfHelper.getSize() && currItem > -1) {		
				pdfHelper.getViewPager().setCurrentItem(currItem);
				getPdfHelper().moveVideoPosition(0, 0);				
			}
		}
	}
	
	private void prevPrintPage() {
		if (pdfHelper != null && pdfHelper.getViewPager() != null) {	
			// At item 0 the target is -1, so the pager stays.
			int currItem = pdfHelper.getViewPager().getCurrentItem() - 1;
			pdfHelper.moveVideoPosition(0, 0);
			if (currItem > -1) {		
				pdfHelper.getViewPager().setCurrentItem(currItem);
				getPdfHelper().moveVideoPosition(0, 0);
			}	
		}
	}
	
	private void openWebView() {
		// Tears down the pager and video first, then has the drawer open the content with
		// operation 3; needs a click holder in the application.
		onDestroy();
		activity.readerLibApplication.clickHolder.setOpenOperation(3);
		activity.readerLibApplication.clickHolder.setIsOpened(false);
		activity.getNavigationDrawer().runOpenContent();					
	}

}
