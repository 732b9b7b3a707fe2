/*
 * Displays a downloaded issue as PDF pages in a swipeable pager, with top and bottom bars,
 * thumbnails, a seek bar and embedded audio and video boxes. The issue is taken from the
 * application object's currently selected issue. Its loading is posted to the download thread, and
 * loader callbacks return through onContentLoaded and onDownloadError. The first time the issue
 * feed itself arrives, init builds the PDFHelper, adapter and pager on the UI thread. Later PDF
 * page arrivals are drawn into the matching pager view. Fullscreen, play, video position and
 * current page live on the application object, so they outlive a recreated activity.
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

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentPDF;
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

public class PDFViewBase extends ReaderActivityBase implements IDownloadedContentLoader,
		PageViewThumbnailBar.IPageViewThumbnailBarDataSource {
	public static final String TAG = PDFViewBase.class.getSimpleName();

	/**
	 * Bundle keys written in onSaveInstanceState; the video position key is read back in onCreate
	 * into the application object.
	 */
	public final static String STATE_CURRENT_PAGE = "current_page",
			STATE_CURRENT_VIDEO_POSITION = "position";
	public final static int DELAY_TIME = 2000;

	/**
	 * Assigned at the start of init's UI runnable, just before pdfHelper is created, so a non-null
	 * pdfHelper implies app is set; openWebView relies on it.
	 */
	private ReaderLibApplicationBase app;
	private ViewGroup bottomBar;
	private ContentFeed currentIssueFeed;
	private PDFHelper pdfHelper;

	/**
	 * Ensures init runs once per load cycle; it is reset by initializeData and onActivityResult
	 * before a new load starts.
	 */
	private boolean currentIssueFeedLoaded = false;

	private PDFAdapter adapter;
	private PDFViewPager viewPager;
	private PageViewThumbnailBar thumbnailBar;

	private Bundle savedInstanceState;

	/**
	 * Registered on the pager in init; on each selection it syncs the helper's page, manages bar
	 * visibility, starts autoplay boxes, moves the seek bar and trims unused page views.
	 */
	ViewPager.OnPageChangeListener change = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			pdfHelper.SetCurrentPage();

			// When bars are not blocked, visible bars get a delayed hide, and hidden bars are
			// shown and then hidden again.
			if (!pdfHelper.isBlockHideBar()) {
				if (pdfHelper.isBarsShow()) {
					pdfHelper.delayHideBars();
				} else {
					pdfHelper.showAndHideBars();
				}
			}

			// запустить автовоспроизведение блоков на текущей странице
			View v = viewPager.findViewWithTag(pdfHelper.getCurrentPDF()
					.getLocalFilePath());
			// Page views are tagged with their PDF's local file path; null means the current
			// page's view is not instantiated yet, so autoplay is skipped.
			if (v != null) {
				PDFView image = (PDFView) v.findViewById(R.id.image);
				image.runAutoPlayBoxs();
			}

			if (VarsBase.useNavigationDrawer) {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Restores a saved video position so that init can resume fullscreen playback after
		// recreation.
		if (savedInstanceState != null) {
			this.savedInstanceState = savedInstanceState;

			readerLibApplication.currentVideoPosition = savedInstanceState
					.getLong(STATE_CURRENT_VIDEO_POSITION);
		}

		readerLibApplication.isPrintPage = true;
		setContentView(getLayoutResId());

		super.AttachAudioPlayer();

	}

	@Override
	public void selectItem(Content item) {
		super.selectItem(item);

		// Leaves for the article list unless the selected issue is page-only; feed and article
		// selections are cleared first so the list starts without them.
		if (readerLibApplication.currentSelectedIssue == null
				|| !readerLibApplication.currentSelectedIssue.isPageOnlyIssue()) {
			readerLibApplication.currentSelectedFeed = null;
			readerLibApplication.currentSelectedArticle = null;

			Intent intent = new Intent(getBaseContext(),
					readerLibApplication.getArticleListClass());
			startActivity(intent);
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// pdfHelper stays null until init has run, so lifecycle callbacks before the first load
		// must skip it.
		if (pdfHelper != null) {
			pdfHelper.resumeVideoPlayer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (pdfHelper != null) {
			for (VideoPlayer video : pdfHelper.sharedVideoPlayers) {
				video.onPause();
			}
		}
		// Closes the loading dialog whenever the activity leaves the foreground, including
		// mid-load.
		dismissProgressDialog();
	}

	@Override
	protected void onDestroy() {
		// Flags are cleared only when the activity is really closing; on a configuration
		// recreation they survive, so init can restart fullscreen playback.
		if (isFinishing()) {
			// зачистка данных всех
			readerLibApplication.isFullscreen = false;
			readerLibApplication.isPlay = false;
			readerLibApplication.currentVideoPosition = 0L;
		}

		if (pdfHelper != null && viewPager != null) {
			viewPager.removeAllViews();
			adapter = null;
			pdfHelper.pauseVideoPlayer();
			pdfHelper.destroyVideoPlayer();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While a video is fullscreen, back only leaves the video; the same rule is repeated in
		// onKeyDown.
		if (readerLibApplication.isFullscreen) {
			clearVideo();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Calls switchSizeScreen on every shared player; clearVideo calls it after isFullscreen is
	 * already false.
	 */
	public void switchOffFullscreen() {
		if (pdfHelper != null) {
			for (VideoPlayer vp : pdfHelper.sharedVideoPlayers) {
				vp.switchSizeScreen();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (readerLibApplication.isFullscreen) {
				// Отмена полноэкраного просмотра
				clearVideo();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {

			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Resets the shared playback flags before switching size and destroying players, so nothing
	 * later restarts playback from stale state.
	 */
	private void clearVideo() {
		readerLibApplication.isFullscreen = false;
		readerLibApplication.isPlay = false;
		readerLibApplication.currentVideoPosition = 0L;
		switchOffFullscreen();
		if (pdfHelper != null) {
			pdfHelper.pauseVideoPlayer();
			pdfHelper.destroyVideoPlayer();
		}
	}

	public PDFHelper getPdfHelper() {
		return pdfHelper;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.pdfview;
	}

	@Override
	public void onContentLoaded(IContent content) {
		Log.d(TAG, "OnContent loaded");
		readerLibApplication.clearWebHistory = false;

		// Identity check: only the issue feed's own arrival triggers init. On the first load
		// checkOrientationSettings does nothing because the adapter is still null; on a reload it
		// re-applies orientation to the existing pager.
		if (content == currentIssueFeed && !currentIssueFeedLoaded) {

			Log.d(TAG, "Init");
			checkOrientationSettings();

			currentIssueFeedLoaded = true;

			init();
		}

		// Any other arrival that is a PDF page is rendered only once the pager and its adapter
		// exist.
		if (pdfHelper != null
				&& content instanceof ContentPDF
				&& pdfHelper.getViewPager() != null
				&& pdfHelper.getViewPager().getAdapter() != null) {

			View v = pdfHelper.getViewPager().findViewWithTag(
					((ContentPDF) content).getLocalFilePath());
			// Index within the issue's available pages, which is the pager's page numbering.
			int index = app.currentSelectedIssue
					.getIssuePDFPagesArray_AvailableOnly().indexOf(
							(ContentPDF) content);

			// в альбомной ориентации правая страница показывается вместе с левой
			if (!((ContentPDF) content).isLeftPage()
					&& v == null
					&& pdfHelper.getCurrentOrientation() != Configuration.ORIENTATION_PORTRAIT) {

				// In non-portrait mode a right page shares its view with the left page before it.
				// Example: right page at index 5 with no view of its own steps back to index 4,
				// and the view tagged with page 4's path is used instead.
				index = --index;
				ContentPDF cpdf = (ContentPDF) app.currentSelectedIssue
						.getIssuePDFPagesArray_AvailableOnly().get(index);
				v = pdfHelper.getViewPager().findViewWithTag(
						cpdf.getLocalFilePath());

			}

			if (v != null) {
				Log.d(TAG, "Item");
				PDFView image = (PDFView) v.findViewById(R.id.image);
				if (image != null) {
					Log.d(TAG, "Start loading image");
					// The last argument tells the helper whether to lay out a single portrait
					// page.
					pdfHelper.setPdfPage(
							index,
							image,
							pdfHelper.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT);
				}
			}
		}

		if (pdfHelper != null) {
			// Every loaded content is handed to the helper, whether or not it was a page.
			pdfHelper.waitForBoxs(content);
		}
	}

	@Override
	public void onDownloadError(IContent content, Exception exception) {
		// The exception may be null, so it is logged only when present.
		if (exception != null) {
			Log.d(TAG, "Error: " + exception.getMessage());
		}
		dismissProgressDialog();
		if (content instanceof ContentPDF) {
			// The pager view is looked up on the UI thread; only the failed page's spinner is
			// hidden.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View v = pdfHelper.getViewPager().findViewWithTag(
							((ContentPDF) content).getLocalFilePath());
					if (v != null) {
						PDFView image = (PDFView) v.findViewById(R.id.image);
						if (image != null) {
							image.getProgressBar().setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}

	}

	@Override
	protected void initializeData() {

		Log.d(TAG, "Initialize data");

		// With no selected issue the activity closes; otherwise loading is posted to the download
		// thread, and results come back through the loader callbacks.
		currentIssueFeed = readerLibApplication.currentSelectedIssue;

		currentIssueFeedLoaded = false;

		if (currentIssueFeed == null) {
			finish();
		} else if (currentIssueFeed != null) {
			Util.getProgressDialog(this);
			progressDialog = ProgressDialog.show(this, "", "Loading...", true,
					false);

			readerLibApplication.downloadThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					currentIssueFeed.startLoadingWithDisplayTarget(
							PDFViewBase.this, false, 0);
				}
			});

		}
	}

	@Override
	protected void checkVisibilityWebViewBtn() {
		super.checkVisibilityWebViewBtn();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result of 0 (RESULT_CANCELED) closes the reader. Any other result clears application
		// data and reloads the newly selected issue; here loading runs on the calling thread.
		if (resultCode == 0) {
			finish();
		} else {

			currentIssueFeedLoaded = false;

			Util.getProgressDialog(this);
			progressDialog = ProgressDialog.show(this, "", "Loading...", true,
					false);

			readerLibApplication.clearAll();

			currentIssueFeed = readerLibApplication.currentSelectedIssue;

			currentIssueFeed.startLoadingWithDisplayTarget(this, false, 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pdfHelper != null) {
			// The page is saved both in the bundle and on the application object; init reads the
			// latter.
			outState.putInt(STATE_CURRENT_PAGE, pdfHelper.getCurrentPage());
			ReaderLibApplicationBase.getInstance().currentPage = pdfHelper
					.getCurrentPage();
			if (pdfHelper.sharedVideoPlayers != null
					&& pdfHelper.sharedVideoPlayers.size() > 0) {
				// If several players are playing, the last one in the list sets the saved
				// position.
				for (VideoPlayer vp : pdfHelper.sharedVideoPlayers) {
					if (vp.getPlayer() != null && vp.getPlayer().getPlayerControl().isPlaying()) {
						outState.putLong(STATE_CURRENT_VIDEO_POSITION, vp
								.getPlayer().getPlayerControl().getCurrentPosition());
					}
				}
			}

		}
	}

	/**
	 * Effective only after init has created helper, adapter and pager. Landscape and portrait each
	 * reset adapter size and seek bar maximum; any other orientation value leaves them unchanged.
	 */
	public void checkOrientationSettings() {
		if (pdfHelper != null && adapter != null && viewPager != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						pdfHelper
								.setCurrentOrientation(Configuration.ORIENTATION_LANDSCAPE);
						pdfHelper.SetSizeAdapter();
						pdfHelper.seekBarSetMax();
					} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						pdfHelper
								.setCurrentOrientation(Configuration.ORIENTATION_PORTRAIT);
						pdfHelper.SetSizeAdapter();
						pdfHelper.seekBarSetMax();
					}
				}
			});
		}
	}

	private void init() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app = ReaderLibApplicationBase.getInstance();

				// The helper is reused across reloads and created only on first init.
				if (pdfHelper == null) {
					pdfHelper = new PDFHelper(PDFViewBase.this, null);
				}

				// An issue with no available pages gets a toast instead of a pager.
				if (app.currentSelectedIssue
						.getIssuePDFPagesArray_AvailableOnly().size() > 0) {
					int currentOrientation = getResources()
							.getConfiguration().orientation;
					pdfHelper.setCurrentOrientation(currentOrientation);
					pdfHelper.SetSizeAdapter();
					pdfHelper.setCurrentIssueFeed(app.currentSelectedIssue);
					viewPager = (PDFViewPager) findViewById(R.id.pager);
					bottomBar = (ViewGroup) findViewById(R.string.pageViewBottomBarId);
					thumbnailBar = (PageViewThumbnailBar) findViewById(R.string.pageViewThumbnailBarId);

					setTopBar();

					// Captured before the adapter is attached, so the helper's own page can be
					// reapplied below.
					int currentPage = pdfHelper.getCurrentPage();
					if (adapter == null) {
						adapter = new PDFAdapter(PDFViewBase.this, null);
						viewPager.setAdapter(adapter);
						pdfHelper.setViewPager(viewPager);
						pdfHelper.setBottomBar(bottomBar);
						pdfHelper.seekBarSetMax();
						pdfHelper.setPageViewThumbnailBar(thumbnailBar);

						viewPager.addOnPageChangeListener(change);

						// ViewPager does not report the item already shown, so page 0 is selected
						// by hand to run the per-page steps.
						if (app.currentPage == 0){
							change.onPageSelected(0);
						}

					}

					// A helper page of -1 means unset. Example: app.currentPage 7 with helper -1
					// sets both to 7; otherwise the helper's earlier page is reapplied.
					if (app.currentPage != -1
							&& pdfHelper.getCurrentPage() == -1) {

						pdfHelper.setCurrentPage(app.currentPage);
						pdfHelper.setCurrentPageForAdapter(app.currentPage);
					} else {
						pdfHelper.setCurrentPageForAdapter(currentPage);
						pdfHelper.setCurrentPage(currentPage);
					}

					pdfHelper.SetCurrentPage();
					pdfHelper.initListArticles();
					audioPlayer = getSharedAudioPlayer();
					pdfHelper.setAudioPlayer(audioPlayer);
					pdfHelper.runArticleList();

					pdfHelper.preloadImageTileThumbs_LoadThread();

					// загрузка иконок для видео и аудио
					try {
						// Icon loading failures are only logged, and init continues.
						pdfHelper.setVideoBoxIcon(ReaderLibApplicationBase
								.BitmapFromAsset("PlayVideoIcon.png"));
						pdfHelper.setAudioBoxIcon(ReaderLibApplicationBase
								.BitmapFromAsset("PlayAudioIcon.png"));
					} catch (IOException e) {
						Log.d(TAG, "Error: " + e.getMessage());
					}

					// Если необходимо запустить воспроизведение видео
					if (readerLibApplication.isPlay
							&& readerLibApplication.isFullscreen) {
						// Restarts the fullscreen video recorded on the application object, then
						// switches each shared player's screen size.
						pdfHelper.playMp4VideoInBox(
								readerLibApplication.currentBox,
								readerLibApplication.currentIndexForBox);
						for (VideoPlayer vp : pdfHelper.sharedVideoPlayers) {
							if (readerLibApplication.isFullscreen)
								vp.switchSizeScreen();
						}
					}
					dismissProgressDialog();

					getNavigationDrawer().autoOpenDrawer();

				} else {
					dismissProgressDialog();
					Toast.makeText(PDFViewBase.this, "PDF fils not exist",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "Low memory");
		super.onLowMemory();

		if (pdfHelper != null && pdfHelper.getViewPager() != null) {
			// Drops pager views the helper treats as unused, then requests garbage collection.
			pdfHelper.removeNotUsedView(3);
		}

		System.gc();
	}

	@Override
	public void setCounterPage(String counterPage, boolean prevArrowIsVisible,
			boolean nextArrowIsVisible) {
		super.setCounterPage(counterPage, prevArrowIsVisible, nextArrowIsVisible);

	}

	/**
	 * Page steps from the base class also move the pager one page.
	 */
	@Override
	protected void prevPage() {
		super.prevPage();
		prevPrintPage();
	}

	@Override
	protected void nextPage() {
		super.nextPage();
		nextPrintPage();
	}

	@Override
	protected void openPrintPage() {
		// Это страница и так печатная
		super.openPrintPage();
		// Resets video position, then leaves for the article list and closes this activity.
		pdfHelper.moveVideoPosition(0, 0);
		openWebView();
	}

	@Override
	public boolean getThumbsForFrame(int frameNo, boolean isLeft,
			ImageTile[] imageTiles) {

		return pdfHelper.getThumbsForFrame(frameNo, isLeft, imageTiles);
	}

	public void setTopBar() {
		// Wires the top bar: previous and next move the pager, the front button closes the
		// activity, and the web button opens the article list.
		ViewGroup topBar = (ViewGroup) findViewById(R.string.pageViewTopBarId);
		pdfHelper.setCurrentTopBar(topBar);

		ImageButton btn = (ImageButton) findViewById(R.string.pageViewTopBar_ButtonFrontId);

		ImageButton imageButton = (ImageButton) topBar
				.findViewById(R.string.pageViewTopBar_ButtonWebId);

		ImageButton prev = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonPrevId);
		ImageButton next = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonNextId);

		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prevPrintPage();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPrintPage();
			}
		});

		// кнопка закрыть
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Activity) view.getContext()).finish();
			}
		});

		// кнопка веб-просмотра
		if (imageButton != null) {
			// For page-only issues the web button is hidden and gets no listener.
			if (ReaderLibApplicationBase.getInstance().currentSelectedIssue
					.getIssueType() == ContentFeed.IssueType.pageOnly) {
				imageButton.setVisibility(View.INVISIBLE);
			}
			if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null
					&& ReaderLibApplicationBase.getInstance().currentSelectedIssue
							.getIssueType() != ContentFeed.IssueType.pageOnly) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openWebView();
					}
				});
			}
		}
	}

	private boolean nextPrintPage() {
		// Moves forward only within bounds. Example: item 9 of 10 gives position 10, which is not
		// below getSize, so it returns false and the pager stays. The video position is reset
		// either way.
		int position = pdfHelper.getViewPager().getCurrentItem() + 1;

		pdfHelper.moveVideoPosition(0, 0);
		if (position < pdfHelper.getSize() && position > -1) {

			pdfHelper.getViewPager().setCurrentItem(position);

			return true;
		} else {
			return false;
		}

	}

	private boolean prevPrintPage() {
	    int currentItem = pdfHelper.getViewPager().getCurrentItem();
	    
		// Position 0 gives -1, so it returns false and the pager stays on the first page.
		int position = currentItem - 1;

		pdfHelper.moveVideoPosition(0, 0);
		if (position > -1) {

			pdfHelper.getViewPager().setCurrentItem(position);

			return true;
		} else {
			return false;
		}

	}

	private void openWebView() {
		// Uses app, which init assigns; the article list replaces this activity.
		Intent intent = new Intent(getApplicationContext(),
				app.getArticleListClass());
		startActivity(intent);

		finish();
	}
}
