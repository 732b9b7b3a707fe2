/*
 * Runs the search panel of a navigation drawer: it sends a typed query to a paged search service,
 * lists the results with cover thumbnails, and opens the chosen issue or article. A submitted
 * query resets the paging state and asks for page 1; each JSON reply is parsed into the shared
 * result list, and scrolling near the end of the list asks for the next page. Covers load in the
 * background and are kept in a cache of soft references keyed by image id. The keyword, total,
 * page and results are stored on the application object, so a new instance can restore the last
 * search.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.EllipsizingTextView;
import com.bramelin.reader.lib.helper.HttpClient;
import com.bramelin.reader.lib.helper.ImageThreadLoader;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.SearchResult;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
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

/**
 * Acts as the listener for the search box, the result list's clicks and scrolling, and finished
 * image loads. The view setters must be called before a query is submitted, because the handlers
 * use those views without null checks.
 */
public class SearchDrawerBase implements SearchView.OnQueryTextListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		ImageThreadLoader.ImageLoadedListener, SearchView.OnCloseListener {

	static final String TAG = SearchDrawerBase.class.getSimpleName();

	private Context context;
	private ReaderLibApplicationBase readerLibApplication;

	private FrameLayout progressBar;

	/**
	 * Total hit count reported by the server; paging stops once the number of loaded results
	 * reaches it.
	 */
	private int count;
	/**
	 * Pages loaded so far; requests ask for this plus one, so the server pages start at 1.
	 */
	private int currentPage;
	private int previousTotal = 0;
	/**
	 * True while a page request is pending; previousTotal holds the list size seen before that
	 * request.
	 */
	private boolean loading = true;
	private String keyword;
	private ImageThreadLoader loader;
	private ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
	/**
	 * Decoded thumbnails by cover image id, held softly so the system can reclaim them under
	 * memory pressure.
	 */
	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	private JsonHttpResponseHandler handler;

	private SearchResultsAdapter adapter;

	private ListView lvFound;
	private TextView tvFound;
	private SliderLayout sliderLayout;

	private ImageView closeBtn;

	private ViewGroup resultPanel;
	private SearchView searchView;

	private ProgressBar searchProgressBar;

	public SearchDrawerBase(Context context, ReaderLibApplicationBase app) {
		this.context = context;
		this.readerLibApplication = app;
		adapter = new SearchResultsAdapter();
		// The handler setup also creates the image loader, so it must run before refreshImages
		// uses that loader.
		initJsonHandler();
		// Restores a previous search from the application: the keyword, total and page are read
		// back from the stored click holder.
		if (app.searchResults != null && app.clickHolderSearch != null) {
			keyword = app.clickHolderSearch.getGroupId();
			count = (int) app.clickHolderSearch.getId();
			currentPage = app.clickHolderSearch.getCurrentSearchPage();
			searchResults = app.searchResults;
			refreshImages();
		}
	}

	private void refreshImages() {
		// Reloads each cover with its list row as the index, so the loaded bitmap can be placed in
		// the matching row.
		for (int i = 0; i < searchResults.size(); i++) {
			SearchResult sr = searchResults.get(i);
			loader.loadImage(sr.coverImageId, i, this);
		}
		adapter.notifyDataSetChanged();
	}

	public ImageView getCloseBtn() {
		return closeBtn;
	}

	public void setCloseBtn(ImageView closeBtn) {
		this.closeBtn = closeBtn;
	}

	public void setTVFound(TextView tvFound) {
		this.tvFound = tvFound;
		// Shows the "0 found" message only after a search that returned no hits; in every other
		// case the label is hidden.
		if (count == 0 && readerLibApplication.clickHolderSearch != null
				&& this.tvFound != null) {
			this.tvFound.setText(Integer.toString(count) + " "
					+ context.getString(R.string.search_msg_found));
			this.tvFound.setVisibility(View.VISIBLE);
		} else if (this.tvFound != null)
			this.tvFound.setVisibility(View.GONE);
	}

	public void setProgressBar(FrameLayout progressBar) {
		this.progressBar = progressBar;
	}

	public SearchResultsAdapter getAdapter() {
		return adapter;
	}

	public void setLvFound(ListView lvFound) {
		this.lvFound = lvFound;
	}

	public void setSearchView(SearchView searchView) {
		this.searchView = searchView;
	}

	public void setResultPanel(ViewGroup resultPanel) {
		this.resultPanel = resultPanel;
	}

