/*
 * Builds a horizontal breadcrumb bar from an ordered list of title segments, turning segments into
 * clickable labels with arrow labels between them. Callers add segments with addSegment, which
 * prepends, then ask one of the view builders for a LinearLayout; the label helpers share the
 * segment list, the group item and the click listener held by the instance. Label text, underline,
 * font and whether the group name appears come from the application's dynamic config file when it
 * is enabled and valid, and from resources and defaults otherwise. After the bar is placed in a
 * parent, validateTitleLength shortens it to fit the parent's width by trimming a label and
 * dropping what follows.
 */
package com.bramelin.reader.lib.model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;

import java.util.ArrayList;
import java.util.List;

public class Title {

    /**
     * Tag used when logging errors caught in the width check of validateTitleLength.
     */
    private static final String TAG = Title.class.getSimpleName();
    
    /**
     * Segments in display order; because addSegment inserts at index 0, the most recently added
     * segment is shown first.
     */
    List<TitleSegment> segments = new ArrayList<TitleSegment>();
    /**
     * Rebuilt on every getPath call rather than kept in step with the segment list.
     */
    String path;
    Context context;
    /**
     * Supplies the group label text and the group id used by the table-issue listener; null when a
     * constructor without a group is used.
     */
    GroupItem groupItem;
    /**
     * Set on every segment label; the constructors taking a String or only a GroupItem leave it
     * null, so labels they build are given a null listener.
     */
    View.OnClickListener onClickListener;
    ReaderLibApplicationBase readerLibApplicationBase;

    /**
     * Creates an empty title; segments must be added with addSegment before a view is built from
     * it.
     */
    public Title(Context context, View.OnClickListener onClickListener) {
        this.context = context;
        this.onClickListener = onClickListener;
        readerLibApplicationBase = ReaderLibApplicationBase.getInstance();
    }

    public Title(Context context, View.OnClickListener onClickListener, GroupItem groupItem) {
        this.context = context;
        this.groupItem = groupItem;
        this.onClickListener = onClickListener;
        readerLibApplicationBase = ReaderLibApplicationBase.getInstance();
    }

    /**
     * Starts with one plain-name segment, which has no content, so its getName returns the given
     * text.
     */
    public Title(Context context, String title) {
        this.context = context;
        addSegment(new TitleSegment(title));
        readerLibApplicationBase = ReaderLibApplicationBase.getInstance();
    }

    /**
     * The single segment made here carries the group but no content, so the view builders see
     * segment 0 as having no content.
     */
    public Title(Context context, GroupItem groupItem) {
        this.context = context;
        this.readerLibApplicationBase = ReaderLibApplicationBase.getInstance();
        this.groupItem = groupItem;
        addSegment(new TitleSegment(groupItem));
    }

    public void addSegment(TitleSegment segment) {
        // all segments added to the list go to the beginning of the list
        segments.add(0, segment);
    }

    public GroupItem getGroupItem() {
        return groupItem;
    }

    /**
     * Joins segment names in list order with an arrow, e.g. names "News" and "Sports" give "News →
     * Sports"; an empty list gives "".
     */
    public String getPath() {
        if (segments != null && segments.size() > 0) {
            path = segments.get(0).getName();
            for (int i = 1; i < segments.size(); i++) {
                path += " → " + segments.get(i).getName();
            }
        } else {
            path = "";
        }

        return path;
    }

    /**
     * Returns the live list, so changes made by the caller alter later views and paths.
     */
    public List<TitleSegment> getSegments() {
        return segments;
    }

