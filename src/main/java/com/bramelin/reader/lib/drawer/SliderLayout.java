/*
 * Lays out a vertical accordion of drawer groups whose child views alternate header and list
 * container, with an optional last filler child that takes whatever height is left. initGroups
 * must run after inflation to pair the children into Group records, hide them and attach a tap
 * listener to each header; updateMaxHeight then reveals a group and sets the height its container
 * wants. onMeasure stacks the headers first and splits the remaining height among containers
 * (priority groups first on a dirty pass), while onLayout places everything top to bottom and
 * paints each header as selected or unselected. A header tap opens issues through Util and then
 * expands the group from the click holder with expand, which takes space from groups below, then
 * above, and animates the change with ExpandAnimator. Selection state, click position and
 * configuration are shared through the ReaderLibApplicationBase singleton.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.VarsBase;

public class SliderLayout extends ViewGroup {

    /**
     * Pairs one header child with the list container that follows it; heights are in pixels and
     * include the container's padding and vertical margins, as written by updateMaxHeight.
     */
    public class Group {

        public View container;
        /**
         * Full height the container asks for, set by updateMaxHeight; 0 means the group is
         * collapsed.
         */
        int containerMaxHeight;
        /**
         * Height currently allotted to the container; a dirty onMeasure fills it from
         * containerMaxHeight, expand and ExpandAnimator change it, and onLayout treats 0 as
         * collapsed when colouring the header.
         */
        int containerHeight;
        SliderLayout.LayoutParams containerParams;
		/**
		 * True when the container was VISIBLE as inflated; on a dirty measure these containers
		 * receive height before all others.
		 */
		boolean priority;

        public View header;
        SliderLayout.LayoutParams headerParams;
        public ImageView free;
		/**
		 * Set in initGroups from the group item when free-issue badges are enabled; onLayout shows
		 * the free ImageView only when it is true.
		 */
		Boolean isFreeBagesShown = false;
        /**
         * Per-group CMS colours, read only when takeGroupColorFromCMS is set; each falls back to
         * the Util default when the item supplies 0.
         */
        int color;
        int selectedBgColor;
        int selectedFontColor;
        int unSelectedFontColor;
    }

	private Group[] groups;
	/**
	 * When true, setBackgroundGroupColor and setTextGroupColor use the per-group CMS colours and
	 * ignore the shared colours passed to them.
	 */
	boolean takeGroupColorFromCMS = false;
	
	/**
	 * Badge images from the dynamic config, null when the key is absent; collapsed groups then
	 * fall back to R.drawable.free.
	 */
	DynamicImage freeIssueBadgeSelected = null;
	DynamicImage freeIssueBadgeUnselected = null;

    /**
     * Trailing child present only when the child count is odd; it is measured to the height left
     * after all groups and laid out below them.
     */
    private View filler;
    private LayoutParams fillerParams;

    /**
     * Scaled distance a finger may move before a header touch stops counting as a tap.
     */
    private int mTouchSlop;
    /**
     * Scratch slot through which HeaderTouchListener passes its pointer id to onPointerUp and
     * reads the result back.
     */
    private int mActivePointerId;
    Context context;
    ReaderActivityBase readerActivityBase;
	ReaderLibApplicationBase readerLibApplication;

    /**
     * Last measure specs (packed MeasureSpec values, not pixel sizes), compared in onMeasure to
     * notice a size change.
     */
    private int previousHeight = 0;
    private int previousWidth = 0;

    // ---- colors ----
    int textGroupColorSelected;
    int textGroupColorUnselected ;
    int backgroundGroupColorSelected ;
    int backgroundGroupColorUnselected;

    /**
     * When set, the next onMeasure recomputes every containerHeight from containerMaxHeight; when
     * clear it reuses the current heights, which is what lets ExpandAnimator's per-tick values
     * take effect.
     */
    private boolean dirty;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();

        this.context = context;

		// Application singleton holding the click holder, adapters, items and dynamic config used
		// throughout this class.
		readerLibApplication = ReaderLibApplicationBase.getInstance();

        // ---- colors ---- //
        textGroupColorSelected = Util.getTextGroupColor(true);
        // Shared header colours, used whenever per-group CMS colours are off.
        textGroupColorUnselected = Util.getTextGroupColor(false);
        backgroundGroupColorSelected = Util.getBackgroundGroupColor(true);
        backgroundGroupColorUnselected = Util.getBackgroundGroupColor(false);
		takeGroupColorFromCMS = Util.isGroupColorFromCMS();

		// Badge images are read only when the dynamic config is enabled and valid, and only for
		// keys it contains; otherwise both stay null.
		if (VarsBase.useDynamicConfigFile) {
            if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
				if (readerLibApplication.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeSelected")) {
					freeIssueBadgeSelected = readerLibApplication.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeSelected");
				}
				if (readerLibApplication.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeUnselected")) {
					freeIssueBadgeUnselected = readerLibApplication.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeUnselected");
				}
			}
		}
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderLayout(Context context) {
        this(context, null);
    }

    /**
     * Must be called once after the children exist and before the first measure, since onMeasure,
     * onLayout and the touch listeners index groups. Child 2i becomes header i and child 2i+1 its
     * container, which is cast to ListViewDrawer, so every container must be one.
     */
    public void initGroups(ReaderActivityBase readerActivityBase) {
        this.readerActivityBase = readerActivityBase;

        int count = getChildCount();
        // An odd count means a last child outside any pair; it becomes the filler.
        if (count % 2 != 0) {
            filler = getChildAt(count - 1);
            fillerParams = (SliderLayout.LayoutParams) filler.getLayoutParams();
        }

        // Integer division drops the filler, so 5 children give 2 groups with child 4 as filler.
        groups = new Group[count / 2];

        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Group();

            groups[i].header = getChildAt(i * 2);
            // Headers and containers start hidden; updateMaxHeight makes a group visible once it
            // gets content.
            groups[i].header.setVisibility(View.GONE);
            groups[i].free = (ImageView) groups[i].header.findViewById(R.id.drawer_group_free);
            groups[i].headerParams = (LayoutParams) groups[i].header.getLayoutParams();
            // Each listener keeps its group index, which it later uses to index groups on a tap.
            groups[i].header.setOnTouchListener(new HeaderTouchListener(readerActivityBase,i));
            groups[i].container = getChildAt(i * 2 + 1);
            // Read before the container is hidden, so the inflated visibility survives as the
            // group's priority.
            groups[i].priority = groups[i].container.getVisibility() == View.VISIBLE;
            groups[i].container.setVisibility(View.GONE);
            groups[i].containerParams = (LayoutParams) groups[i].container.getLayoutParams();
            GroupItem item = ((ListViewDrawer)groups[i].container).getGroupItem();
			// The badge flag comes from the item only when badges are enabled globally; otherwise
			// it stays false.
			if (Util.isFreeIssueBadgesShown() && item != null) {
				groups[i].isFreeBagesShown = item.getShowFreeBadge();
			}
			
            // ---- groups colors CMS ---- //
            if(takeGroupColorFromCMS) {
				
				if(groups[i].container instanceof ListViewDrawer) {
					if(item != null) {	
						groups[i].color = item.getColor();
						// A CMS value of 0 counts as unset, so the group takes the Util default
						// instead; the same rule applies to the three colours below.
						if( groups[i].color == 0 ) {
							groups[i].color = Util.getBackgroundItemColor(false);
						}
						
						groups[i].selectedBgColor = item.getSelectedBgColor();
						if( groups[i].selectedBgColor == 0 ) {
							groups[i].selectedBgColor = Util.getBackgroundGroupColor(true);
						}

						groups[i].selectedFontColor = item.getSelectedFontColor();
						if( groups[i].selectedFontColor == 0 ) {
							groups[i].selectedFontColor = Util.getTextGroupColor(true);
						}

						groups[i].unSelectedFontColor = item.getUnSelectedFontColor();
						if( groups[i].unSelectedFontColor == 0 ) {
							groups[i].unSelectedFontColor = Util.getTextGroupColor(false);						
						}
					}
				}
			}
        }
    }

    private boolean checkPosition(int position){
		boolean correct = false;
        if (position > 1) {
			int itemCount = 0;
            if(groups[position].container instanceof ListViewDrawer) {
                itemCount = ((ListView) groups[position - 1].container).getAdapter().getCount();
            }
			correct = position != 2 || itemCount > 1;
		}
		return correct;
	}

    /**
     * Returns false, meaning a tapped group should collapse instead of expand, only when the
     * dynamic config is enabled and valid, the click holder reports an expanded state and the
     * close-on-second-tap flag for the current device type (tablet or phone) is set; every other
     * path returns true.
     */
    private boolean shouldExpendOneGroup() {
        if (VarsBase.useDynamicConfigFile) {
            if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.isExpanded()) {
                    if( readerLibApplication.isTabletDevice() ) {
                        if( readerLibApplication.dynamicConfigFile.getCloseGroupOnSecondTapTablet() ) {
                            return false;
                        }
                    } else {
                        if( readerLibApplication.dynamicConfigFile.getCloseGroupOnSecondTapPhone() ) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Expands the group at the given index with its heights as they stand; the index must lie
     * within groups.
     */
    public void expandView(int newGroupId) {
        expand(newGroupId);
    }

    /**
     * Opens the group named by the click holder's group id: it restores the list selection, sizes
     * only that group's container to its rows, collapses the others and then runs expand. Nothing
     * happens without a click holder or groups.
     */
    public void expandView() {
        if (readerLibApplication.clickHolder != null) {
            if (groups != null) {
                if (groups.length != 0) {
                    // getGroupID falls back to 0, so an unknown id opens the first group.
                    int position = getGroupID(readerLibApplication.clickHolder.getGroupId());
                    selectCurrentPositionInDrawer(position);

                    // Colours the header view itself; onLayout separately recolours its inner
                    // drawer_header_for_event view.
                    groups[position].header.setBackgroundColor(getResources().getColor(android.R.color.white));
                    for (int i = 0; i < groups.length; ++i) {
						String header = (String)groups[i].header.getTag();
                        boolean isTags = Util.IsTagsGroup(readerLibApplication, header);
                        // Reads the item of the group at position on every iteration, so whether
                        // any container gets rows depends on that one item being expandable.
                        GroupItem group = ((ListViewDrawer)groups[position].container).getGroupItem();
                        if ((i == position) && group.isExpendable()) {
                            // Row count times the row dimension, e.g. 4 rows at 48 px give 192 px
                            // before updateMaxHeight adds padding and margins.
                            float height = ((ListView)groups[position].container).getAdapter().getCount()
                                    * readerActivityBase.getResources().getDimension(R.dimen.drawer_list_item_height);
                            // An empty tags group that can be managed still gets one row of height
                            // so it remains visible.
                            if (isTags && (height == 0) && group.isManageable()) {
                                height = readerActivityBase.getResources().getDimension(R.dimen.drawer_list_item_height);
                            }

                            // updateMaxHeight sets both the maximum and the current height and
                            // marks the layout dirty, so the next measure pass redistributes space
                            // from these values.
                            updateMaxHeight(groups[i].container, (int)height);
                        } else {
                            updateMaxHeight(groups[i].container, 0);
                        }
                    }
                    expand(position);
                }
            }
        }
    }

    /**
     * Expands the group whose header tag matches identifier ignoring case, or group 0 when none
     * does.
     */
    public void expandView(String identifier) {
        int position = getGroupID(identifier);
        expand(position);
    }

    /**
     * Syncs the drawer selection with the click holder, which must be non-null, then gives every
     * container 0 height; updateMaxHeight also makes every header and container visible, so all
     * groups show as collapsed headers.
     */
    private void closeAllViews() {
        selectCurrentPositionInDrawer();
        for (int i = 0; i < groups.length; ++i) {
            updateMaxHeight(groups[i].container, 0);
        }
    }

    private void selectCurrentPositionInDrawer() {
        int position = getGroupID(readerLibApplication.clickHolder.getGroupId());
        selectCurrentPositionInDrawer(position);
    }

    /**
     * Marks the click holder's item position as selected in the shared adapter and in the group's
     * own list, then on Lollipop and later restores the saved scroll offset.
     */
    private void selectCurrentPositionInDrawer(int position) {
        if (readerLibApplication.slideLayoutAdapter != null) {
            readerLibApplication.slideLayoutAdapter.setCurrentSelected(readerLibApplication.clickHolder.getPosition());
            if(groups[position].container instanceof ListViewDrawer) {
                if(((ListViewDrawer) groups[position].container).getAdapter() instanceof SlideLayoutAdapter) {
                    ((SlideLayoutAdapter)((ListViewDrawer)groups[position].container).getAdapter()).setCurrentSelected(readerLibApplication.clickHolder.getPosition());
                    ((ListViewDrawer)groups[position].container).setItemChecked(readerLibApplication.clickHolder.getPosition(), true);
                } else if(((ListViewDrawer) groups[position].container).getAdapter() instanceof HeaderViewListAdapter) {
                    // ListView wraps its adapter in a HeaderViewListAdapter when header or footer
                    // views are added, so the SlideLayoutAdapter is unwrapped here; the wrapped
                    // adapter must be one.
                    SlideLayoutAdapter slideLayoutAdapter = (SlideLayoutAdapter)((HeaderViewListAdapter) ((ListViewDrawer)groups[position].container).getAdapter()).getWrappedAdapter();
                    slideLayoutAdapter.setCurrentSelected(readerLibApplication.clickHolder.getPosition());
                }
            }
        }
        ((ListView)groups[position].container).setItemChecked(readerLibApplication.clickHolder.getPosition(), true);
        // Restores the first visible row and its pixel offset stored in the click holder, so the
        // list reopens at its earlier scroll position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ListView)groups[position].container).setSelectionFromTop
                    (readerLibApplication.clickHolder.getFirstVisiblePosition(), readerLibApplication.clickHolder.getTopPadding());
        }
    }

    /**
     * Linear search comparing header tags ignoring case; every header tag must be a non-null
     * String. Returns 0 both for a match at index 0 and for no match at all.
     */
    private int getGroupID(String identifier) {
        if (groups!=null){
            if (groups.length > 0){
                for (int i = 0; i < groups.length; i++){
                    Group group = groups[i];
                    String gr = (String)group.header.getTag();
                    if (gr.equalsIgnoreCase(identifier))
                        return i;
                }
            }
        }
        return 0;
    }

    /**
     * Grows a group toward its maximum height by taking space first from groups below it, then
     * from groups above, and animates from the old heights to the new; a non-expendable group
     * collapses all groups instead.
     */
    private void expand(int groupId) {
        if (groups!=null){
            if (groups.length > 0){
                if(groups[groupId].container instanceof ListViewDrawer) {
                    ((ListView) groups[groupId].container).getAdapter().getCount();
                }

                String currentGroupName = (String)groups[groupId].header.getTag();
                Util.IsTagsGroup(readerLibApplication, currentGroupName);

                // The container must be a ListViewDrawer with a non-null group item here.
                GroupItem group = ((ListViewDrawer)groups[groupId].container).getGroupItem();
                if (group.isExpendable()){
                    // Animator
                    int delta = groups[groupId].containerMaxHeight - groups[groupId].containerHeight;
                    if (delta != 0) {
                        // Created before any height changes so that its constructor snapshots the
                        // starting heights.
                        ExpandAnimator anim = new ExpandAnimator();
                        // Space the groups below can give: the current heights of those with
                        // visible headers.
                        int limit = getShrinkLimitBelow(groupId + 1);
                        if (limit >= delta) {
                            groups[groupId].containerHeight = groups[groupId].containerMaxHeight;
                            shrinkBelow(groupId + 1, delta);
                        } else {
                            shrinkBelow(groupId + 1, limit);
                            delta -= limit;
                            int limitAbove = getShrinkLimitAbove(groupId);
                            if (limitAbove >= delta) {
                                groups[groupId].containerHeight = groups[groupId].containerMaxHeight;
                                shrinkAbove(groupId, delta);
                            } else {
                                // Even above cannot cover it, so the group grows only by what was
                                // freed; e.g. delta 200 with 50 below and 30 above gives +80.
                                groups[groupId].containerHeight += limitAbove + limit;
                                shrinkAbove(groupId, limitAbove);
                            }
                        }
                        // Each tick recomputes the changed heights from the snapshot, so the
                        // targets written above are reached only as the animation ends.
                        anim.start();
                    }
                } else {
                    closeAllViews();
                }
            }
        }
    }

    private void resizeViews(int groupId, int delta) {
        if (delta == 0) return;
        if (delta > 0) {
            int limit1 = getStretchLimitAbove(groupId);
            int limit2 = getShrinkLimitBelow(groupId);
            if (limit1 < delta) delta = limit1;
            if (limit2 < delta) delta = limit2;
            if (delta == 0) return;
            stretchAbove(groupId, delta);
            shrinkBelow(groupId, delta);
        } else {
            delta = -delta;
            int limit1 = getShrinkLimitAbove(groupId);
            int limit2 = getStretchLimitBelow(groupId);
            if (limit1 < delta) delta = limit1;
            if (limit2 < delta) delta = limit2;
            if (delta == 0) return;
            shrinkAbove(groupId, delta);
            stretchBelow(groupId, delta);
        }
        requestLayout();
    }

    /**
     * Total current height of groups before groupId whose headers are shown, i.e. how much expand
     * may take from above.
     */
    private int getShrinkLimitAbove(int groupId) {
        int result = 0;
        for (int i = 0; i < groupId; ++i) {
            if (groups[i].header.getVisibility() != View.GONE)
                result += groups[i].containerHeight;
        }
        return result;
    }

    /**
     * Same total for groupId and every group after it; expand passes groupId + 1 to leave the
     * growing group out.
     */
    private int getShrinkLimitBelow(int groupId) {
        int result = 0;
        for (int i = groupId; i < groups.length; ++i) {
            if (groups[i].header.getVisibility() != View.GONE)
                result += groups[i].containerHeight;
        }
        return result;
    }

    private int getStretchLimitAbove(int groupId) {
        int result = 0;
        for (int i = 0; i < groupId; ++i) {
            if (groups[i].header.getVisibility() != View.GONE)
                result += groups[i].containerMaxHeight - groups[i].containerHeight;
        }
        return result;
    }

    private int getStretchLimitBelow(int groupId) {
        int result = 0;
        for (int i = groupId; i < groups.length; ++i) {
            if (groups[i].header.getVisibility() != View.GONE)
                result += groups[i].containerMaxHeight - groups[i].containerHeight;
        }
        return result;
    }

    /**
     * Takes delta from the nearest group above first, emptying each fully before moving further
     * up, and stops once delta is used. Example: heights [50, 80] above group 2 and delta 100
     * leave [30, 0].
     */
    private void shrinkAbove(int groupId, int delta) {
        for (int i = groupId - 1; i >= 0; --i) {
            Group group = groups[i];
            if (group.containerHeight >= delta) {
                group.containerHeight -= delta;
                break;
            } else {
                delta -= group.containerHeight;
                group.containerHeight = 0;
            }
        }
    }

    /**
     * Same as shrinkAbove but walks downward starting at groupId itself, so expand passes groupId
     * + 1 to spare the growing group.
     */
    private void shrinkBelow(int groupId, int delta) {
        for (int i = groupId; i < groups.length; ++i) {
            Group group = groups[i];
            if (group.containerHeight >= delta) {
                group.containerHeight -= delta;
                break;
            } else {
                delta -= group.containerHeight;
                group.containerHeight = 0;
            }
        }
    }

    private void stretchAbove(int groupId, int delta) {
        for (int i = groupId - 1; i >= 0; --i) {
            Group group = groups[i];
            if (group.container.getVisibility() != View.GONE) {
                if (group.containerMaxHeight - group.containerHeight >= delta) {
                    group.containerHeight += delta;
                    break;
                } else {
                    delta -= group.containerMaxHeight - group.containerHeight;
                    group.containerHeight = group.containerMaxHeight;
                }
            }
        }
    }

    private void stretchBelow(int groupId, int delta) {
        for (int i = groupId; i < groups.length; ++i) {
            Group group = groups[i];
            if (group.container.getVisibility() != View.GONE) {
                if (group.containerMaxHeight - group.containerHeight >= delta) {
                    group.containerHeight += delta;
                    break;
                } else {
                    delta -= group.containerMaxHeight - group.containerHeight;
                    group.containerHeight = group.containerMaxHeight;
                }
            }
        }
    }

    /**
     * Takes the full size offered, measures visible headers first, then splits the leftover height
     * among visible containers and gives the rest to the filler. Any exception is logged and
     * swallowed, leaving children not yet reached with their earlier measurements.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            // A spec that differs from the stored one leaves dirty set, so a size change makes
            // container heights be redistributed below.
            if (!dirty && previousWidth != widthMeasureSpec || previousHeight != heightMeasureSpec) {
                dirty = true;
                previousWidth = widthMeasureSpec;
                previousHeight = heightMeasureSpec;
            }
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Here left tracks the vertical space still free and right the usable width.
            int left = height - getPaddingTop() - getPaddingBottom();
            int right = width - getPaddingLeft() - getPaddingRight();

            setMeasuredDimension(width, height);

            for (Group group : groups) {
                if (group.header.getVisibility() != View.GONE) {
                    left -= group.headerParams.topMargin + group.headerParams.bottomMargin;
                    // Out of height: return at once, so later headers, all containers and the
                    // filler keep their previous measurements.
                    if (left <= 0) return;
                    int h;
                    // A fixed header height is used exactly when it fits; wrap_content,
                    // match_parent or a height that does not fit is measured AT_MOST the space
                    // left.
                    if (group.headerParams.height > 0 && group.headerParams.height <= left) h = MeasureSpec.makeMeasureSpec(group.headerParams.height, MeasureSpec.EXACTLY);
                    else h = MeasureSpec.makeMeasureSpec(left, MeasureSpec.AT_MOST);
                    int w = MeasureSpec.makeMeasureSpec(right - group.headerParams.leftMargin - group.headerParams.rightMargin, MeasureSpec.EXACTLY);
                    group.header.measure(w, h);
                    left -= group.header.getMeasuredHeight();
                }
            }

            // Dirty pass: each container gets the smaller of containerMaxHeight and the space
            // left. Example: with 500 px left, a priority group wanting 300 gets 300, then a group
            // wanting 400 gets the remaining 200 and is measured at 200 minus its vertical
            // margins.
            if (dirty) {
                dirty = false;

                for (Group group : groups) {
                    if (group.priority && group.container.getVisibility() != View.GONE) {
                        int h = group.containerMaxHeight;
                        if (h > left) {
                            group.containerHeight = left;
                            // The measured height excludes margins and is clamped at 0 when the
                            // margins alone exceed the space.
                            h = left - group.containerParams.topMargin - group.containerParams.bottomMargin;
                            if (h < 0) h = 0;
                        } else {
                            group.containerHeight = h;
                            h = group.containerMaxHeight - group.containerParams.topMargin - group.containerParams.bottomMargin;
                        }
                        int hi = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                        int w = MeasureSpec.makeMeasureSpec(right - group.containerParams.leftMargin - group.containerParams.rightMargin, MeasureSpec.EXACTLY);
                        group.container.measure(w, hi);
                        left -= group.containerHeight;
                    }
                }
                // Second sweep for non-priority groups, sharing whatever the priority groups left.
                for (Group group : groups) {
                    if (!group.priority && group.container.getVisibility() != View.GONE) {
                        int h = group.containerMaxHeight;
                        if (h > left) {
                            group.containerHeight = left;
                            h = left - group.containerParams.topMargin - group.containerParams.bottomMargin;
                            if (h < 0) h = 0;
                        } else {
                            group.containerHeight = h;
                            h = group.containerMaxHeight - group.containerParams.topMargin - group.containerParams.bottomMargin;
                        }
                        int hi = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                        int w = MeasureSpec.makeMeasureSpec(right - group.containerParams.leftMargin - group.containerParams.rightMargin, MeasureSpec.EXACTLY);
                        group.container.measure(w, hi);
                        left -= group.containerHeight;
                    }
                }
            } else {
                // Clean pass: containerHeight stays as expand or the animator set it, so each
                // animation tick only re-measures.
                for (Group group : groups) {
                    if (group.container.getVisibility() != View.GONE) {
                        int h = group.containerHeight - group.containerParams.topMargin - group.containerParams.bottomMargin;
                        if (h < 0) h = 0;
                        int hi = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                        int w = MeasureSpec.makeMeasureSpec(right - group.containerParams.leftMargin - group.containerParams.rightMargin, MeasureSpec.EXACTLY);
                        group.container.measure(w, hi);
                        left -= group.containerHeight;
                    }
                }
            }

            // The filler takes all remaining height after its own margins, clamped at 0.
            if (filler != null) {
                left -= fillerParams.topMargin + fillerParams.bottomMargin;
                if (left < 0) left = 0;
                int w = MeasureSpec.makeMeasureSpec(right - fillerParams.leftMargin - fillerParams.rightMargin, MeasureSpec.EXACTLY);
                int h = MeasureSpec.makeMeasureSpec(left, MeasureSpec.EXACTLY);
                filler.measure(w, h);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error: "+ex.getMessage());
        }
    }

    /**
     * Stacks each visible group's header, then its container, from the top padding down, colouring
     * headers along the way, then places the filler under the last group; header colours and
     * badges are refreshed on every layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
		
        if(groups != null) {
            for (Group group : groups) {
                if (group.header.getVisibility() != View.GONE) {

                    // Until the flag is set, header heights are added to the shared heightHeader
                    // total; the flag is set after the first pass that leaves that total non-zero.
                    if(!ReaderLibApplicationBase.getInstance().hHeaderSum) {
                        ReaderLibApplicationBase.getInstance().heightHeader += group.header.getMeasuredHeight();
                   }

                    top += group.headerParams.topMargin;
                    int left = getPaddingLeft() + group.headerParams.leftMargin;
                    // Despite its name, bottom holds the header's measured height.
                    int bottom = group.header.getMeasuredHeight();

                    Util.setFontsForGroup((TextView) group.header.findViewById(R.id.title_header_sidebar));
                    ImageView navigationImage = (ImageView) group.header.findViewById(R.id.header_navigation_image);

                    // A collapsed group looks selected only when its tag equals the click holder's
                    // group id; an open group always looks selected.
                    if (group.containerHeight == 0) {

                        // collapsed group: selected look only for the group of the current click
                        String position =  (String)group.header.getTag();
						if (readerLibApplication.clickHolder!=null && readerLibApplication.clickHolder.getGroupId().equals(position)){
							setBackgroundGroupColor(group,backgroundGroupColorSelected,true);
							setTextGroupColor(group, textGroupColorSelected,true);
							Util.setIndicator(navigationImage, true);
							
							// The badge uses the dynamic selected image when there is one, else
							// the bundled free drawable; when badges are off for the group it
							// becomes INVISIBLE, which keeps its space in the header.
							if(group.free != null && group.isFreeBagesShown) {
								if(freeIssueBadgeSelected != null) {
									freeIssueBadgeSelected.loadImage(group.free);
								} else {
                                     group.free.setImageResource(R.drawable.free);
								}
 								group.free.setVisibility(View.VISIBLE);
							} else if(group.free != null) {
								group.free.setVisibility(View.INVISIBLE);
							}
						} else {
							setBackgroundGroupColor(group,backgroundGroupColorUnselected,false);
							setTextGroupColor(group, textGroupColorUnselected,false);
							Util.setIndicator(navigationImage, false);

							if(group.free != null && group.isFreeBagesShown) {
								if(freeIssueBadgeUnselected != null) {
									freeIssueBadgeUnselected.loadImage(group.free);
								} else {
                                     group.free.setImageResource(R.drawable.free);
								}
 								group.free.setVisibility(View.VISIBLE);

							} else if(group.free != null) {
								group.free.setVisibility(View.INVISIBLE);
							}
						}
                    } else {
                        setBackgroundGroupColor(group,backgroundGroupColorSelected,true);
                        setTextGroupColor(group, textGroupColorSelected,true);
                        Util.setIndicator(navigationImage, true);
							
						// For open groups only a dynamic image replaces the badge; otherwise the
						// ImageView keeps whatever image it already had.
						if(group.free != null && group.isFreeBagesShown) {
							if(freeIssueBadgeSelected != null) {
								freeIssueBadgeSelected.loadImage(group.free);
							}
							group.free.setVisibility(View.VISIBLE);
						} else if(group.free != null) {
							group.free.setVisibility(View.INVISIBLE);
						}
					}

                    group.header.layout(left, top, left + group.header.getMeasuredWidth(), top + bottom);
                    top += group.headerParams.bottomMargin + bottom;

                    left = getPaddingLeft() + group.containerParams.leftMargin;
                    // When the allotted height is smaller than the container's vertical margins,
                    // as can happen mid-animation, the container is laid out with zero height and
                    // top moves by exactly the allotment, so the groups below follow it.
                    if (group.containerHeight < group.containerParams.topMargin + group.containerParams.bottomMargin) {
                        top += group.containerHeight;
                        group.container.layout(left, top, left + group.container.getMeasuredWidth(), top);
                    } else {
                        // After a full measure pass the margins plus the measured height add up to
                        // containerHeight, so top advances by exactly the allotment.
                        top += group.containerParams.topMargin;
                        int h = group.container.getMeasuredHeight();
                        group.container.layout(left, top, left
                                + group.container.getMeasuredWidth(), top + h);
                        top += group.containerParams.bottomMargin + h;
                    }
                }
            }

            if (ReaderLibApplicationBase.getInstance().heightHeader!=0) ReaderLibApplicationBase.getInstance().hHeaderSum = true;
            // The filler sits under the last group after its own top margin, sized by onMeasure to
            // the leftover height.
            if (filler != null) {
                int left = getPaddingLeft() + fillerParams.leftMargin;
                top += fillerParams.topMargin;
                int w = filler.getMeasuredWidth();
                int h = filler.getMeasuredHeight();
                filler.layout(left, top, left + w, top + h);
            }

        }
    }

	/**
	 * Colours the header's drawer_header_for_event child: with CMS colours the group's selected
	 * background or its item colour is used and color is ignored; otherwise color is applied as
	 * given.
	 */
	private void setBackgroundGroupColor(Group group, int color,boolean isSelected){
		if(takeGroupColorFromCMS) {
			if(isSelected) {
				((group.header.findViewById(R.id.drawer_header_for_event))).setBackgroundColor( group.selectedBgColor );
			} else {
				((group.header.findViewById(R.id.drawer_header_for_event))).setBackgroundColor( group.color );
			}
		} else {
			((group.header.findViewById(R.id.drawer_header_for_event))).setBackgroundColor(color);
		}
	}

	/**
	 * Same choice as setBackgroundGroupColor, applied to the header title's text colour.
	 */
	private void setTextGroupColor(Group group, int color,boolean isSelected){
		if(takeGroupColorFromCMS) {
			if (isSelected){
				((TextView) group.header.findViewById(R.id.title_header_sidebar)).setTextColor(group.selectedFontColor);
			} else {
				((TextView) group.header.findViewById(R.id.title_header_sidebar)).setTextColor(group.unSelectedFontColor);
			}
		} else {
			((TextView) group.header.findViewById(R.id.title_header_sidebar)).setTextColor(color);
		}
	}

    private void setIndicatorDefault(Group group){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ViewGroup)group.header).findViewById(R.id.header_navigation_image).setBackground(getResources().getDrawable(R.drawable.ic_action_next_item, null));
            } else {
            ((ViewGroup)group.header).findViewById(R.id.header_navigation_image).setBackground(getResources().getDrawable(R.drawable.ic_action_next_item));
            }
    }

    /**
     * Sets the height of the group owning container to its content height plus padding and
     * vertical margins, resetting the current height to the same value, and makes the group's
     * header and container visible. Example: 192 px content, 8 px padding top and bottom and
     * margins of 4 and 4 give 216. Negative heights count as 0; an unknown container is ignored,
     * but dirty is still set.
     */
    public void updateMaxHeight(View container, int height) {
        dirty = true;
        if (height < 0) height = 0;

        if (groups!=null){
            if (groups.length > 0){
                for (Group group : groups) {
                    if (group.container == container) {
                        group.containerMaxHeight = group.containerHeight = group.container.getPaddingTop() + height + group.container.getPaddingBottom()
                                + group.containerParams.topMargin + group.containerParams.bottomMargin;
                        group.header.setVisibility(View.VISIBLE);
                        group.container.setVisibility(View.VISIBLE);
                        requestLayout();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hides every header and container, which measure, layout and the shrink limits then skip;
     * initGroups must have run first.
     */
    public void clear() {
        for (Group group : groups) {
            group.header.setVisibility(View.GONE);
			group.container.setVisibility(View.GONE);
        }
        requestLayout();
    }

    /**
     * When the lifted pointer was the tracked one, tracking moves to index 1 if index 0 lifted,
     * else to index 0; the new id is stored in the outer mActivePointerId.
     */
    private void onPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == mActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Only this class's params are accepted, which the casts to SliderLayout.LayoutParams in
     * initGroups rely on; children inflated from XML get them from
     * generateLayoutParams(AttributeSet).
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof SliderLayout.LayoutParams;
    }

    /**
     * Used for children added without params: full width, height wrapping content and zero
     * margins.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public SliderLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new SliderLayout.LayoutParams(getContext(), attrs);
    }

    /**
     * Margin-aware params; measure and layout read all four margins of headers, containers and the
     * filler.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    static final String TAG = SliderLayout.class.getSimpleName();



    /**
     * Turns a header touch into a tap: DOWN starts a tap, movement beyond the touch slop cancels
     * it, and an UP still inside the tap region opens issues for the group and then expands or
     * collapses the drawer groups.
     */
    private class HeaderTouchListener implements View.OnTouchListener {
        protected static final int INVALID_POINTER = -1;

        private int mActivePointerId;
        private float mLastMotionX, mLastMotionY;
        private boolean mIsDragging = false, mAlwaysInTapRegion;
        private float start;
        private int previous;

        private int position;
        private ReaderActivityBase readerActivityBase;

        private HeaderTouchListener(ReaderActivityBase readerActivityBase, int position ) {
            this.position = position;
            this.readerActivityBase = readerActivityBase;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Masking strips the pointer index so that multi-touch actions compare equal to their
            // base constants.
            final int cmd = ev.getAction() & MotionEvent.ACTION_MASK;

            // UP and CANCEL both end the gesture and reset its state, but only UP can run the tap
            // action.
            if (cmd == MotionEvent.ACTION_UP || cmd == MotionEvent.ACTION_CANCEL) {
                if (mAlwaysInTapRegion) {
                    if (cmd == MotionEvent.ACTION_UP) {
                        if (groups != null) {

                            boolean openAllIssues = false;
                            String position =  (String)groups[this.position].header.getTag();

                            // Defaults to 2 when the container is not a list, so such a group
                            // takes the all-issues path.
                            int maxSize = 2;
                            if(groups[this.position].container instanceof ListViewDrawer) {
                                maxSize = ((ListView) groups[this.position].container).getAdapter().getCount();
                            }

                            // Equivalent to: more than one item, or Util allows expanding a
                            // one-item group. Example: one issue with that option off gives false,
                            // so the single-issue path below runs.
                            if((maxSize <= 1 && !Util.allowExpendViewWithOneIssue()) == false) {
                                openAllIssues = true;
                            }

                            if(openAllIssues) {
                                // Every item whose group id matches the header tag, ignoring case,
                                // is opened, and the tapped index is stored in the application as
                                // groupID.
                                for (GroupItem gr : readerLibApplication.items) {
                                   if (gr.getGroupId().equalsIgnoreCase(position)){
                                       Util.openAllIssueOrMyTags(readerLibApplication,readerActivityBase, gr);
								   }
                                }
                                readerLibApplication.groupID = this.position;
                            } else {

                                for (GroupItem gr : readerLibApplication.items) {
                                    if (gr.getGroupId().equalsIgnoreCase(position)) {
                                        // A one-item group opens its first issue unless a valid
                                        // dynamic config asks for it to open as a list of all its
                                        // issues.
                                        if (VarsBase.useDynamicConfigFile) {
                                            if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                                                if (readerLibApplication.dynamicConfigFile.getOpenSingleIssueGroupAsIssue()) {
                                                    Util.openFirstIssueOrMyTags(readerLibApplication,readerActivityBase, gr);
                                                } else {
                                                    Util.openAllIssueOrMyTags(readerLibApplication, readerActivityBase, gr);
                                                }
                                            } else {
                                                Util.openFirstIssueOrMyTags(readerLibApplication,readerActivityBase, gr);
                                            }
                                        } else {
                                            Util.openFirstIssueOrMyTags(readerLibApplication,readerActivityBase, gr);
                                        }
                                    }
                                }
                            }

                            // With close-on-second-tap configured and the holder expanded, all
                            // groups collapse; otherwise the group from the click holder is
                            // expanded.
                            if (!shouldExpendOneGroup()) {
                                closeAllViews();
                            } else {
                                expandView();
                            }
                        }
                    }
                }

                mActivePointerId = INVALID_POINTER;
                mIsDragging = false;
                // Lets the parent intercept touches again; returning false leaves the UP or CANCEL
                // unconsumed.
                requestDisallowInterceptTouchEvent(false);
                return false;
            }

            if (mIsDragging && cmd == MotionEvent.ACTION_MOVE) {
                return true;
            }

            switch (cmd) {
                case MotionEvent.ACTION_DOWN: {

                    // Returning true on DOWN is what makes the following MOVE and UP events reach
                    // this listener.
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();
                    mActivePointerId = ev.getPointerId(0);

                    mIsDragging = false;
                    mAlwaysInTapRegion = true;
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    // The tap is cancelled once the active pointer moves past the slop on either
                    // axis, and stays cancelled until the next DOWN.
                    final int index = ev.findPointerIndex(mActivePointerId);
                    if (Math.abs(ev.getX(index) - mLastMotionX) > mTouchSlop
                            || Math.abs(ev.getY(index) - mLastMotionY) > mTouchSlop) {
                        mAlwaysInTapRegion = false;
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // onPointerUp works on the outer field, so the id is copied in before the call
                    // and the chosen id read back after it.
                    SliderLayout.this.mActivePointerId = mActivePointerId;
                    onPointerUp(ev);
                    mActivePointerId = SliderLayout.this.mActivePointerId;
                    // Resets the reference point to the new active pointer so the slop test
                    // continues from where that finger is.
                    mLastMotionX = ev.getX(ev.findPointerIndex(mActivePointerId));
                    mLastMotionY = ev.getY(ev.findPointerIndex(mActivePointerId));
                    break;
                }
            }

            return mIsDragging;
        }
    }

    /**
     * Animates containerHeight of every group whose height changed between construction and start,
     * over 240 ms with a tick every 4 ms on an accelerate-decelerate curve.
     */
    private class ExpandAnimator {
        private static final long TIME = 240l;
        private static final long TICK = 4l;

        private AccelerateDecelerateInterpolator interpolator;

        int lastChanged;
        /**
         * Field initialisers read groups when the animator is created, so groups must exist and
         * keep the same length until it finishes.
         */
        private int size = groups.length;
        private int[] start = new int[size];
        private int[] delta = new int[size];

        private boolean[] changed = new boolean[size];

        private ExpandAnimator() {
            for (int i = 0; i < size; ++i) {
                // Snapshot of every group's height before expand rewrites them.
                start[i] = groups[i].containerHeight;
            }
        }

        void start() {
            for (int i = 0; i < size; ++i) {
                // Difference between the target expand wrote and the snapshot; only groups with a
                // non-zero difference are animated.
                delta[i] = groups[i].containerHeight - start[i];
                if (delta[i] != 0) {
                    changed[i] = true;
                    lastChanged = i;
                }
            }
            interpolator = new AccelerateDecelerateInterpolator();
            new CountDownTimer(TIME, TICK) {
                @Override public void onTick(long millisUntilFinished) {
                    // Fraction of time elapsed. Example: 120 ms into 240 gives 0.5, which the
                    // accelerate-decelerate curve maps to 0.5, so a group growing by 200 from 0
                    // gets 100 px.
                    float val = (TIME - millisUntilFinished) / (float)TIME;
                    float result = interpolator.getInterpolation(val);
                    for (int i = 0; i < size; ++i) {
                        if (changed[i]) {
                            // The cast truncates toward zero, and because each tick starts again
                            // from the snapshot, rounding never builds up across ticks.
                            groups[i].containerHeight = start[i] + (int)(delta[i] * result);
                        }
                    }
                    // dirty is normally clear here, so onMeasure keeps these per-tick heights
                    // instead of recomputing them.
                    requestLayout();
                }

                // Ticks seldom land exactly at the end, so the targets are written exactly here.
                @Override public void onFinish() {
                    for (int i = 0; i < size; ++i) {
                        if (changed[i]) {
                            groups[i].containerHeight = start[i] + delta[i];
                        }
                    }
                    requestLayout();
                }
            }.start();
        }
    }
}