	private void initJsonHandler() {

		handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					parse(json);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Log.d(TAG, "Error: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// handle error action
				if (readerLibApplication.isNetworkAvailable()) {
					lvFound.removeFooterView(progressBar);
					if (tvFound != null)
						tvFound.setText(R.string.search_msg_server_error);
					// Show Dialog something bad happen
					new AlertDialog.Builder(context)
							.setCancelable(true)
							.setPositiveButton("Retry",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setNegativeButton("Exit search",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// nothing to do here
										}
									})
							.setMessage(R.string.search_msg_server_error)
							.show();
				} else {
					readerLibApplication
							.showInternetDialog((Activity) context);
				}
			}
		};
		// Thumbnail size: 72 units scaled by the horizontal density
		float ratio = (72.0f * (context.getResources().getDisplayMetrics().xdpi / 160.0f));
		int thumbSize = Math.round(ratio);

		loader = new ImageThreadLoader(thumbSize);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Resets the paging state so that onScroll counts the first growth of the list as page 1
		// of the new query.
		loading = true;
		previousTotal = 0;
		count = 0;
		searchResults.clear();
		currentPage = 0;
		// Clears any checked row left from the previous result list.
		lvFound.setItemChecked(-1, true);

		keyword = query;
		// An empty query still clears the old results, but sends no request.
		if (!TextUtils.isEmpty(keyword)) {
			if (readerLibApplication.isNetworkAvailable()) {
				readerLibApplication.searchText = keyword;
				this.addFooterView();
				lvFound.setVisibility(View.VISIBLE);
				if (tvFound != null)
					;

				searchView.clearFocus();
				closeBtn.setVisibility(View.INVISIBLE);
				hideKeyboard();
				requestSearch();
				readerLibApplication.analyticsManager
						.trackSearchKeyword(keyword);
			} else {
				readerLibApplication.showInternetDialog((Activity) context);
			}
		}
		return true;
	}

	public void addFooterView() {
		// Guards against adding the progress footer twice when queries are submitted in a row.
		if (lvFound.getFooterViewsCount() == 0)
			lvFound.addFooterView(progressBar);
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Returning false leaves text changes to the SearchView's default handling; searching
		// starts only on submit.
		return false;
	}

	private void parse(JSONObject json) {
		try {
			// getInt and getString throw JSONException on a missing key; the catch below then
			// keeps whatever results were added before the failing one.
			count = json.getInt("totalCount");
			if (count > 0) {
				JSONArray results = json.getJSONArray("results");
				if (results != null) {
					for (int i = 0; i < results.length(); i++) {
						JSONObject result = results.getJSONObject(i);
						SearchResult sr = new SearchResult();
						sr.teaser = result.getString("Teaser");
						sr.title = result.getString("Title");
						sr.content = result.getString("Content");
						sr.context = result.getString("Context");
						sr.parentId = result.getString("ParentId");
						sr.issueId = result.getString("IssueId");
						sr.articleId = result.getString("ArticleId");
						sr.printPageId = result.getString("PrintPageId");
						sr.coverImageId = result.getString("CoverImageId");
						String permissions = result.getString("Permissions");
						if (TextUtils.isEmpty(permissions)) {
							sr.permissions = new HashSet<String>();
						} else {
							// Splits on semicolons and trims the spaces around them; for example
							// "a ; b;c" gives {a, b, c}.
							String[] parts = permissions.split("\\s*;\\s*");
							sr.permissions = new HashSet<String>(
									Arrays.asList(parts));
						}
						sr.createdOn = result.getString("CreatedOn");
						sr.indexedOn = result.getString("IndexedOn");
						sr.endpointId = result.getString("EndpointId");
						sr.score = result.getString("Score");
						// Only the exact string "true" sets the flag.
						sr.hideIssue = result.getString("HideIssue").equals(
								"true");
						// The current list size is the row this result will occupy, so the loaded
						// image can find its row.
						loader.loadImage(sr.coverImageId, searchResults.size(),
								this);
						searchResults.add(sr);
					}
				}
			}

			if (tvFound != null) {
				if (count == 0) {
					tvFound.setText(Integer.toString(count) + " "
							+ context.getString(R.string.search_msg_found));
					tvFound.setVisibility(View.VISIBLE);
				} else
					tvFound.setVisibility(View.GONE);
			}

			// When every hit is loaded (for example 12 hits after pages of 5, 5 and 2), the footer
			// is removed so no more pages are requested.
			if (searchResults.size() == count) {
				lvFound.removeFooterView(progressBar);
			}
			readerLibApplication.searchResults = searchResults;

			if (count == 0) {
				lvFound.removeFooterView(progressBar);
			}

			// Restores the earlier scroll position once enough results are loaded to cover the
			// saved clicked position.
			if (readerLibApplication.clickHolderSearch != null
					&& searchResults.size() > readerLibApplication.clickHolderSearch
							.getPosition()) {
				lvFound.setSelectionFromTop(
						readerLibApplication.clickHolderSearch
								.getFirstVisiblePosition(),
						readerLibApplication.clickHolderSearch.getTopPadding());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (tvFound != null) {
				if (count == 0) {
					tvFound.setText(Integer.toString(count) + " "
							+ context.getString(R.string.search_msg_found));
					tvFound.setVisibility(View.VISIBLE);
				} else
					tvFound.setVisibility(View.GONE);
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchView, 0);
	}

	public void requestSearch() {
		// Asks for 5 results per page.
		RequestParams params = new RequestParams("count", 5);
		params.put("page", Integer.toString(currentPage + 1));
		params.put("query", keyword);
		params.put("device-id", ReaderLibApplicationBase.getDeviceID());
		HttpClient.get(VarsBase.getSearchURL(), params, handler);
	}

	// Callback for when an image finishes loading
	@Override
	public void imageLoaded(int row, String filename, Bitmap bitmap) {
		cache.put(filename, new SoftReference<Bitmap>(bitmap));
		if (lvFound != null) {
			// Turns the adapter row into a child index; for example row 7 with first visible row 5
			// is child 2. Rows that are off screen are skipped and drawn from the cache later.
			int visibleRow = row - lvFound.getFirstVisiblePosition();
			if (visibleRow >= 0 && row <= lvFound.getLastVisiblePosition()) {
				if (((SearchResultViewHolder) lvFound.getChildAt(visibleRow)
						.getTag()) == null) {
					return;
				}
				((SearchResultViewHolder) lvFound.getChildAt(visibleRow).getTag()).image
						.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks on the progress footer, or on any row past the loaded results, are ignored.
		if (position >= searchResults.size()) {
			return;
		}
		SearchResult searchResult = searchResults.get(position);
		if (TextUtils.isEmpty(searchResult.issueId)
				|| TextUtils.isEmpty(searchResult.articleId)) {
			return;
		}
		// Finds the issue by checking whether a feed URL contains the result's issue id; if no
		// feed matches, the click does nothing.
		for (IContent c : readerLibApplication.rootFeed
				.getAtomArrayWithPaidOnly()) {
			if (c.getUrl().contains(searchResult.issueId)) {
				View v = parent.getChildAt(0);
				// The first child's offset from the list padding lets a later parse call restore
				// the exact scroll position.
				int topPadding = (v == null) ? 0 : v.getTop()
						- parent.getPaddingTop();
				readerLibApplication.searchItemPosition = position;
				ClickHolder tmpHolder = ((ReaderActivityBase) this.context)
						.getClickHolderInstance(null, position, count, keyword,
								parent.getFirstVisiblePosition(), topPadding);
				tmpHolder.setCurrentSearchPage(currentPage);
				ContentFeed mainFeed = (ContentFeed) c;
				GroupItem searchGroup = Util
						.findIndexGroupForContent(c);
				ContentArticle selected = new ContentArticle(
						new DownloadedContentSetManager(readerLibApplication,
								null), VarsBase.getArticleURL()
								+ searchResult.articleId);

				// When the issue belongs to a group, a group click holder is set to open the
				// selected article in that feed.
				if (searchGroup != null) {
					int groupPositoin = Util.findPositionInGroupForContent(c);
					ClickHolder tmpGroupClickHolder = ((ReaderActivityBase) context)
							.getClickHolderInstance(null, groupPositoin, 0,
									searchGroup.getGroupId(), 0, 0);
					tmpGroupClickHolder.setOpenOperation(mainFeed, selected,
							4);
					readerLibApplication.clickHolder = tmpGroupClickHolder;
				}
				readerLibApplication.clickHolderSearch = tmpHolder;
				readerLibApplication.groupID = 0;

				if (VarsBase.useNavigationDrawer) {
					ViewGroup slider = (ViewGroup) ((ReaderActivityBase) context)
							.findViewById(R.id.slider_layout);
					if (slider != null) {
						((SliderLayout) slider).expandView();
					}
				}

				if (VarsBase.useNavigationDrawer
						&& ((ReaderActivityBase) context)
								.getNavigationDrawer()
								.isNotEnoughSpaceForGroups()) {
					((ReaderActivityBase) context).getNavigationDrawer()
							.groupItemPerformClick(searchGroup, 1);
				}
				// Users without access to the issue are sent to the account screen instead of the
				// content.
				if (!readerLibApplication.hasUserAccessToIssue(mainFeed)) {
					Intent intent = new Intent(context,
							readerLibApplication.getUserAccountClass());
					intent.putExtra("login_from_app", true);
					intent.putExtra("UserAccountBase_className", this.getClass());
					((ReaderActivityBase) context).startActivityForResult(
							intent, 0);
					return;
				} else {

					// HIDE SLIDE MENU
					if (VarsBase.useDynamicConfigFile
							&& readerLibApplication.dynamicConfigFile != null
							&& readerLibApplication.dynamicConfigFile.isValid()) {
						if (readerLibApplication.isTabletDevice()) {
							if (readerLibApplication.dynamicConfigFile
									.getHideMenuAfterIssueSelectionTablet())
								readerLibApplication.mDrawerLayout
										.closeDrawer(readerLibApplication.drawer);
						} else {
							if (readerLibApplication.dynamicConfigFile
									.getHideMenuAfterIssueSelectionPhone())
								readerLibApplication.mDrawerLayout
										.closeDrawer(readerLibApplication.drawer);
						}
					} else {
						readerLibApplication.mDrawerLayout
								.closeDrawer(readerLibApplication.drawer);
					}
					((ReaderActivityBase) context).getNavigationDrawer()
							.runOpenContent();
				}
				return;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The first onScroll that shows a larger list ends the pending request and counts it as a
		// page.
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
		}

		// Loads the next page when the last visible row is within 3 rows of the end and more hits
		// remain on the server.
		if (!loading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + 3)
				&& searchResults.size() < count) {
			Log.d(TAG, "search request");
			requestSearch();
			loading = true;
		}
	}

	@Override
	public boolean onClose() {
		// Clearing the shared application state stops a new drawer instance from restoring this
		// search.
		clearText();
		searchView.onActionViewCollapsed();
		return true;
	}

	public void clearText() {
		if (tvFound != null)
			tvFound.setVisibility(View.GONE);
		if (lvFound != null) {
			lvFound.setVisibility(View.INVISIBLE);
			lvFound.setItemChecked(-1, true);
			lvFound.removeFooterView(progressBar);
		}

		// Clears both local and application state, so the next submit starts from an empty list.
		readerLibApplication.searchText = "";
		readerLibApplication.clickHolderSearch = null;
		readerLibApplication.searchResults = null;
		searchResults.clear();
		searchView.setSelected(false);
		count = 0;
	}

	public class SearchResultsAdapter extends BaseAdapter {

		private int mLastPosition;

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
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			SearchResultViewHolder vh;

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.drawer_item_search,
						null);
				vh = new SearchResultViewHolder(convertView);
			} else {
				vh = (SearchResultViewHolder) convertView.getTag();
			}

			try {
				SearchResult sr = getItem(i);

				if (!TextUtils.isEmpty(sr.teaser)) {
					vh.title.setText(sr.teaser);
					// The teaser is shown as the title, with the keyword marked in it.
					Util.searchFor(context, keyword, vh.title, false);
				} else {
					vh.title.setText("");
				}
				if (!TextUtils.isEmpty(sr.context)) {
					vh.text.setText(sr.context);
					vh.text.setKeyword(keyword);
				} else {
					vh.text.setText("");
				}

				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(sr.coverImageId)) {
					// A cache entry whose bitmap was reclaimed triggers a reload, the same as a
					// missing entry; the placeholder is shown until imageLoaded fills the row.
					SoftReference<Bitmap> ref = cache.get(sr.coverImageId);
					if (ref != null) {
						bitmap = ref.get();
						if (bitmap == null) {
							loader.loadImage(sr.coverImageId, i,
									SearchDrawerBase.this);
						}
					} else {
						loader.loadImage(sr.coverImageId, i,
								SearchDrawerBase.this);
					}
				}

				if (bitmap == null) {
					vh.image.setImageResource(R.drawable.ic_action_picture);
					vh.image.setBackgroundColor(context.getResources()
							.getColor(android.R.color.darker_gray));
				} else {
					vh.image.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error: " + e.getMessage());
			}
			return convertView;
		}
	}

	private class SearchResultViewHolder {

		TextView title;
		EllipsizingTextView text;
		ImageView image;

		/**
		 * Finds the row's views once and stores the holder as the tag, so getView and imageLoaded
		 * can reach the views without searching again.
		 */
		private SearchResultViewHolder(View v) {
			title = (TextView) v.findViewById(R.id.item_title);

			text = (EllipsizingTextView) v.findViewById(R.id.item_text);
			text.setMaxLines(3);
			image = (ImageView) v.findViewById(R.id.item_image);
			// Text ellipsizing is only set on API level 11 and above; on older versions only the
			// three-line limit applies.
			if (Build.VERSION.SDK_INT >= 11)
				text.setEllipsize(TextUtils.TruncateAt.END);
			v.setTag(this);
		}
	}

	public void setSearchProgressBar(ProgressBar searchProgressBar) {
		this.searchProgressBar = searchProgressBar;
	}

	public void setSliderLayout(SliderLayout sliderLayout) {
		this.sliderLayout = sliderLayout;
	}
}