    public ViewGroup getView() {
        // Transparent background with wrap-width, full-height params; the same setup is repeated
        // in each view builder.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);

        if (segments != null && segments.size() > 0) {
        // Branch for a tag-feed first segment: segment 0 is placed without a leading arrow and the
        // group label is left out, whatever showGroupInTitle would say.
        if(segments != null && segments.size()>0 && segments.get(0).getContent() != null && segments.get(0).getContent() instanceof ContentMyTagFeed){//Show MyTagFeed In BreadCrumbs
        	setTextView(linearLayout, 0);
        	if(segments.size()>1){
        		for (int i=1; i < segments.size();i++) {
	          	 // Segments before the last are shown, while the last is shown only when it is an
	          	 // issue or feed. Example with A, B, C: i=1 adds an arrow and B, and i=2 adds an
	          	 // arrow and C only when C is an issue or feed.
	          	 if (i == segments.size() - 1 && (segments.get(i).getType() == ContentType.issue || segments.get(i).getType() == ContentType.feed)) {
	          		 setTextViewWithArrow(linearLayout);
	          		 setTextView(linearLayout,i);
	          	 } else if (i < segments.size() - 1) {
	          		 setTextViewWithArrow(linearLayout);
	          		 setTextView(linearLayout,i);
	          	  }
        		}
        	}
        }else if(showGroupInTitle()){
            setTextViewForTableIssues(linearLayout);

            // When segment 0 has no content, as with the GroupItem constructor, this branch shows
            // only the group label.
            if(segments.size() > 0 && segments.get(0).getContent() != null){
            for (int i=0; i < segments.size();i++) {
                if (i == segments.size() - 1 && (segments.get(i).getType() == ContentType.issue || segments.get(i).getType() == ContentType.feed)) {
                    setTextViewWithArrow(linearLayout);
                    setTextView(linearLayout,i);
                } else if (i < segments.size() - 1) {
                    setTextViewWithArrow(linearLayout);
                    setTextView(linearLayout,i);
                }
            }
            }
        } else if(segments.size() > 0 && segments.get(0).getContent() != null){
          	  for(int i = 0; i < segments.size(); i++) {

          		  if (i == segments.size() - 1 && (segments.get(i).getType() == ContentType.issue || segments.get(i).getType() == ContentType.feed)) {
                      if (i > 0) {
                          setTextViewWithArrow(linearLayout);
                      }
                      setTextView(linearLayout, i);
                  } else if (i < segments.size() - 1) {
                      if (i > 0) {
                        setTextViewWithArrow(linearLayout);
                      }
          		      setTextView(linearLayout,i);
          		  }
          	  }
          	}
        }

        return linearLayout;
    }

    /**
     * Verify if must to show group item in breadcrumbs (for issue view).
     * If the dynamic file is enable and valid : will read config the config file to know if must show or hide group,
     * else will show by default
     **/
    private Boolean showGroupInTitle(){
        // Defaults to true; the config flags are read only when the dynamic config file is
        // enabled, present and valid, with separate flags for tablets and phones.
        return (VarsBase.useDynamicConfigFile && readerLibApplicationBase.dynamicConfigFile != null && readerLibApplicationBase.dynamicConfigFile.isValid()) ?
                (readerLibApplicationBase.isTabletDevice() ? readerLibApplicationBase.dynamicConfigFile.getShowGroupInIssueTopBarTablet(): readerLibApplicationBase.dynamicConfigFile.getShowGroupInIssueTopBarPhone()) : true;
    }

    //Add by myTags
    public ViewGroup getViewForMyTagsParent() {
        // Builds a tag breadcrumb: segment 0 is shown as in getView, later segments use tag labels
        // from setTextViewForTagsParent, and the last one appears only when it is a tag article
        // whose parent URL equals the tags feed URL.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);

        if (segments != null && segments.size() > 0) {
        	 setTextView(linearLayout, 0);
        	 
        	 if(segments.size() > 1){
	          	  for(int i = 1; i < segments.size(); i++) {
	          		 
	          		  if (i == segments.size() - 1 && (segments.get(i).getContent() instanceof ContentTagArticle && segments.get(i).getContent().getParentUrl().equals(VarsBase.getTagsFeedUrl()))) {
	          			setTextViewWithArrow(linearLayout);
		          		  setTextViewForTagsParent(linearLayout, i);
		          	  } else if (i < segments.size() - 1) {
		          		  setTextViewWithArrow(linearLayout);
		          		  setTextViewForTagsParent(linearLayout, i);
		          	  }
	          	  }
        	 }  
        	
        }

        return linearLayout;
    }    
    
    
    //Add by GroupItem
    public ViewGroup getViewForTableIssues() {

        // Builds a bar holding only the group label, provided at least one segment exists; with an
        // empty list the layout stays empty.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);

        if (segments != null && segments.size() > 0) {
        	  setTextViewForTableIssues(linearLayout);
        }

        return linearLayout;
    }

