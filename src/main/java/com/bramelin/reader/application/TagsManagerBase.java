/*
 * Builds an Android screen for choosing tags for one group. Available tags appear as headers and
 * rows in choiceContent, and the selected tags appear in a RecyclerView backed by a TagsAdapter
 * that is saved with saveData. onCreate restores the selection and merges it with the tag feed of
 * the clicked group: it adds compulsory tags, hides tags already selected and deletes selected
 * tags no feed tag matched. It then builds the choice views. Tag and GroupTag objects from the
 * feed are shared state, and their visibility flags decide what addAreaItemsToView draws each time
 * choiceContent is rebuilt. Two tabs flip a ViewFlipper between the subject page and the manage
 * page.
 */
package com.bramelin.reader.application;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bramelin.reader.lib.helper.ResizeImageSpan;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.GroupTag;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.tags.TagsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class TagsManagerBase extends ReaderActivityBase {


	RecyclerView recyclerView = null;

	/**
	 * Holds the choice rows. Every change clears it and rebuilds it from areaItems, because
	 * addAreaItemsToView only appends.
	 */
	ViewGroup choiceContent = null;
	TagsAdapter adapter;
	/**
	 * One entry per GroupTag of the feed, in feed order. It stays empty when initTags finds no
	 * feed or no clicked group.
	 */
	List<SubjectAreaItem> areaItems = new ArrayList<SubjectAreaItem>();
	View clearAllBtn;
	ViewFlipper viewFlipper;
	Button tabSubject;
	Button tabManage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readerLibApplication.isTagsManager = true;

		// setting of layout
		setContentView(getLayoutResId());

		recyclerView = (RecyclerView) findViewById(android.R.id.list);
		choiceContent = (ViewGroup) findViewById(R.id.tags_choice_content);

		viewFlipper = (ViewFlipper) findViewById(R.id.tags_view_flipper);

		tabSubject = (Button) findViewById(R.id.tags_tab_subject);
		// One font is loaded and applied to whichever the layout provides, the tab button or the
		// plain text view.
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/lato/Lato-Bold.ttf");
		if (tabSubject != null) {
			tabSubject.setOnClickListener(tabSubjectListener);
			tabSubject.setTypeface(myTypeface);
		} else {
			TextView subjectTxt = (TextView) findViewById(R.id.tags_subject_txt);
			if (subjectTxt != null) {
				subjectTxt.setTypeface(myTypeface);
			}
		}
		tabManage = (Button) findViewById(R.id.tags_tab_manage);
		if (tabManage != null) {
			tabManage.setOnClickListener(tabManageListener);
			tabManage.setTypeface(myTypeface);
		} else {
			TextView manageTxt = (TextView) findViewById(R.id.tags_manage_txt);
			if (manageTxt != null) {
				manageTxt.setTypeface(myTypeface);
			}
		}
		// Must run after both tab buttons are looked up, because switchButtonLook dereferences
		// them whenever a ViewFlipper exists.
		switchButtonLook();

		// Not null-checked, so the layout must contain this view.
		clearAllBtn = (View) findViewById(R.id.tags_clear_all);
		clearAllBtn.setOnClickListener(clearAll);

		// Order matters here. The adapter must exist before initTags reads and changes its data,
		// and initTags must fill areaItems before addAreaItemsToView draws them.
		initListOfSelected();

		initTags();
		addAreaItemsToView(false);

		// Title precedence, from lowest to highest: the resource string, the dynamic config entry
		// "manageMyTags", then the title of the clicked group if Util.getGroupByID finds it.
		String myManageTags = getResources().getString(
				R.string.tags_manage_info_button);
		
		if(VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTags")) {
			myManageTags = (String) readerLibApplication.dynamicConfigFile.getStringList().get("manageMyTags");
		}
		
		if (readerLibApplication.clickHolder != null) {
			GroupItem groupItem = Util.getGroupByID(
					readerLibApplication.clickHolder.getGroupId(),
					readerLibApplication.items);
			if (groupItem != null) {
				myManageTags = groupItem.getTitle();
			}
		}
		setTitle(new Title(this, myManageTags));

		// Runs after initTags so that compulsory tags added there are counted.
		checkVisibilityClearAll();

		initDescription();

	}

	/**
	 * Fills up to three description texts and swaps the "(+)" and "(-)" markers in them for small
	 * icons via ResizeImageSpan.
	 */
	private void initDescription() {
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/lato/Lato-Regular.ttf");

		TextView subjectTxt = (TextView) findViewById(R.id.tags_subject_desc);
		if (subjectTxt != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			
			String value = getResources().getString(
					R.string.tags_subject_desc);
			
			if(VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTagsSelectTopicsExplanation")) {
				value = (String) readerLibApplication.dynamicConfigFile.getStringList().get("manageMyTagsSelectTopicsExplanation");
			}
			builder.append(value);
			
			ResizeImageSpan imageSpan = new ResizeImageSpan(this,
					R.drawable.small_plus, 40);
			String plus = "(+)";
			// indexOf gives -1 when the text has no marker. In that case replacePlusString sets no
			// text, but the typeface below is still applied.
			int indexStart = value.indexOf(plus);
			replacePlusString(subjectTxt, builder, imageSpan, plus, indexStart,
					value);
			subjectTxt.setTypeface(myTypeface);
		}
		
		// This is the exact negation of the config check above, so the second line appears only
		// when the default subject text is in use.
		if(!VarsBase.useDynamicConfigFile || readerLibApplication.dynamicConfigFile == null || !readerLibApplication.dynamicConfigFile.isValid() || !readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTagsSelectTopicsExplanation")) {
			TextView subjectTxtSec = (TextView) findViewById(R.id.tags_subject_desc_sec);
			if (subjectTxtSec != null) {
				SpannableStringBuilder builder = new SpannableStringBuilder();
				String value = getResources().getString(
						R.string.tags_subject_desc_sec_line);
				builder.append(value);
				ResizeImageSpan imageSpan = new ResizeImageSpan(this,
						R.drawable.small_plus, 40);
				String plus = "(+)";
				int indexStartForSec = value.indexOf(plus);
				// Without a marker the text is left as the layout has it, yet the view is still
				// made visible.
				if (indexStartForSec != -1) {
					builder.setSpan(imageSpan, indexStartForSec, indexStartForSec
							+ plus.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					subjectTxtSec.setText(builder);
				}
				subjectTxtSec.setTypeface(myTypeface);
				subjectTxtSec.setVisibility(View.VISIBLE);
			}
		}

		TextView manageTxt = (TextView) findViewById(R.id.tags_manage_desc);
		if (manageTxt != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			String value = getResources().getString(R.string.tags_manage_desc);
			
			if(VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTagsRemoveTopicsExplanation")) {
				value = (String) readerLibApplication.dynamicConfigFile.getStringList().get("manageMyTagsRemoveTopicsExplanation");
			}
			
			builder.append(value);
			ResizeImageSpan imageSpan = new ResizeImageSpan(this,
					R.drawable.small_minus, 40);
			String minus = "(-)";
			int indexStart = value.indexOf(minus);
			replaceMinusString(manageTxt, builder, imageSpan, minus, indexStart,
					value);

			manageTxt.setTypeface(myTypeface);
		}
		
		

	}

	/**
	 * Puts icon spans over the first and second occurrences of the marker. For "Tap (-) or (-)",
	 * the marker starts at 4 and ordinalIndexOf(value, marker, 2) returns 11, so spans cover 4 to
	 * 7 and 11 to 14. A third or later marker stays plain text, and a text with no marker is not
	 * set at all.
	 */
	private void replaceMinusString(TextView subjectTxt,
			SpannableStringBuilder builder, ResizeImageSpan imageSpan,
			String plus, int indexStart, String value) {
		if (indexStart != -1) {
			builder.setSpan(imageSpan, indexStart, indexStart + plus.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int i =2;
			if (StringUtils.ordinalIndexOf(value, plus, i) != -1) {
				builder.setSpan(
						new ResizeImageSpan(this, R.drawable.small_minus, 40),
						StringUtils.ordinalIndexOf(value, plus, i),
						StringUtils.ordinalIndexOf(value, plus, i)
								+ plus.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			subjectTxt.setText(builder);
		}
	}

	/**
	 * Works the same way as replaceMinusString, using the plus icon for the first two "(+)"
	 * markers.
	 */
	private void replacePlusString(TextView subjectTxt,
			SpannableStringBuilder builder, ResizeImageSpan imageSpan,
			String plus, int indexStart, String value) {
		if (indexStart != -1) {
			builder.setSpan(imageSpan, indexStart, indexStart + plus.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int i =2;
			if (StringUtils.ordinalIndexOf(value, plus, i) != -1) {
				builder.setSpan(
						new ResizeImageSpan(this, R.drawable.small_plus, 40),
						StringUtils.ordinalIndexOf(value, plus, i),
						StringUtils.ordinalIndexOf(value, plus, i)
								+ plus.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			subjectTxt.setText(builder);
		}
	}

	@Override
	public void setTitle(Title title) {
		super.setTitle(title);
	}

	/**
	 * The adapter starts on an empty CopyOnWriteArrayList, and restoreData runs on it before it is
	 * attached. Every later step in onCreate reads adapter.getData().
	 */
	private void initListOfSelected() {
		CopyOnWriteArrayList<Tag> myTags = new CopyOnWriteArrayList<Tag>();
		adapter = new TagsAdapter(this, recyclerView, myTags);
		adapter.restoreData();
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
	}

	/**
	 * Each compulsory tag not yet selected is inserted at index 0, so compulsory tags A then B end
	 * up ordered B, A ahead of the earlier items. The data is saved once per group.
	 */
	private void initCompulsoryTags(GroupTag currentTag) {

		for (Tag t : currentTag.getTags()) {
			if ((t.isCompulsory()) && !adapter.checkIfExist(t)) {
				adapter.getData().add(0, t);
			}
		}
		adapter.saveData();
	}

	/*
	 * REiniting all tags with all field of existing tags
	 */

	private void initTags() {
		// Both the feed and clickHolder are required. Otherwise nothing is merged and the choice
		// area stays empty.
		if (readerLibApplication.tagsFeed != null && readerLibApplication.clickHolder != null) {

			ArrayList<com.bramelin.reader.lib.model.GroupTag> groupTag = readerLibApplication.tagsFeed
					.getDcsm()
					.getContentTagsFeed(
							readerLibApplication.clickHolder.getGroupId())
					.getTags();

			// Compulsory tags are added before the comparison, so compareTagsWithSelected matches
			// them by id. It then hides them from the choices and marks them exist, which keeps
			// them through clearNotExistTags.
			for (int i = 0; i < groupTag.size(); i++) {
				initCompulsoryTags(groupTag.get(i));
				compareTagsWithSelected(groupTag.get(i));
				removeRepeatedSelectedTags();
				areaItems.add(new SubjectAreaItem(groupTag.get(i)));
			}
			// Runs only after all groups are compared, so a selected tag matched in any group
			// keeps its exist flag.
			clearNotExistTags();
		}
	}

	private void removeRepeatedSelectedTags() {
	}

	private void clearNotExistTags() {

		for (Tag t : adapter.getData()) {
			if (!t.isExist()) {
				// indexOf returns the position of the first element equal to t.
				adapter.deleteItem(adapter.getData().indexOf(t));
			}
		}
		adapter.saveData();
	}

	/**
	 * For every feed tag whose id equals a selected tag's id, the feed copy is hidden from the
	 * choices. The selected copy is refreshed from the feed copy and flagged as existing.
	 */
	private void compareTagsWithSelected(GroupTag currentTag) {

		for (Tag t : currentTag.getTags()) {
			for (Tag s : adapter.getData()) {
				if (t.getId().equals(s.getId())) {
					t.setVisibility(false);
					s.refreshAllFields(t);
					s.setExist(true);
				}
			}
		}
	}

	/**
	 * With forceVisibility true, every group and every non-compulsory tag is shown again.
	 * Compulsory tags are never re-shown, so they never return to the choices.
	 */
	public void addAreaItemsToView(boolean forceVisibility) {
		for (SubjectAreaItem item : areaItems) {
			if (forceVisibility) {
				item.getGroupTag().setVisible(true);
			}
			for (Tag tag : item.getTags()) {
				if (forceVisibility && !tag.isCompulsory()) {
					tag.setVisibility(true);
				}
			}
			// addHeader sets the group visible only if at least one of its tags is visible. A
			// group with no visible tags gets no header and its rows are skipped.
			addHeader(item);
			if (item.getGroupTag().isVisible()) {
				for (Tag tag : item.getTags()) {
					if (tag.isVisibility()) {
						addTag(tag);
					}
				}
			}
		}
	}

	/**
	 * The header's plus button stores the group id as its view tag, which plusAll reads to find
	 * the GroupTag.
	 */
	private void addHeader(SubjectAreaItem item) {

		if (isAtLeastOneVisible(item.getGroupTag().getTags())) {
			View headerToAdd = getLayoutInflater().inflate(
					R.layout.tags_list_header, choiceContent, false);
			TextView h = (TextView) headerToAdd
					.findViewById(R.id.tags_list_header_name);
			h.setText(item.getGroupTag().getName());
			ImageButton ef = (ImageButton) headerToAdd
					.findViewById(R.id.tags_list_header_plus);
			ef.setTag(item.getGroupTag().getId());
			ef.setOnClickListener(plusAll);
			ef.setEnabled(true);
			item.getGroupTag().setVisible(true);
			choiceContent.addView(headerToAdd);
		}else {
			item.getGroupTag().setVisible(false);
		}

	}
	private boolean isAtLeastOneVisible(CopyOnWriteArrayList<Tag> tags ){
		boolean isAtLeastOneVisible=false;
		
		for(Tag tag: tags) {
			if(tag.isVisibility()) {
				isAtLeastOneVisible = true;
				break;
			}
		}
		return isAtLeastOneVisible;
	}

	/**
	 * Both the whole row and its plus button carry the tag id and plusListener, so a click on
	 * either selects the tag.
	 */
	private void addTag(Tag tag) {
		View itemToAdd = getLayoutInflater().inflate(R.layout.tags_list_item,
				choiceContent, false);
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(0);
		gd.setStroke(1, 0x4d000000);
		ImageButton plus = (ImageButton) itemToAdd
				.findViewById(R.id.tags_list_item_plus);
		plus.setTag(tag.getId());
		plus.setOnClickListener(plusListener);
		itemToAdd.setTag(tag.getId());
		itemToAdd.setOnClickListener(plusListener);
		TextView itemView = (TextView) itemToAdd
				.findViewById(R.id.tags_list_item_name);
		itemView.setTextColor(getResources().getColor(R.color.white));
		itemView.setText(tag.getName());
		// Color.parseColor throws IllegalArgumentException when the tag's color string is not in a
		// form it accepts.
		gd.setColor(Color.parseColor(tag.getColor()));

		// setBackground only exists from API level 16 (Jelly Bean). Older devices use
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			itemToAdd.findViewById(R.id.tags_list_item_background)
					.setBackgroundDrawable(gd);
		} else {
			itemToAdd.findViewById(R.id.tags_list_item_background)
					.setBackground(gd);
		}
		choiceContent.addView(itemToAdd);

	}

	/**
	 * Shows the clear-all button only when at least one selected tag is not compulsory. INVISIBLE
	 * keeps its layout space.
	 */
	public void checkVisibilityClearAll() {

		if ((adapter.getData().size() != 0) && existOtherThanCompulsory()) {
			clearAllBtn.setVisibility(View.VISIBLE);
		} else {
			clearAllBtn.setVisibility(View.INVISIBLE);
		}
	}

	private boolean existOtherThanCompulsory() {
		boolean exist = false;
		for (Tag tag : adapter.getData()) {
			if (!tag.isCompulsory()) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Searches groups in feed order and returns the first tag with this id, or null. If two groups
	 * share an id, only the first one found is acted on.
	 */
	public Tag findCurrentTag(String id) {
		for (SubjectAreaItem item : areaItems) {
			for (Tag t : item.getTags()) {
				if (t.getId().equals(id)) {
					return t;
				}
			}
		}
		return null;
	}

	private GroupTag findCurrentGroupTag(String id) {
		GroupTag currentGroupTag = null;
		for (SubjectAreaItem item : areaItems) {

			if (item.getGroupTag().getId().equals(id)) {
				currentGroupTag = item.getGroupTag();
				break;
			}

		}
		return currentGroupTag;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.tags;
	}

	/**
	 * Hides the clicked tag, rebuilds the choices, appends the tag to the end of the selection and
	 * saves it.
	 */
	OnClickListener plusListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String id = (String) v.getTag();
			Tag t = findCurrentTag(id);
			if (t != null) {
				t.setVisibility(false);
				choiceContent.removeAllViews();
				addAreaItemsToView(false);

				adapter.addItem(t, adapter.getItemCount());
				adapter.saveData();
				checkVisibilityClearAll();
			}
		}
	};

	/**
	 * Appends every tag of the clicked group to the selection, then hides all of those tags and
	 * the group itself before rebuilding.
	 */
	OnClickListener plusAll = new OnClickListener() {

		@Override
		public void onClick(View v) {

			String id = (String) v.getTag();
			GroupTag t = findCurrentGroupTag(id);
			if (t != null) {
				adapter.addItems(t.getTags(), adapter.getItemCount());
				adapter.saveData();

				t.setAllTagsVisibility(false);
				t.setVisible(false);
				choiceContent.removeAllViews();
				addAreaItemsToView(false);
				checkVisibilityClearAll();
			}

		}
	};

	/**
	 * Rebuilds the choices with forced visibility before the adapter data is deleted, so the
	 * choice area shows every non-compulsory tag again.
	 */
	OnClickListener clearAll = new OnClickListener() {

		@Override
		public void onClick(View v) {
			choiceContent.removeAllViews();
			addAreaItemsToView(true);
			adapter.deleteAll();
			checkVisibilityClearAll();
		}
	};

	public ViewGroup getChoiceContent() {
		return choiceContent;
	}

	/**
	 * Child 1 is the manage page. The guard skips the animation when that page is already shown.
	 * Animations are set on each click because the direction differs between the two tabs.
	 */
	OnClickListener tabManageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewFlipper.getDisplayedChild() != 1) {
				viewFlipper.setInAnimation(TagsManagerBase.this,
						R.anim.slide_next_enter);
				viewFlipper.setOutAnimation(TagsManagerBase.this,
						R.anim.slide_next_exit);
				viewFlipper.setDisplayedChild(1);
				switchButtonLook();
			}
		}
	};

	OnClickListener tabSubjectListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewFlipper.getDisplayedChild() != 0) {
				viewFlipper.setInAnimation(TagsManagerBase.this,
						R.anim.slide_prev_enter);
				viewFlipper.setOutAnimation(TagsManagerBase.this,
						R.anim.slide_prev_exit);
				viewFlipper.setDisplayedChild(0);
				switchButtonLook();
			}
		}
	};

	/**
	 * Assumes both tab buttons exist whenever the ViewFlipper does, since neither is null-checked
	 * here.
	 */
	private void switchButtonLook(){
		if (viewFlipper != null) {
			if (viewFlipper.getDisplayedChild() == 0) {
				//unselected manage tab look
 				tabManage.setBackgroundColor(getResources().getColor(
						R.color.drawer_tab_title_not_selected));
				tabManage.setTextColor(getResources().getColor(R.color.black));
				
				//selected subject tab look
				tabSubject.setTextColor(getResources().getColor(R.color.black));
				tabSubject.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				//unselected subject look
 				tabSubject.setBackgroundColor(getResources().getColor(
						R.color.drawer_tab_title_not_selected));
				tabSubject.setTextColor(getResources().getColor(R.color.black));
				
				//selected manage tab look
				tabManage.setTextColor(getResources().getColor(R.color.black));
				
				tabManage.setBackgroundColor(getResources().getColor(R.color.white));
			}
		}
	}
	
	/**
	 * Pairs a GroupTag with the tag list it returned at construction. Both refer to the same Tag
	 * objects, so visibility changes made through either one show in both.
	 */
	class SubjectAreaItem {
		GroupTag groupTag;
		CopyOnWriteArrayList<Tag> tags;

		public SubjectAreaItem(GroupTag groupTag) {
			this.groupTag = groupTag;
			tags = groupTag.getTags();
		}

		public CopyOnWriteArrayList<Tag> getTags() {
			return tags;
		}

		public GroupTag getGroupTag() {
			return groupTag;
		}
	}

}
