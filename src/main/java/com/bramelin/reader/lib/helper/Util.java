/*
 * Static helpers for a reader app's navigation drawer and content screens, working mostly on
 * shared state in the ReaderLibApplicationBase singleton and VarsBase statics. groupTheIssue turns
 * a feed's publication groups into GroupItem lists by matching issue group ids, saved tags and
 * config flags, and can append a default group. The lookup helpers walk the application's items
 * list and the content parent chain to find which group and position hold a piece of content. The
 * open helpers update the shared click holder and the current-selection fields, then hand off to
 * the activity or its navigation drawer. Colour, font and indicator getters prefer values from a
 * valid dynamic config file and otherwise fall back to app resources.
 */
package com.bramelin.reader.lib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.MailTo;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.billing.APIv3.util.IabHelper;
import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.DynamicFont;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.TitleSegment;
import com.bramelin.reader.lib.model.VarsBase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Log tag shared by every error and debug message in this class.
     */
    final static String TAG = Util.class.getSimpleName();
    
    /**
     * Maps null to the empty string so callers can concatenate or compare without a null check;
     * any non-null input, including an empty one, is returned as is.
     */
    public static String safeString(String inputString) {
        return inputString == null ? "" : inputString;
    }

    /**
     * The lint warning is suppressed because the newer API call is guarded by the runtime SDK
     * check below.
     */
    @SuppressLint("NewApi")
    public static void runJavaScript(WebView view, String androidUrl) {
        // Above JELLY_BEAN_MR2 (API 18) the string is run through evaluateJavascript with no
        // result callback; on older versions the same string is passed to loadUrl instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.evaluateJavascript(androidUrl, null);
        } else {
            view.loadUrl(androidUrl);
        }
    }    
    
    /**
     * Horizontal style shows a determinate bar; the dialog is only created and configured here, so
     * the caller must set the progress and call show().
     */
    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog p = new ProgressDialog(context);
        p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return p;
    }

    /**
     * Reads the user's stored permission string and keeps only the items of the group that pass
     * checkPermissionOnIssueList.
     */
    public static List<IContent> groupHavePermissions(GroupItem groupItem) {
        SharedPreferencesManager preferencesManager = SharedPreferencesManager.getSharedInstance();
        String permissions = preferencesManager.getUserPermissions();
        return checkPermissionOnIssueList(permissions, groupItem.getItems());
    }
    
    /**
     * Masks screenLayout down to its size bits; small and normal return true, while large, xlarge
     * and undefined sizes return false.
     */
    public static boolean isNotLargeDevice (Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL || screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
    
    /**
     * Returns a new list and leaves the input unchanged; only ContentFeed and ContentTagFeed items
     * are considered, so items of any other type are dropped.
     */
    public static List<IContent> checkPermissionOnIssueList(String userPermissions, List<IContent> items) {
        List<IContent> iContentList = new ArrayList<IContent>();
        for (IContent iContent : items) {
            if (iContent instanceof ContentFeed || iContent instanceof ContentTagFeed) {
                ContentFeed feed = (ContentFeed) iContent;
                // An item with no required permissions is kept for every user.
                if (TextUtils.isEmpty(feed.getRequiredPermissions())) {
                    iContentList.add(iContent);
                } else if (TextUtils.isEmpty(userPermissions)) {
                    iContentList.add(iContent);
                } else {
                    // Both strings are semicolon-separated. Example: required "a;b" and user "c;b"
                    // share "b", so the item is kept; with user "c" alone it is dropped.
                    String[] requiredPermissions = feed.getRequiredPermissions().split(";");
                    String[] userPermission = userPermissions.split(";");
                    permLoop:
                    for (String perm : requiredPermissions) {
                        for (String uPerm : userPermission) {
                            // Empty tokens, such as those from a leading or doubled semicolon,
                            // never count as a match.
                            if (!TextUtils.isEmpty(perm) && !TextUtils.isEmpty(uPerm)) {
                                if (perm.equals(uPerm)) {
                                    iContentList.add(iContent);
                                    // Leaves both loops at the first shared token, so an item
                                    // matching several permissions is added only once.
                                    break permLoop;
                                }
                            }
                        }
                    }
                }
            }
        }    
        return iContentList;
    }
    
    /**
     * Builds one GroupItem per publication group of the feed, fills it with matching issues or
     * tagged entries, filters the groups by config flags, and may append a default group. The
     * result is a new list in the feed's group order.
     */
    public static List<GroupItem> groupTheIssue(ContentFeed atomFeed){
        List<GroupItem> items = new ArrayList<GroupItem>();
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        ArrayList<ContentFeed.PublicationGroup> publicationGroups = atomFeed.getPublicationGroups();
        for (ContentFeed.PublicationGroup group : publicationGroups) {
            // Stays true only if every issue added to a publication group is free for the current
            // user; a group with no issues keeps the badge.
            Boolean showFreeBadge = true;
            GroupItem g = new GroupItem(group);
            // Looked up for every group but used only in the tag branch. A null result there
            // throws inside the try below and is only logged.
            ContentMyTagFeed contentMyTagFeed = app.tagsFeed.getDcsm().getContentTagsFeed(g.getGroupId());
            if (g.getType() == GroupItem.GroupTypePublication) {
                for (IContent issue : atomFeed.getAtomArray_AvailableOnly()) {
                    // An issue belongs to every group whose id appears among its
                    // semicolon-separated group ids.
                    String list[] = issue.getIssueGroups().split(";");
                    for (String groupId : list) {
                        if (!TextUtils.isEmpty(groupId)) {
                            if (groupId.equals(group.groupId)) {
                                if(!app.isIssueFreeForCurrentUser((ContentFeed) issue)) {
                                    showFreeBadge = false;
                                }
                                // An issue is added once per matching token, so an id listed twice
                                // in its group string adds the issue twice.
                                g.getItems().add(issue);
                            }
                        }
                    }
                }
            } else {
                try {
                    // A valid dynamic config file takes precedence: its showTags flag decides
                    // whether tag entries are added, and VarsBase.useTags is consulted only when
                    // no valid config file exists.
                    if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
                        // Add tags if dcf is valid
                        if (app.dynamicConfigFile.getShowTags()) {
                            SharedPreferencesManager manager = SharedPreferencesManager.getSharedInstance();
                            // Items end up ordered by the user's saved tag list first and by the
                            // tag feed's order second; entries whose tag matches no saved tag are
                            // left out.
                            for (Tag tag : manager.getTagsList(g.getGroupId())) {
                                for (IContent issue : contentMyTagFeed.getAtomArrayWithTags()) {
                                   if (issue != null && issue.getTagID() != null) {
                                       // Entries whose URL equals the tags feed URL itself are
                                       // skipped; only their tag ids are matched against saved
                                       // tags.
                                       if (!issue.getUrl().equals(VarsBase.getTagsFeedUrl())) {
                                           if (issue.getTagID().equals(tag.getId())) {
                                               g.getItems().add(issue);
                                           }
                                       }
                                   }
                                }
                            }
                        }
                    } else if (VarsBase.useTags) {
                        // Add tags when enabled in VarsBase
                        SharedPreferencesManager manager = SharedPreferencesManager.getSharedInstance();
                        for (Tag tag : manager.getTagsList(g.getGroupId())) {
                            for (IContent issue : contentMyTagFeed.getAtomArrayWithTags()) {
                               if (issue != null && issue.getTagID() != null) {
                                   if (!issue.getUrl().equals(VarsBase.getTagsFeedUrl())) {
                                       if (issue.getTagID().equals(tag.getId())) {
                                           g.getItems().add(issue);
                                       }
                                   }
                               }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
            // With a valid config file, only tag and publication groups are kept. When showTags is
            // on, the three fixed ids below are left out.
            if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
                if (g.getType() == GroupItem.GroupTypeTag || g.getType() == GroupItem.GroupTypePublication) {
                    g.setShowFreeBadge(showFreeBadge);
                    if (app.dynamicConfigFile.getShowTags()) {
                        if (!g.getGroupId().equals("leadership") && !g.getGroupId().equals("teacher")
                                && !g.getGroupId().equals("trainee")) {
                            // Do not add Leadership, Teacher, Trainee dynamic tags
                            items.add(g);
                        }
                    } else {
                        items.add(g);
                    }
                }
            } else {
                // Without a valid config file, tag groups are kept only when VarsBase.useTags is
                // set, while publication groups are kept either way; the fixed-id exclusion
                // depends on VarsBase.isTagsExist instead.
                if ((VarsBase.useTags == true && g.getType() == GroupItem.GroupTypeTag) || g.getType() == GroupItem.GroupTypePublication) {
                    g.setShowFreeBadge(showFreeBadge);
                    if (VarsBase.isTagsExist) {
                        if (!g.getGroupId().equals("leadership") && !g.getGroupId().equals("teacher")
                                && !g.getGroupId().equals("trainee")) {
                            // Do not add Leadership, Teacher, Trainee dynamic tags
                            items.add(g);
                        }
                    } else {
                        items.add(g);
                    }
                }
            }
        }

        // Default group for issues which are not part of any group
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        
        // The default group is built only when config files are enabled, the loaded file is valid
        // and its string list has a "defaultGroup" entry, whose value becomes the group title.
        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null
                && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("defaultGroup")) {
            // PublicationGroup is an inner class, so it needs the feed instance to be constructed.
            ContentFeed.PublicationGroup defaultGroup = atomFeed.new PublicationGroup();
            defaultGroup.colorString = "";
            defaultGroup.groupId = "default";
            defaultGroup.title = readerLibApplication.dynamicConfigFile.getStringList().get("defaultGroup");
            defaultGroup.type = GroupItem.GroupTypePublication;
            defaultGroup.selectedFontColor = "";
            defaultGroup.selectedBgColor = "";
            defaultGroup.unSelectedFontColor = "";
            defaultGroup.expandable = readerLibApplication.dynamicConfigFile.getDefaultGroupExpandable();
            // The default group asks to expand on start, but getExpandedGroupOnStart returns the
            // first match, so an earlier expandable group wins.
            defaultGroup.expandOnStart = true;
            GroupItem g = new GroupItem(defaultGroup);
            Boolean showFreeBadge = true;
            // The badge check runs over the root feed's available issues, not over the feed passed
            // in.
            for (IContent issue : readerLibApplication.rootFeed.getAtomArray_AvailableOnly()) {
                if(!app.isIssueFreeForCurrentUser((ContentFeed) issue)) {
                    showFreeBadge = false;
                }
            }
            g.setShowFreeBadge(showFreeBadge);
            // The group is added when the config asks for it always, or when no other group
            // survived. Example: two groups kept and the flag off, so nothing is added; zero
            // groups kept, so the default group is added with every available root issue.
            if (app.dynamicConfigFile.getAlwaysShowDefaultGroup() || items.size() == 0) {
                if (items.size() == 0) {
                    g.setItems(readerLibApplication.rootFeed.getAtomArray_AvailableOnly());
                } else {
                    // When other groups exist, only issues with an empty group string go here, so
                    // issues already shown in a group are not repeated.
                    List<IContent> itemsWithoutGroups = new ArrayList<IContent>();
                    for (IContent issue : readerLibApplication.rootFeed.getAtomArray_AvailableOnly()) {
                        if (TextUtils.isEmpty(issue.getIssueGroups())) {
                            itemsWithoutGroups.add(issue);
                        }
                    }
                    g.setItems(itemsWithoutGroups);
                }
                items.add(g);
            }
        }
        return items;
    }
    
    /**
     * Returns the first tag-type group in list order; a null or empty list, or one with no tag
     * group, yields null.
     */
    public static GroupItem getTagsGroupFromGroups(List<GroupItem> items) {
        if (items != null && items.size() > 0) {
            for (GroupItem item : items) {
                if (item.getType() == GroupItem.GroupTypeTag) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first group that is both flagged to expand on start and expandable, or null if
     * there is none.
     */
    public static GroupItem getExpandedGroupOnStart(List<GroupItem> items) {
        if (items != null && items.size() > 0) {
            for (GroupItem item : items) {
                if (item.isExpandOnStart() && item.isExpendable()) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Exact, case-sensitive id match on the first hit. The list must be non-null; null comes back
     * when nothing matches.
     */
    public static GroupItem getGroupByID(String name, List<GroupItem> groupItems) {
        GroupItem returnItem = null;
        for (GroupItem item : groupItems) {
            if (item.getGroupId().equals(name)) {
                returnItem = item;
                break;
            }
        }
        return returnItem;
    }
    
    /**
     * Counts positions only among visible groups, meaning groups that are non-empty or of tag
     * type. Example: [A empty publication, B with 3 issues, C empty tag] filters to [B, C], so "C"
     * gives 1 and "A" gives -1.
     */
    public static int getGroupIndexByIdWithoutEmptyGroup(String name, List<GroupItem> groupItems) {
        int returnItem = -1;
        List<GroupItem> endList = new ArrayList<GroupItem>();
        for (GroupItem gr : groupItems) {
            if (gr.getItems().size() > 0 || gr.getType() == GroupItem.GroupTypeTag) {
                endList.add(gr);
            }
        }
        for (int i = 0; i < endList.size(); i ++) {
            if (endList.get(i).getGroupId().equals(name)) {
                returnItem = i;
                break;
            }
        }
        return returnItem;
    }

    /**
     * Uses the same visibility filter as getGroupIndexByIdWithoutEmptyGroup, so the index from
     * there is below this count whenever it is not -1.
     */
    public static int getNumberOfVisibleGroups(List<GroupItem> groupItems) {
        List<GroupItem> endList = new ArrayList<GroupItem>();
        for (GroupItem gr : groupItems) {
            if (gr.getItems().size() > 0 || gr.getType() == GroupItem.GroupTypeTag) {
                endList.add(gr);
            }
        }
        return endList.size();
    }
    
    // Highlights every occurrence of text in txt, optionally also the last three characters
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    public static void searchFor(Context context, String text, TextView txt, boolean heightlighDots)
    {
      // Works on a fresh copy of the current text; removing every old background span first clears
      // highlights from an earlier search before the new ones are applied.
      final Spannable raw = new SpannableString(txt.getText());
      final BackgroundColorSpan[] spans = raw.getSpans(0, raw.length(), BackgroundColorSpan.class);

      for (final BackgroundColorSpan span : spans)
      {
         raw.removeSpan(span);
      }

      // Matching is case-insensitive because both sides are lowercased, and the indexes found are
      // then used on the original text.
      int index = TextUtils.indexOf(raw.toString().toLowerCase(), text.toLowerCase());

      while (index >= 0)
      {
         raw.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.drawer_item_selected)), 
         index, text.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         // The next search starts at the end of the previous match, so matches never overlap.
         // Example: searching "aa" in "aaaa" highlights 0–2 and 2–4, but in "aaa" only 0–2.
         index = TextUtils.indexOf(raw.toString().toLowerCase(), text.toLowerCase(), text.length() + index);
      }
      
      // Highlights the final three characters of the whole text, whether or not they matched.
      if (heightlighDots) {
          raw.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.drawer_item_selected)), raw.length()-3, raw.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // The TextView receives the rebuilt spannable, replacing its previous text object.
      txt.setText(raw);
    }

    public static boolean isTooLarge(TextView text, String newText) {
        // Measures the candidate text with the view's own paint, so font and size match what would
        // be drawn.
        float textWidth = text.getPaint().measureText(newText);
        // Equal width counts as too large. Before layout the measured width is 0, so every text is
        // reported as too large.
        return (textWidth >= text.getMeasuredWidth ());
    }

    /**
     * Returns whether the keyword occurs in the part of the sentence cut off by ellipsizing, taken
     * as everything after the visible prefix's length.
     */
    public static boolean searchWordExistInEllipsizedText(String trimmedText,
            String originalSentence, String keyword) {
        // Example: "Hello world" shown as "Hello" leaves " world" as the hidden part; with keyword
        // "wor" the result is true.
        String hiddenSentence = originalSentence.substring(trimmedText.length() > 0 ? trimmedText.length() : 0);
        // Only the hidden text is lowercased and the keyword is used as given, so callers pass it
        // already lowercased; an empty hidden part returns false.
        return !TextUtils.isEmpty(hiddenSentence) ? (hiddenSentence.toLowerCase().indexOf(keyword) != -1) : false;
    }

    /**
     * Appends a segment for the content, then recurses on the parent found by parent URL for as
     * long as that parent exists and has a non-empty title. The segments therefore run from the
     * given content upward, and the same Title object passed in is filled and returned.
     */
    public static Title getPathForCurrentContent(Content content, final Title title) {
        if (content != null) {
            title.addSegment(new TitleSegment(content));
            
            Content parent = content.getDcsm().getContentFeed(content.getParentUrl());
            
            if (parent != null && !TextUtils.isEmpty(parent.getTitle())) {
                getPathForCurrentContent(parent, title);
            }
        }
        return title;
    }

    /**
     * Acts only when the activity is a ContentWebViewBase: it updates the application's
     * current-selection fields for the content type, installs a click holder for the content's
     * group and position, and asks the activity to locate and show the page.
     */
    public static void openCurrentContent(ReaderActivityBase activity, Content content) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();

        GroupItem indexGroup = findIndexGroupForContent(content);
        int positionInGroup = findPositionInGroupForContent(content);
        // Stays empty when the content belongs to no known group, and that empty id is then passed
        // to the click holder.
        String groupId = "";
        if (indexGroup != null) {
            groupId = indexGroup.getGroupId();
        }
        if (activity instanceof ContentWebViewBase) {
            switch (content.getContentType()) {
            // Each case resets the selection fields that no longer apply; an issue clears both the
            // feed and the article, while an article leaves the feed and issue as they were.
            case article:
                readerLibApplication.currentSelectedArticle = (ContentArticle) content;
                break;
            case tocIndex:
            case feed:
                readerLibApplication.currentSelectedArticle = null;
                readerLibApplication.currentSelectedFeed = content;
                break;
            case issue:
                readerLibApplication.currentSelectedIssue = (ContentFeed) content;
                readerLibApplication.currentSelectedFeed = null;
                readerLibApplication.currentSelectedArticle = null;

                break;
            case rootfeed:
                readerLibApplication.currentSelectedArticle = null;
                readerLibApplication.currentSelectedFeed = content;
                break;
            default:
                // bad code, finish
                activity.finish();
                break;
            }

            ClickHolder clickHolder = activity.getClickHolderInstance(null, positionInGroup, 0, groupId, 0, 0);
            clickHolder.setOpenOperation(3);
            clickHolder.setIsOpened(false);
            // An equivalent holder already stored is kept, along with its state; only a different
            // one replaces it.
            if (!clickHolder.isThisSame(readerLibApplication.clickHolder)) {
                readerLibApplication.clickHolder = clickHolder;
            }

            ((ContentWebViewBase) activity).findCurrentContent();
            ((ContentWebViewBase) activity).showCurrentPage();

            if (VarsBase.useNavigationDrawer) {
                // The slider layout is optional in the activity's layout, so it is expanded only
                // when found.
                ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.slider_layout);
                if (viewGroup != null) {
                    ((SliderLayout) viewGroup).expandView();
                }
                // When the drawer cannot fit its groups, a click on the content's group is
                // simulated; the group may be null here when none was found.
                if (activity.getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                    activity.getNavigationDrawer().groupItemPerformClick(indexGroup, 1);
                }
            }
        }
    }

    /**
     * True only when config files are enabled, one is loaded and valid, and its
     * open-single-issue-group-as-issue flag is off.
     */
    public static boolean allowExpendViewWithOneIssue() {
        return VarsBase.useDynamicConfigFile 
                && ReaderLibApplicationBase.getInstance().dynamicConfigFile != null
                && ReaderLibApplicationBase.getInstance().dynamicConfigFile.isValid()
                && !ReaderLibApplicationBase.getInstance().dynamicConfigFile.getOpenSingleIssueGroupAsIssue();
    }

    /**
     * If more than one group include this issue, we take the first found group
     * @param content
     * @return
     */
    public static GroupItem findIndexGroupForContent(IContent content) {
        // Non-issue content is first resolved to its issue through foundIssue; if that fails, null
        // is returned.
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        if (content != null) {
            if (content.getContentType() != ContentType.issue) {
                content = foundIssue(content);
            }
            if (content != null) {
                // A tag feed carries its group directly, set by the open helpers through
                // setGroupItem, so no search is needed.
                if (content instanceof ContentMyTagFeed) {
                    return ((ContentMyTagFeed) content).getGroupItem();
                }
                for (int i = 0; i < readerLibApplication.items.size(); i++) {
                    for (IContent issue : readerLibApplication.items.get(i).getItems()) {
                        // Matches by getID(), while findPositionInGroupForContent matches by
                        // equals(), so the two lookups compare items differently.
                        if (content.getID().equals(issue.getID())) {
                            return readerLibApplication.items.get(i);
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * If more than one group include this issue, we take the position in the first found group
     * 
     * @param content
     * @return
     */
    public static int findPositionInGroupForContent(IContent content) {
        // Uses the same issue resolution as findIndexGroupForContent, and -1 means not found or a
        // tag feed, which has no position.
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        if (content != null) {
            if (content.getContentType() != ContentType.issue) {
                content = foundIssue(content);
            }
            if (content != null) {
                if (content instanceof ContentMyTagFeed) {
                    return -1;
                }
                for (int i = 0; i < readerLibApplication.items.size(); i++) {
                    for (int i1 = 0; i1 < readerLibApplication.items.get(i).getItems().size(); i1++) {
                        // The index is within the first group that contains the content, counted
                        // over all of that group's items, including empty groups that
                        // getGroupIndexByIdWithoutEmptyGroup would skip.
                        if (content.equals(readerLibApplication.items.get(i).getItems().get(i1))) {
                            return i1;
                        }
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * True when the root feed has at least one available issue; rootFeed must already be set.
     */
    public static boolean isSomeContentDownloaded(ReaderLibApplicationBase readerLibApplication) {
        return readerLibApplication.rootFeed.getAtomArray_AvailableOnly() != null
                && readerLibApplication.rootFeed.getAtomArray_AvailableOnly().size() > 0;
    }

    /**
     * Switches the active endpoint by copying the first or second set of container, root-feed id,
     * subscription service, domain and analytics id into the live VarsBase fields read elsewhere.
     */
    public static void setCurrentEndpoint(boolean isMainEndpoint) {
        if (isMainEndpoint) {
            VarsBase.container = VarsBase.firstContainer;
            VarsBase.rootFeedUUID = VarsBase.firstRootFeedUUID;
            VarsBase.subscriptionServiceName = VarsBase.firstsubscriptionServiceName;
            VarsBase.domain = VarsBase.firstDomain;
            VarsBase.googleAnalyticsID = VarsBase.firstGoogleAnalyticsID;
        } else {
            VarsBase.container = VarsBase.secondContainer;
            VarsBase.rootFeedUUID = VarsBase.secondRootFeedUUID;
            VarsBase.subscriptionServiceName = VarsBase.secondsubscriptionServiceName;
            VarsBase.domain = VarsBase.secondDomain;
            VarsBase.googleAnalyticsID = VarsBase.secondGoogleAnalyticsID;
        }

        // A loaded config file belongs to the old endpoint, so it is cleared and replaced with a
        // new one that downloads again; if none was loaded, nothing is fetched here.
        if (ReaderLibApplicationBase.getInstance().dynamicConfigFile != null) {
            ReaderLibApplicationBase.getInstance().dynamicConfigFile.clearEverything();
            // Setting the field to null first means that if the constructor throws, the field is
            // left null and not pointing at the cleared file.
            ReaderLibApplicationBase.getInstance().dynamicConfigFile = null;
            ReaderLibApplicationBase.getInstance().dynamicConfigFile = new DynamicConfigFile(ReaderLibApplicationBase.getInstance()
                    .getDataDirectory());
            ReaderLibApplicationBase.getInstance().dynamicConfigFile.download();
        }
    }

    /**
     * Widens the strip from which the left drawer can be swiped open to a fraction of the display
     * width. Example: 1080 px wide with 0.3 gives an edge of 324 px.
     */
    public static void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {
        if (activity == null || drawerLayout == null) {
            return;
        }
        try {
            // find ViewDragHelper and set it accessible
            Field leftDraggerField = drawerLayout.getClass().getSuperclass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);
            // find edgesize and set is accessible
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            edgeSizeField.getInt(leftDragger);
            // set new edgesize
            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            edgeSizeField.setInt(leftDragger, (int) (displaySize.x * displayWidthPercentage));
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }
    
    public static void moveDrawer(DrawerLayout drawerLayout, View drawer) {
        Method m;
        try {
            Log.d(TAG, "Looking method");
            // getDeclaredMethod finds only methods declared on the exact runtime class, not
            // inherited ones; a miss is printed and ignored.
            m = drawerLayout.getClass().getDeclaredMethod("moveDrawerToOffset", 
                    new Class[] { View.class, float.class });
            m.setAccessible(true);
            // An offset of 0.5 places the drawer half open.
            m.invoke(drawerLayout, drawer, 0.5f);
            Log.d(TAG, "Method invoke");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adding 0.5 makes a later (int) cast round to the nearest pixel instead of truncating.
     * Example: 10 dp at density 2.625 gives 26.75, which casts to 26, while 10 dp at 1.5 gives
     * 15.5, which casts to 15. The float returned is not rounded itself.
     */
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return  dp * scale + 0.5f;
    }
    
    /**
     * scaledDensity includes the user's font-size setting, so text sizes follow it; no rounding
     * offset is added.
     */
    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }
    
    /**
     * Inverse of dp2px without the 0.5 offset, for example 300 px at density 2 gives 150 dp.
     */
    public static float pxToDp(Resources resources, float px) {
        return px / resources.getDisplayMetrics().density;
    }
    
    public static float pxToDip(Resources resources, float px) {
        // Divides by dots per inch, so the result is in inches; for example 480 px at 480 dpi
        // gives 1.0.
        return px / resources.getDisplayMetrics().densityDpi;
    }
    
    public static float distanceY(Resources resources,float x1, float x2) {
        float dx = (x1-x2);
        // sqrt(dx*dx) is the absolute difference. Example: 100 and 40 at density 2 give 60 px,
        // returned as 30 dp.
        float distanceInPx = (float) Math.sqrt(dx*dx);
        return pxToDp(resources, distanceInPx);
    }
    
    /**
     * True on API 11 and above.
     */
    public static boolean hasHoneycomb() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * False for null content, for content with no issue above it, or when the issue has no print
     * pages.
     */
    public static boolean checkPrintPagesExist(IContent currentContent) {
        boolean result = false;
        if (currentContent != null) {
            ContentFeed issue = foundIssue(currentContent);
            if (issue != null) {
                result = issue.isPrintPagesAvailable();
            }        
        }
        return result;
    }
    
    /**
     * Walks up the parent chain until it reaches content of issue type and returns it as a
     * ContentFeed; the argument must be non-null.
     */
    public static ContentFeed foundIssue(IContent currentContent) {
        ContentFeed result = null;
        if (currentContent.getContentType() == ContentType.issue) {
            result = (ContentFeed) currentContent;
        } else {
            // Top-level content with no parent URL has no issue, so the walk ends with null.
            if (TextUtils.isEmpty(currentContent.getParentUrl())) {
                result = null;
            } else {
                // Tag articles are reached through their parent's id in the tag feeds, while other
                // content is reached through its parent URL.
                if (currentContent instanceof ContentTagArticle) {
                    result = foundIssue(currentContent.getDcsm().
                            getContentTagFeedById(((ContentTagArticle)currentContent).getParentId()));
                } else {
                    result = foundIssue(currentContent.getDcsm().
                            getContentFeed(currentContent.getParentUrl()));
                }
            }
        }
        return result;
    }

    public static AlertDialog missingInternetConnectionDialog(ReaderActivityBase readerActivityBase,
            DialogInterface.OnClickListener onRetryListener, DialogInterface.OnClickListener onCancelListener) {
        // The title is a fixed English string, while the message comes from a string resource.
        return showDialogMessage(readerActivityBase, "No connection",
                readerActivityBase.getResources().getString(R.string.no_network_connection_toast),
                onRetryListener, onCancelListener);
    }

    /**
     * Show dialog message
     * @param readerActivityBase
     * @param title
     * @param message
     * @param onRetryListener
     * @param onCancelListener
     */
    public static AlertDialog showDialogMessage(ReaderActivityBase readerActivityBase, String title, String message,
            DialogInterface.OnClickListener onRetryListener, DialogInterface.OnClickListener onCancelListener) {
        AlertDialog dialog = null;
        // No dialog is built for a finishing activity and null is returned, so callers must check
        // the result before using it.
        if (!readerActivityBase.isFinishing()) {
            // The dialog is not cancelable, so back or an outside touch won't dismiss it; only the
            // Retry and Cancel buttons close it, and either listener may be null.
            dialog = new AlertDialog.Builder(readerActivityBase).setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setCancelable(false)
                    .setNeutralButton("Retry", onRetryListener)
                    .setNegativeButton("Cancel", onCancelListener).create();
            dialog.show();
        }
        return dialog;
    }

    /**
     * Compares only against the first tag group in the application's items; false when there is no
     * tag group.
     */
    public static boolean IsTagsGroup(ReaderLibApplicationBase readerLibApplicationBase, String groupID) {
       GroupItem groupItem = getTagsGroupFromGroups(readerLibApplicationBase.items);
       if (groupItem != null) {
           return groupItem.getGroupId().equals(groupID);
       }
       return false;
    }
    
    /**
     * Returns one {productId, price} object per issue product, in sorted id order, skipping
     * products without a price. In every failure or unsupported case it returns an empty array
     * rather than null.
     */
    public static JSONArray getProductsListInJson(ContentFeed currentSelectedIssue) {
        JSONArray products = null;
        if (currentSelectedIssue != null && currentSelectedIssue.getIssueProducts() != null) {
            try {
                products = new JSONArray();
                Collection<String> unsorted = currentSelectedIssue.getIssueProducts();
                List<String> sorted = Util.asSortedList(unsorted);
                // The products manager is created lazily on first use and stored on the
                // application for later calls.
                if (ReaderLibApplicationBase.getInstance().productsManager == null) {
                    ReaderLibApplicationBase.getInstance().productsManager = new ProductsManager(ReaderLibApplicationBase.getInstance());
                }
                BillingService billingService = ReaderLibApplicationBase.getInstance().productsManager.getBillingService();
                // Prices are fetched only when billing is supported and the build manufacturer is
                // not the excluded value; otherwise the array stays empty.
                if (billingService != null && billingService.checkBillingSupported() && !Build.MANUFACTURER.equals("Amazon")) {
                    IabHelper iabHelper = billingService.getmHelper();
                    for (String productSt : sorted) {
                        JSONObject product = new JSONObject();
                        product.put("productId", productSt);
                        String value = "";
                        if (iabHelper != null) {
                            try {
                                // Subscription ids are priced with the "subs" type and all other
                                // ids with "inapp".
                                if (BillingService.isSubscriptionProductId(productSt)) {
                                    value = iabHelper.getPricesDev(productSt, "subs");
                                } else {
                                    value = iabHelper.getPricesDev(productSt, "inapp");
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                Log.e(TAG, "Error: " + e.getMessage());
                            }
                        }
                        if (!TextUtils.isEmpty(value)) {
                            product.put("price", value);
                            products.put(product);
                        }
                     }
                }
                return products;
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
        products = new JSONArray();
        return products;
    }
    
    
    /**
     * Sorts a new list in natural order and leaves the input collection unchanged; for strings
     * this is character order, so "b10" comes before "b9".
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list);
        return list;
      }

    public static int getStatusBarHeight(Activity activity){
        int result = 0;
          if (activity != null) {
              Rect rectgle= new Rect();
              Window window= activity.getWindow();
              window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
              // The top of the visible display frame is taken as the status bar height; a null
              // activity gives 0.
              result= rectgle.top;
          }
          return result;
    }
    
    public static int getNavigationBarKindleRightSideWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mWMgr = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        mWMgr.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int right = 0;
        Rect rectgle= new Rect();
        Window window= activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        right= rectgle.right;
        // Full display width minus the right edge of the visible frame gives the width taken on
        // the right side. Example: 1280 − 1200 = 80 px, and 0 when nothing occupies that side.
        return (width - right);
    }
    
    /**
     * Opens a drawer group. Tag groups open their tag feed, or their only entry when the config
     * allows; other groups get a bare open operation. Each path then updates the shared click
     * holder, closes the drawer according to the group-selection flags, and lets the navigation
     * drawer perform the open.
     */
    public static void openAllIssueOrMyTags(ReaderLibApplicationBase readerLibApp, ReaderActivityBase activity,
            GroupItem group) {
        if (group.getType() == GroupItem.GroupTypeTag) {
            // Position -1 marks a click on the group itself, not on one of its items.
            final ClickHolder clickHolder = activity.getClickHolderInstance(null, -1, 0, group.getGroupId(), 0, 0);
            ContentMyTagFeed contentMyTagFeed = readerLibApp.tagsFeed.getDcsm().getContentTagsFeed(group.getGroupId());
            // Linking the group lets findIndexGroupForContent return it directly for this tag
            // feed.
            contentMyTagFeed.setGroupItem(group);
            // With a valid config, exactly one item and the single-tag-group flag on, that item is
            // opened directly at position 0; otherwise the whole tag feed is opened.
            if (readerLibApp.dynamicConfigFile != null && readerLibApp.dynamicConfigFile.isValid() && group.getItems().size() == 1
                    && readerLibApp.dynamicConfigFile.getOpenSingleTagGroupAsIssue()) {
                clickHolder.setOpenOperation((ContentTagFeed) group.getItems().get(0), 3);
                clickHolder.setPosition(0);
            } else {
                clickHolder.setOpenOperation(contentMyTagFeed, 3);
            }
            // Clicking the group that is already current toggles the expanded state on the
            // existing holder; if the new holder differs in other respects, it then replaces the
            // toggled one below.
            if (readerLibApp.clickHolder != null && readerLibApp.clickHolder.isThisSameGroup(clickHolder)) {
                readerLibApp.clickHolder.changeExpandState();
            }
            
            if (readerLibApp.clickHolder == null) {
                readerLibApp.clickHolder = clickHolder;
            } else if (!clickHolder.isThisSame(readerLibApp.clickHolder)) {
                readerLibApp.clickHolder = clickHolder;
            }
            // With a valid config file, closing depends on the tablet or phone flag; without one,
            // the drawer is closed every time.
            if (VarsBase.useDynamicConfigFile && readerLibApp.dynamicConfigFile != null && readerLibApp.dynamicConfigFile.isValid()) {
                if (readerLibApp.isTabletDevice()) {
                    if (readerLibApp.dynamicConfigFile.getHideMenuAfterGroupSelectionTablet()) {
                        readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
                    }
                } else {  // Phone
                    if (readerLibApp.dynamicConfigFile.getHideMenuAfterGroupSelectionPhone()) {
                        readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
                    }
                }
            } else {
                readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
            }
            activity.getNavigationDrawer().runOpenContent();
        } else {
            final ClickHolder clickHolder = activity.getClickHolderInstance(null, -1, 0, group.getGroupId(), 0, 0);
            // Non-tag groups set an open operation with no content object, unlike the tag branch
            // above.
            clickHolder.setOpenOperation(1);
            if (readerLibApp.clickHolder != null && readerLibApp.clickHolder.isThisSameGroup(clickHolder)) {
                readerLibApp.clickHolder.changeExpandState();
            }
            if (readerLibApp.clickHolder == null) {
                readerLibApp.clickHolder = clickHolder;
            } else if (!clickHolder.isThisSame(readerLibApp.clickHolder)) {
                readerLibApp.clickHolder = clickHolder;
            }
            if (VarsBase.useDynamicConfigFile && readerLibApp.dynamicConfigFile != null && readerLibApp.dynamicConfigFile.isValid()) {
                if (readerLibApp.isTabletDevice()) {
                    if (readerLibApp.dynamicConfigFile.getHideMenuAfterGroupSelectionTablet()) {
                        readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
                    }
                } else {  // Phone
                    if (readerLibApp.dynamicConfigFile.getHideMenuAfterGroupSelectionPhone()) {
                        readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
                    }
                }
            } else {
                readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
            }
       
            activity.getNavigationDrawer().runOpenContent();
        }
    }

    /**
     * Same flow as openAllIssueOrMyTags for tag groups, except that closing the drawer follows the
     * issue-selection flags. Non-tag groups open their first issue's print page or article and
     * leave the drawer open.
     */
    public static void openFirstIssueOrMyTags(ReaderLibApplicationBase readerLibApp,
            ReaderActivityBase activity, GroupItem group) {
        if (group.getType() == GroupItem.GroupTypeTag) {
            final ClickHolder clickHolder = activity.getClickHolderInstance(null, -1, 0, group.getGroupId(), 0, 0);
            ContentMyTagFeed contentMyTagFeed = readerLibApp.tagsFeed.getDcsm().getContentTagsFeed(group.getGroupId());
            contentMyTagFeed.setGroupItem(group);
            if (readerLibApp.dynamicConfigFile != null && readerLibApp.dynamicConfigFile.isValid() && group.getItems().size() == 1
                    && readerLibApp.dynamicConfigFile.getOpenSingleTagGroupAsIssue()) {
                clickHolder.setOpenOperation((ContentTagFeed) group.getItems().get(0), 3);
                clickHolder.setPosition(0);
            } else {
                clickHolder.setOpenOperation(contentMyTagFeed, 3);
            }
            
            if (readerLibApp.clickHolder != null && readerLibApp.clickHolder.isThisSameGroup(clickHolder)) {
                readerLibApp.clickHolder.changeExpandState();
            }
            if (readerLibApp.clickHolder == null) {
                readerLibApp.clickHolder = clickHolder;
            } else if (!clickHolder.isThisSame(readerLibApp.clickHolder)) {
                readerLibApp.clickHolder = clickHolder;
            }
            if (VarsBase.useDynamicConfigFile && readerLibApp.dynamicConfigFile != null && readerLibApp.dynamicConfigFile.isValid()) {
                if (readerLibApp.isTabletDevice()) {
                    if (readerLibApp.dynamicConfigFile.getHideMenuAfterIssueSelectionTablet()) {
                        readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
                    }
                } else {  // Phone
                    if (readerLibApp.dynamicConfigFile.getHideMenuAfterIssueSelectionPhone()) {
                        readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
                    }
                }
            } else {
                readerLibApp.mDrawerLayout.closeDrawer(readerLibApp.drawer);
            }
            activity.getNavigationDrawer().runOpenContent();
        } else {
            // The group must have at least one item, and its first item must be a ContentFeed.
            final ContentFeed issue = (ContentFeed) group.getItems().get(0);
            final ClickHolder clickHolder = activity.getClickHolderInstance(null, -1, 0, group.getGroupId(), 0, 0);
            if (readerLibApp.clickHolder != null && readerLibApp.clickHolder.isThisSameGroup(clickHolder)) {
                readerLibApp.clickHolder.changeExpandState();
            }
            if (readerLibApp.clickHolder == null) {
                readerLibApp.clickHolder = clickHolder;
            } else if (!clickHolder.isThisSame(readerLibApp.clickHolder)) {
                readerLibApp.clickHolder = clickHolder;
            }
            activity.getNavigationDrawer().openPrintPageOrArticle(issue, clickHolder);
        }
    }
    
    /**
     * The CMS-colour flag applies only with a valid config file; otherwise false.
     */
    public static boolean isGroupColorFromCMS() {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                && readerLibApplication.dynamicConfigFile.isValid() ? readerLibApplication.dynamicConfigFile.getTakeGroupColorFromCMS() : false;
    }
    
    /**
     * Picks the selected or unselected arrow image from the config file's images and falls back to
     * the bundled arrow when the key is absent or no valid config exists; a null view is ignored.
     */
    public static void setIndicator(ImageView indicator, Boolean isSelected) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        if (indicator != null) {
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                    && readerLibApplication.dynamicConfigFile.isValid()) {
                if (isSelected) {
                    if (readerLibApplication.dynamicConfigFile.getImages().containsKey("leftsideMenuGroupRightArrowSelected")) {
                        DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("leftsideMenuGroupRightArrowSelected");
                        image.loadImage(indicator);
                    } else {
                        indicator.setImageResource(R.drawable.ic_action_next_item);
                    }
                } else {
                    if (readerLibApplication.dynamicConfigFile.getImages().containsKey("leftsideMenuGroupRightArrowUnselected")) {
                        DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("leftsideMenuGroupRightArrowUnselected");
                        image.loadImage(indicator);
                    } else {                        
                        indicator.setImageResource(R.drawable.ic_action_next_item);
                    }
                }
            } else {
                indicator.setImageResource(R.drawable.ic_action_next_item);
            }
        }
    }
    
    /**
     * Resolution order: config colour for the selected or unselected key, then the resource
     * colour. A colour string that Color.parseColor can't read throws IllegalArgumentException
     * instead of falling back.
     */
    public static int getBackgroundGroupColor(Boolean isSelected) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
            && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getColorsList() != null ? 
                    isSelected ? 
                            readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupBackgroundSelected") ?
                                    Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                            .get("leftSideMenuGroupBackgroundSelected")) : 
                                                getNativeBackgroundGroupColor(readerLibApplication.getResources(), isSelected) :
                    readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupBackgroundUnselected") ? 
                            Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                    .get("leftSideMenuGroupBackgroundUnselected")) : getNativeBackgroundGroupColor(readerLibApplication.getResources(), isSelected) 
                    : getNativeBackgroundGroupColor(readerLibApplication.getResources(), isSelected);
    }
    
    /**
     * Resource fallback for group backgrounds: the selected colour for selected groups, the header
     * background colour otherwise.
     */
    public static int getNativeBackgroundGroupColor(Resources resources, Boolean isSelected) {
        return isSelected ? resources.getColor(R.color.drawer_item_selected) : resources.getColor(R.color.drawer_item_header_background);
    }
    
    /**
     * Same lookup order as getBackgroundGroupColor, using the group text colour keys and
     * getNativeTextColor as the fallback.
     */
    public static int getTextGroupColor(Boolean isSelected) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getColorsList() != null ? 
                        isSelected ? readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupTextColorSelected") ?
                             Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                        .get("leftSideMenuGroupTextColorSelected")) : 
                                                    getNativeTextColor(readerLibApplication.getResources(), isSelected) :
               readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuGroupTextColorUnselected") ? 
                        Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                .get("leftSideMenuGroupTextColorUnselected")) : getNativeTextColor(readerLibApplication.getResources(), isSelected)
                        : getNativeTextColor(readerLibApplication.getResources(), isSelected);
    }
    
    public static int getNativeTextColor(Resources resources, Boolean isSelected) {
        // Selected text uses the highlight colour and unselected text uses black.
        return isSelected ? resources.getColor(R.color.drawer_title_highlight) : resources.getColor(R.color.black);
    }
    

    /**
     * Same lookup order as the other colour getters, using the toolbar breadcrumb keys.
     */
    public static int getTextBreadcrumbColor(Boolean isSelected) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                    && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getColorsList() != null ? 
                        isSelected ? 
                                readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorSelected") ?
                                Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                                .get("toolbarBreadcrumbTextColorSelected")) 
                                     : getNativeTextBreadcrumbColor(readerLibApplication.getResources(), isSelected) :
                   readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorUnselected") ? 
                                 Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                .get("toolbarBreadcrumbTextColorUnselected")) : getNativeTextBreadcrumbColor(readerLibApplication.getResources(), isSelected)
                            : getNativeTextBreadcrumbColor(readerLibApplication.getResources(), isSelected);
    }
    
    public static int getNativeTextBreadcrumbColor(Resources resources, Boolean isSelected) {
        return isSelected ? resources.getColor(R.color.drawer_title_highlight) : resources.getColor(R.color.drawer_title_breadcrumb_color);
    }
    
    /**
     * Same lookup order as the other colour getters, using the drawer item text keys.
     */
    public static int getTextItemColor(Boolean isSelected) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                    && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getColorsList() != null ? 
                        isSelected ? 
                                readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemTextColorSelected") ?
                                Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                        .get("leftSideMenuItemTextColorSelected")) : 
                                            getNativeTextItemColor(readerLibApplication.getResources(), isSelected) :
                            readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemTextColorUnselected") ? 
                                Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                        .get("leftSideMenuItemTextColorUnselected")) : 
                                getNativeTextItemColor(readerLibApplication.getResources(), isSelected) : 
                                    getNativeTextItemColor(readerLibApplication.getResources(), isSelected); 
    }
    
    
    /**
     * Has only one key; the fallback is the unselected item text colour, which is black.
     */
    public static int getTextTableIssueColor() {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                    && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getColorsList() != null ? 
                        readerLibApplication.dynamicConfigFile.getColorsList().containsKey("issueTableItemTextColor") ?
                                        Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                        .get("issueTableItemTextColor")) 
                                    : getNativeTextItemColor(readerLibApplication.getResources(), false)
                                    : getNativeTextItemColor(readerLibApplication.getResources(), false); 
    }
    
    /**
     * Returns the same values as getNativeTextColor.
     */
    public static int getNativeTextItemColor(Resources resources, Boolean isSelected) {
        return isSelected ? resources.getColor(R.color.drawer_title_highlight) : resources.getColor(R.color.black);
    }
    
    /**
     * Same lookup order as the other colour getters, using the drawer item background keys.
     */
    public static int getBackgroundItemColor(Boolean isSelected) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                    && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getColorsList() != null ? 
                        isSelected ? 
                            readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemBackgroundSelected") ? Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                    .get("leftSideMenuItemBackgroundSelected")) : getNativeBackgroundItemColor(readerLibApplication.getResources(), isSelected) : 
                                    readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemBackgroundUnselected") ? Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList()
                                    .get("leftSideMenuItemBackgroundUnselected")) : getNativeBackgroundItemColor(readerLibApplication.getResources(), isSelected) : getNativeBackgroundItemColor(readerLibApplication.getResources(), isSelected); 
    }
    
    public static int getNativeBackgroundItemColor(Resources resources, Boolean isSelected) {
        return isSelected ? resources.getColor(R.color.drawer_item_issue_selected) : resources.getColor(R.color.white);
    }
    
    /**
     * Without a valid config file thumbnails are shown; with one, the tablet or phone flag
     * decides.
     */
    public static Boolean getShowIssueThumbnails() {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null 
                && readerLibApplication.dynamicConfigFile.isValid() ? readerLibApplication.isTabletDevice() ? 
                        readerLibApplication.dynamicConfigFile.getShowIssueThumbnailsTablet() :
                            readerLibApplication.dynamicConfigFile.getShowIssueThumbnailsPhone() : Boolean.valueOf(true);
    }
    
    /**
     * Font lookup has two steps: the fonts map turns the item-text key into a font file name, and
     * the font-files map turns that name into a DynamicFont. If either step misses, the regular
     * bundled font is used.
     */
    public static void setFontsForItem(TextView txt) {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        if(VarsBase.useDynamicConfigFile && app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
            if (app.dynamicConfigFile.getFonts() != null && app.dynamicConfigFile.getFontsFiles() != null) {
                if (app.dynamicConfigFile.getFonts().containsKey("leftSideMenuItemText") && 
                      app.dynamicConfigFile.getFontsFiles().containsKey(app.dynamicConfigFile.getFonts().get("leftSideMenuItemText"))) {
                    DynamicFont font = app.dynamicConfigFile.getFontsFiles().get(app.dynamicConfigFile.getFonts().get("leftSideMenuItemText"));
                    font.loadFont(txt);
                } else {
                    setDefaultFontsForItem(txt, app.getResources()); 
                }
            } else {
                setDefaultFontsForItem(txt, app.getResources());
            }
        } else {
            setDefaultFontsForItem(txt, app.getResources());
        }
    }
    
    /**
     * Same two-step lookup as setFontsForItem, using the issue table key and the regular fallback.
     */
    public static void setFontsForTableIssueItem(TextView txt) {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        if(VarsBase.useDynamicConfigFile && app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
            if (app.dynamicConfigFile.getFonts() != null && app.dynamicConfigFile.getFontsFiles() != null) {
                if (app.dynamicConfigFile.getFonts().containsKey("issueTableItemText") && 
                      app.dynamicConfigFile.getFontsFiles().containsKey(app.dynamicConfigFile.getFonts().get("issueTableItemText"))) {
                    DynamicFont font = app.dynamicConfigFile.getFontsFiles().get(app.dynamicConfigFile.getFonts().get("issueTableItemText"));
                    font.loadFont(txt);
                } else {
                    setDefaultFontsForItem(txt, app.getResources()); 
                }
            } else {
                setDefaultFontsForItem(txt, app.getResources());
            }
        } else {
            setDefaultFontsForItem(txt, app.getResources());
        }
    }
        
    private static void setDefaultFontsForItem(TextView txt, Resources res) {
        // A new Typeface is loaded from assets on every call, even when the view is null and the
        // font goes unused.
        Typeface type = Typeface.createFromAsset(res.getAssets(), res.getString(R.string.fonts_regular_path));
        if (txt != null) {
            txt.setTypeface(type);
        }
    }
    
    /**
     * Same two-step lookup as setFontsForItem, using the group key with the bold font as the
     * fallback.
     */
    public static void setFontsForGroup(TextView txt) {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        if(VarsBase.useDynamicConfigFile && app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
            if (app.dynamicConfigFile.getFonts() != null && app.dynamicConfigFile.getFontsFiles() != null) {
                if (app.dynamicConfigFile.getFonts().containsKey("leftSideMenuGroupText") && 
                      app.dynamicConfigFile.getFontsFiles().containsKey(app.dynamicConfigFile.getFonts().get("leftSideMenuGroupText"))) {
                    DynamicFont font = app.dynamicConfigFile.getFontsFiles().get(app.dynamicConfigFile.getFonts().get("leftSideMenuGroupText"));
                    font.loadFont(txt);
                } else {
                    setDefaultFontsForGroup(txt, app.getResources());
                }
            } else {
                setDefaultFontsForGroup(txt, app.getResources());
            }
        } else {
            setDefaultFontsForGroup(txt, app.getResources());
        }
    }
    
    /**
     * Free-issue badges are hidden unless a valid config file turns them on.
     */
    public static Boolean isFreeIssueBadgesShown() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        return VarsBase.useDynamicConfigFile && app.dynamicConfigFile != null && 
                app.dynamicConfigFile.isValid() ? app.dynamicConfigFile.getIsFreeIssueBadgesShown() : Boolean.valueOf(false);  
    }
    
    
    private static void setDefaultFontsForGroup(TextView txt, Resources res) {
        Typeface type = Typeface.createFromAsset(res.getAssets(), res.getString(R.string.fonts_bold_path));
        if (txt != null) {
            txt.setTypeface(type);
        }
    }
    

    /**
     * Opens an email chooser with a support message for the given address
     * @param activity
     * @param mailTo
     * @throws PackageManager.NameNotFoundException 
     */
    public static void sentEmail(final Activity activity, String mailTo) throws PackageManager.NameNotFoundException {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        // The prefix check ignores case, so "MailTo:x" is accepted as is, while a bare address
        // gets the prefix before MailTo parses it.
        if (!mailTo.toLowerCase().startsWith("mailto:")) {
            mailTo = "mailto:"+ mailTo;
        }
        MailTo mt = MailTo.parse(mailTo);            
         // getPackageInfo on the app's own package is where the declared NameNotFoundException
         // would come from; it propagates to the caller.
         PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
         String subject = activity.getResources().getString(R.string.app_name) + " app support";
         // The body starts with blank lines for the user's message, followed by app name and
         // version, OS release, device brand and model, and the install id.
         String message = "\n\n\n----------------------\n" +
                "(Please leave the following information in order to help us assist you)\n";
         message += "Application: " + activity.getResources().getString(R.string.app_name) + " ver:" + packageInfo.versionName + "\n";
         message += "OS: " + "Android "+Build.VERSION.RELEASE+ "\n";
         message += "Device: " + Build.BRAND + " " + Build.MODEL + "\n";
         message += "App Install ID: " + ReaderLibApplicationBase.getDeviceID() + "\n"; 
         Intent emailIntent = readerLibApplication.createEmailIntent();
      
         emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
         emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
         emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
         // The chooser wrapper lets the user pick a mail app; both intents come from the
         // application object.
         activity.startActivity(readerLibApplication.createEmailChooserIntent(emailIntent));
    }
    
 // Strips characters below 32, U+2028, U+2029 and U+FFFF from a string
    public static String removeUnprintableAscii(String cs) 
    { 
        // Null input gives the empty string; dropped characters are logged one by one.
        if( cs == null) return ""; 
        String tmp = ""; 
        int sz = cs.length(); 
        for( int i = 0; i < sz; i++){ 
            if(isAsciiPrintable(cs.charAt(i))){ 
            	tmp += cs.charAt(i); 
            } else {
            	Log.e(TAG, "Bad Char: " + cs.charAt(i));}
            }
        return tmp; 
    } 
    
    public static boolean isAsciiPrintable(char ch) 
    { 
        // Despite the name, every char from 32 up to 65534 passes except the two separators, so
        // non-ASCII letters such as 'é' are kept.
        return ch >= 32 && ch < 65535 && (ch != '\u2029') && (ch != '\u2028');  
    }
    

    /**
     * An intent with the action, aimed at the first service that answers it, or null when none does.
     */
    public static Intent firstServiceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        // Flags 0 applies no extra filtering to the query.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        // The first result is taken in the order the package manager returns it, so with several
        // matching services the choice follows that order.
        ServiceInfo info = services.get(0).serviceInfo;
        // Setting the component makes the intent explicit for that service's package and class.
        intent.setComponent(new ComponentName(info.packageName, info.name));
        return intent;
    }
}