    /**
     * Builds a bar with one label naming the original source issue of the last segment, which must
     * hold a ContentTagArticle for the cast in setOriginalSourceTextView.
     */
    public ViewGroup getViewTitleOriginalSourceIssue() {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);

          setOriginalSourceTextView(linearLayout);
          
        return linearLayout;
    }    
    
    /**
     * Adds a separator label with no click listener, using the non-current breadcrumb color and
     * the same font as the labels.
     */
    private void setTextViewWithArrow(LinearLayout linearLayout) {
        TextView txt = new TextView(context);
        txt.setText(" → ");
        txt.setTextColor(Util.getTextBreadcrumbColor(false));
        txt = setDynamicTypeFace(txt);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setSingleLine(true);
        linearLayout.addView(txt);
    }
    
    /**
     * Adds the label for segments[position]; position must lie within the list.
     */
    public void setTextView(LinearLayout linearLayout, int position) {
        TextView txt = new TextView(context);
        String titleText;

        // A tag-feed segment of type issue shows a my-tags caption instead of its name: the
        // resource string, replaced by the config entry myTagsInBreadcrumb when present, or else
        // by the title of the group the current click holder points to, if that group is found.
        if(segments != null && segments.size()>0 && segments.get(position).getContent() != null && segments.get(position).getContent() instanceof ContentMyTagFeed && segments.get(position).getType() == ContentType.issue){
            String myTagsString = context.getResources().getString(R.string.my_tags);
            if(VarsBase.useDynamicConfigFile && readerLibApplicationBase.dynamicConfigFile != null && readerLibApplicationBase.dynamicConfigFile.isValid() && readerLibApplicationBase.dynamicConfigFile.getStringList().containsKey("myTagsInBreadcrumb")) {
                myTagsString = (String) readerLibApplicationBase.dynamicConfigFile.getStringList().get("myTagsInBreadcrumb");
            } else if(readerLibApplicationBase.clickHolder != null) {
                GroupItem group = Util.getGroupByID(readerLibApplicationBase.clickHolder.getGroupId(),readerLibApplicationBase.items);
                if (group != null) {
                    myTagsString = group.getTitle();
                }
            }

            titleText = myTagsString;
        }else if (readerLibApplicationBase.isTabletDevice()) {
            titleText = segments.get(position).getName();
        } else {
            String title = segments.get(position).getName();
            String[] truncateList = context.getResources().getStringArray(R.array.breadcrumb_to_truncate_in_others);
            title = truncateBreadcrumbTitle(title, truncateList);
            title = truncateBreadcrumbTitleWithMonths(title);

            titleText = title;
        }

        txt.setText(addUnderlineIfNeeded(titleText));

        /* If its the current position, change font color */

        if (segments.size() - 1 == position && (segments.get(position).getType() == ContentType.issue || segments.get(position).getType() == ContentType.feed)) {
          // The current-position color goes only to the last segment, and only when it is an issue
          // or feed.
          txt.setTextColor(Util.getTextBreadcrumbColor(true));
        } else {
           txt.setTextColor(Util.getTextBreadcrumbColor(false));
        }

        // Ellipsizing applies to the second-to-last label, and to every label when the list has
        // one or two segments (size - 2 equal to -1 or 0). Example with four segments: only
        // position 2 is ellipsized.
        if(segments.size() - 2 == position || segments.size() - 2 == -1 || segments.size() - 2 == 0) {
            txt.setEllipsize(TextUtils.TruncateAt.END);
            txt.setHorizontallyScrolling(false);
            txt.setMaxLines(1);
        }

        txt = setDynamicTypeFace(txt);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setSingleLine(true);
      
        txt.setOnClickListener(onClickListener);

        // Ties the label to its segment's content through the view tag, since one listener is
        // shared by all labels.
        txt.setTag(segments.get(position).getContent());

        linearLayout.addView(txt);    	
    }
    
    /**
     * Adds the group label; the text is empty when no group item is set, and on phones the strings
     * in breadcrumb_to_truncate_in_first_segment are removed.
     */
    public void setTextViewForTableIssues(LinearLayout linearLayout) {
    	
        TextView txt = new TextView(context);
        String titleText = "";

        if (readerLibApplicationBase.isTabletDevice()) {
        	if (null != groupItem) {
        		titleText = groupItem.getTitle();
        	}
        } else if (null != groupItem) {
            String title = groupItem.getTitle();
            String[] truncateList = context.getResources().getStringArray(R.array.breadcrumb_to_truncate_in_first_segment);
            titleText = truncateBreadcrumbTitle(title, truncateList);
        }

        txt.setText(addUnderlineIfNeeded(titleText));

        /* If its the current position, change font color */

        if (segments != null && segments.size() > 0 && segments.get(0).getContent() == null) {
          // The group label counts as current when segment 0 has no content, the case where
          // getView shows no segment after it.
          txt.setTextColor(Util.getTextBreadcrumbColor(true));
        } else {
           txt.setTextColor(Util.getTextBreadcrumbColor(false));
        }

        txt = setDynamicTypeFace(txt);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setSingleLine(true);
        // Uses its own listener, which opens the group, instead of the shared one.
        txt.setOnClickListener(onClickTableIssueListener);

        linearLayout.addView(txt);    	
    }    
    
    /**
     * Adds a label for a tag segment: a tag article shows its tag name and is tagged with its
     * parent tag, looked up by issue id, while other content shows its title and is tagged with
     * itself.
     */
    public void setTextViewForTagsParent(LinearLayout linearLayout, int position) {
        TextView txt = new TextView(context);

        Content contentTag = null;

        Content tContent = segments.get(position).getContent(); // tag content
        String label;
        
        if (tContent instanceof ContentTagArticle){
           ContentTagArticle cta = (ContentTagArticle)tContent;
           label = cta.getTagName();
           
           contentTag = findParentTag(segments.get(position).getContent());

        } else {
           label = segments.get(position).getContent().getTitle();
           contentTag = segments.get(position).getContent();

        }

        txt.setText(addUnderlineIfNeeded(label));

        /* If its the current position, change font color */

        if (segments.size() - 1 == position && (segments.get(position).getType() == ContentType.issue || segments.get(position).getType() == ContentType.feed)) {
            txt.setTextColor(Util.getTextBreadcrumbColor(true));
        } else {
            txt.setTextColor(Util.getTextBreadcrumbColor(false));
        }

        // Unlike setTextView, a two-segment list ellipsizes only position 0 here; size - 2 == -1
        // still covers a single segment.
        if(segments.size() - 2 == position || segments.size() - 2 == -1) {
            txt.setEllipsize(TextUtils.TruncateAt.END);
            txt.setHorizontallyScrolling(false);
            txt.setMaxLines(1);
        }

        txt = setDynamicTypeFace(txt);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setSingleLine(true);

        txt.setOnClickListener(onClickListener);

        txt.setTag(contentTag);

        linearLayout.addView(txt);
    }
    
    /**
     * Looks up, in the application's tags feed, the tag content whose id equals this tag's issue
     * id.
     */
    private Content findParentTag(Content tag){
      String parentUrlTag = tag.getIssueId();
      Content parentTag = readerLibApplicationBase.tagsFeed.getIssueDcsm().getContentTagFeedById(parentUrlTag);
      
      return parentTag;
    }  

    /**
     * Reads the name and id of the original source issue from the last segment's
     * ContentTagArticle; the label's tag is the matching feed found in the application's root
     * feed.
     */
    public void setOriginalSourceTextView(LinearLayout linearLayout) {

        TextView txt = new TextView(context);

        String title = ((ContentTagArticle)segments.get(segments.size() - 1).getContent()).getOriginalSourceIssueName();

        txt.setText(addUnderlineIfNeeded(title));
        txt.setTextColor(Util.getTextBreadcrumbColor(false));

        txt = setDynamicTypeFace(txt);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setSingleLine(true);

        txt.setOnClickListener(onClickListener);

        ContentFeed contentFeed = ReaderLibApplicationBase.getInstance().rootFeed.getDcsm().getContentFeedById(((ContentTagArticle)segments.get(segments.size() - 1).getContent()).getOriginalSourceIssueId());
        
        txt.setTag(contentFeed);
        
        linearLayout.addView(txt);    	
    }    
    
    
    /**
     * Starts from the regular font asset in bold. When the config is enabled and valid and names a
     * breadcrumb font that has been downloaded, that DynamicFont is loaded into the view instead.
     * The same view object passed in is returned.
     */
    public TextView setDynamicTypeFace(TextView textView) {
    		Typeface type = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.fonts_regular_path));
    		if (VarsBase.useDynamicConfigFile && readerLibApplicationBase.dynamicConfigFile != null && readerLibApplicationBase.dynamicConfigFile.isValid()) {
    			// check if a type-face is defined for this view
    			if (readerLibApplicationBase.dynamicConfigFile.getFonts().containsKey("toolbarBreadcrumbTextFont")) {
    				// check if downloaded and get the font
    				if (readerLibApplicationBase.dynamicConfigFile.getFontsFiles().containsKey(readerLibApplicationBase.dynamicConfigFile.getFonts().get(("toolbarBreadcrumbTextFont")))) {
	        		DynamicFont dynFont = (DynamicFont) readerLibApplicationBase.dynamicConfigFile.getFontsFiles().get(readerLibApplicationBase.dynamicConfigFile.getFonts().get("toolbarBreadcrumbTextFont"));
	        		dynFont.loadFont(textView);
	        	} else {
	        		// if not downloaded use the default
	        		textView.setTypeface(type, Typeface.BOLD);
	        	}
	        } else {
	        	// if not defined use the default
	        	textView.setTypeface(type, Typeface.BOLD);
	        }	
    		} else {
    			// if the dynamic config file is disabled use default 
    			textView.setTypeface(type, Typeface.BOLD);
    		}       	
        return textView;
    }    
    
    
    /**
     * Removes every occurrence of each non-empty entry, e.g. entry "Edition " turns "Edition
     * Sports" into "Sports"; an empty title or a null or empty list returns the title unchanged.
     */
    public String truncateBreadcrumbTitle(String title, String[] truncateList) {
      String temp = title;
      
      if (!(TextUtils.isEmpty(title) || null == truncateList || truncateList.length == 0)) {
    	    for (String value: truncateList) {
    	    	  if (!TextUtils.isEmpty(value)) {
    	    		    temp = temp.replace(value, "");
    	    	  }
    	    }
      }
      
      return temp;
    }    
    
    
    /**
     * Cuts the title at the first month name found, checking months from January to December
     * rather than by position, and replaces everything from there to the end with the short form.
     * Example: "Spring March issue" becomes "Spring Mar", and "May and January" becomes "May and
     * Jan" because January is checked first.
     */
    public String truncateBreadcrumbTitleWithMonths(String title) {
    	
      if (!TextUtils.isEmpty(title)) { 

	      String temp = title;

          String[] needleBeginsWithStrings = {"January", "February", "March", "April", "May", "June", "July", 
                                              "August", "September", "October", "November", "December"};
		      String[] replaceWithStrings = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
		                                     "Oct", "Nov", "Dec"};

		      StringBuffer stringBuffer = new StringBuffer(temp);		
		
		
		  	  for (int i=0; i < 12; i++) {
		  	        int index = temp.indexOf(needleBeginsWithStrings[i]);
				
					  	if (index != - 1) {
					        // The buffer still equals temp here because the loop stops at the
					        // first match, so the index found in temp is valid for it.
					        temp = stringBuffer.replace(index, temp.length(), replaceWithStrings[i]).toString();
					        break;
					  	}
		  	  }    
	      return temp;
      }
      
      return title;
    }
    
    
    /**
     * Returns an empty span for null or empty text; otherwise the whole text is underlined only
     * when the config is enabled and valid and its tablet or phone flag, chosen by device type, is
     * set.
     */
    public SpannableString addUnderlineIfNeeded(String txt) {
    	
    	SpannableString content;
    	
        if (TextUtils.isEmpty(txt)) {
        	content = new SpannableString("");
        } else {
       	    content = new SpannableString(txt);

	        if (VarsBase.useDynamicConfigFile && readerLibApplicationBase.dynamicConfigFile != null && readerLibApplicationBase.dynamicConfigFile.isValid()) {
	        	
	        	boolean addUnderline = false;
	        	
	        	if (readerLibApplicationBase.isTabletDevice()) {
	        		addUnderline = readerLibApplicationBase.dynamicConfigFile.getUnderlineBreadcrumbsTablet();	
	        	} else {
	        		addUnderline = readerLibApplicationBase.dynamicConfigFile.getUnderlineBreadcrumbsPhone();
	        	}
	        	
	        	if (addUnderline) {
	        		 content.setSpan(new UnderlineSpan(), 0, content.length(), 0);	
	        	}
	        }
	    }
        return content;
    }    
    
    
    /**
     * Shortens a breadcrumb placed as the first child of viewGroup so it fits; the work is posted
     * to the view's queue so it runs once the views have been measured.
     */
    public void  validateTitleLength(final ViewGroup viewGroup) {
    	
        viewGroup.post(new Runnable() {
  		public void run() {
  			try {
  				
  			    
  		        // Keeps a 10dp margin from the container's measured width; a width of zero or
  		        // less, as before layout, skips the check.
  		        int maxWidthToUse = (int)(viewGroup.getMeasuredWidth() - Util.dp2px(context.getResources(), 10f));      
  		
  		        int sumWidth = 0;
  		        int startRemoveFromChild = 0;

  		        // it's a linear layout
  				if (viewGroup.getChildCount() > 0 && maxWidthToUse > 0) {
  					// The steps below treat even indexes as labels and odd ones as arrows, the
  					// order getView produces when it starts with a label.
  					ViewGroup linearLayout = (ViewGroup)viewGroup.getChildAt(0);		
  					if (null != linearLayout && linearLayout.getChildCount() > 0) {			
  						for (int i=0; i < linearLayout.getChildCount(); i++) {
  							int width = linearLayout.getChildAt(i).getMeasuredWidth();	
  							sumWidth = sumWidth + width;
  						
  							// Example: max 300px and widths 120, 20, 200 stop at index 2 with
  							// sumWidth 340, giving 40px of overflow.
  							if (sumWidth >= maxWidthToUse) {
  								startRemoveFromChild = i;
  								break;
  							}
  						}				
									
  						// Index 0 is left alone, so a first label wider than the bar is not
  						// trimmed, and a bar that fits is untouched.
  						if (startRemoveFromChild > 0) {
                                                    int protrudingDistance = sumWidth - maxWidthToUse;
                                                    // Overflow at an arrow: dots go on the label before
                                                    // it, and the arrow and everything after it are
                                                    // removed.
                                                    if (startRemoveFromChild%2==1) {
                                                      removeArrowAndAddDots(startRemoveFromChild, linearLayout, 1);
                                                    } else {
                                                      String segmentName = ((TextView)linearLayout.getChildAt(startRemoveFromChild)).getText().toString();
                                                      Paint p = ((TextView)linearLayout.getChildAt(startRemoveFromChild)).getPaint();
                                                      float segmentWidth=p.measureText(((TextView)linearLayout.getChildAt(startRemoveFromChild)).getText().toString());
                                                    // A label whose text already exceeds its measured
                                                    // width and which is under 70px is dropped whole,
                                                    // with dots added to the label two children back,
                                                    // the one before its arrow.
                                                    if(segmentWidth>=linearLayout.getChildAt(startRemoveFromChild).getMeasuredWidth()&& linearLayout.getChildAt(startRemoveFromChild).getMeasuredWidth()<70){
                                                        removeArrowAndAddDots(startRemoveFromChild, linearLayout, 2);
                                                    }else{
                                                      // Widths here come from the label's own paint.
                                                      // Characters are taken from the end until
                                                      // the cut-off tail is at least as wide as the
                                                      // overflow. For example, with 40px of overflow, the
                                                      // tail grows one character at a time until it
                                                      // measures 40px or more.
                                                      for(int i=segmentName.length()-1;i>=0;i--){
                                                        // Tails are checked from one character up to the
                                                        // whole name; if even the whole name is narrower
                                                        // than the overflow, the label is left unchanged.
                                                        String ss = segmentName.substring(i);
                                                        float textWidth = p.measureText(ss);
                                                        if(textWidth>=protrudingDistance){
                                                          // if the string has more than 5 characters
                                                          if(i>5){
                                                            //subtract 3 for dots
                                                            i=i-3;
                                                          }
                                                          //if the character to be replaced is space then subtract 1 for it
                                                          if(i>0 && segmentName.charAt(i-1)==' ')
                                                            i=i-1;
                                                          // Example: a cut at i=12 in a 20-character name
                                                          // moves to 9 to make room for the dots, then to 8 if
                                                          // character 8 is a space; the characters from there
                                                          // on become "...".
                                                          StringBuilder segmentFinalName = new StringBuilder(segmentName).replace(i, segmentName.length(), "...");
                                                          ((TextView)linearLayout.getChildAt(startRemoveFromChild)).setText(segmentFinalName.toString());
                                                          // Removes every child after the trimmed label, and
                                                          // the return stops checking further tails.
                                                          startRemoveFromChild = startRemoveFromChild + 1;
                                                          int total = linearLayout.getChildCount()-startRemoveFromChild;
                                                          linearLayout.removeViews(startRemoveFromChild, total);
                                                          return;
                                                        }
                                                      }
                                                    }
                                                  }
  						}      
  					}
  				} 			
  			} catch (Exception e) {
                            // A failure, such as a child that is not a TextView, is logged and the
                            // bar stays as it was at that point.
                            Log.e(TAG, "Error: " + e.getMessage());
  			}
  		}
  	});    	
    }
	  
    /**
     * Shifts back by addDotsToPrevView to reach the label that gets the dots, appends "...", then
     * removes every later child. Example: start 3 with offset 1 marks child 2 and removes children
     * 3 onward.
     */
    private void removeArrowAndAddDots(int startRemoveFromChild, ViewGroup linearLayout, int addDotsToPrevView) {
      //remove arrow and add [...]
      startRemoveFromChild = startRemoveFromChild - addDotsToPrevView;
      String segmentName = ((TextView)linearLayout.getChildAt(startRemoveFromChild)).getText().toString();
      segmentName = segmentName + "...";						
      ((TextView)linearLayout.getChildAt(startRemoveFromChild)).setText(segmentName);
      startRemoveFromChild = startRemoveFromChild + 1;
      int total = linearLayout.getChildCount()-startRemoveFromChild;
      linearLayout.removeViews(startRemoveFromChild, total);
    }

    // Perform section tap if title is pressed (On Table Issue View)
    public View.OnClickListener onClickTableIssueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the title's group by building a click holder for its id, or an empty id when
            // no group is set; the context must be a ReaderActivityBase for the casts below.
            String groupId = "";
            if(groupItem != null) {
                groupId = groupItem.getGroupId();
            }

            ClickHolder clickHolder =
                    ((ReaderActivityBase)context)
                            .getClickHolderInstance(null, -1, 0L, groupId, 0, 0);

            // Marks the holder with open operation 1 and not yet opened; it replaces the
            // application's holder only when the two differ.
            clickHolder.setOpenOperation(1);
            clickHolder.setIsOpened(false);

            if (!clickHolder.isThisSame(readerLibApplicationBase.clickHolder)) {
                readerLibApplicationBase.clickHolder = clickHolder;
            }

            // Closes the drawer before opening content; with the navigation drawer in use, the
            // slider is expanded and, when groups do not fit, the group item is also clicked in
            // the drawer.
            readerLibApplicationBase.mDrawerLayout.closeDrawer(readerLibApplicationBase.drawer);

            ((ReaderActivityBase)context).getNavigationDrawer().runOpenContent();

            if (VarsBase.useNavigationDrawer) {
                ViewGroup mSliderLayout = (ViewGroup) ((ReaderActivityBase)context).findViewById(R.id.slider_layout);

                if (mSliderLayout != null) {
                    ((SliderLayout) mSliderLayout).expandView();
                }

                if (((ReaderActivityBase)context).getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                    ((ReaderActivityBase)context).getNavigationDrawer().groupItemPerformClick(groupItem, 1);
                }
            }
        }
    };
	  
}
