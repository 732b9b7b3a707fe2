/*
 * Robolectric tests that seed the application's tags feed and the shared-preferences tag store for
 * a group, open TagsManagerBase as an activity, and check its adapter, choice list, clear-all
 * button and saved lists. Both tests call feedHas and save before building the activity, so the
 * activity opens with the seeded data. The small builders make every tag with one colour and an
 * explicit local id, so assertions can compare names and ids.
 */
package com.bramelin.reader.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.GroupTag;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.tags.TagsAdapter;
import com.obrelio.drawer.Host;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules TagsManagerBase and TagsAdapter keep: the saved tags of a group are matched against
 * the group's tags in the tags feed, and changes are saved, in order, for that group alone.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsManagerBaseTest {

    private static final String GROUP = "group-a";
    private static final String OTHER_GROUP = "group-b";

    @Test
    public void savedTagsAreMatchedAgainstTheGroupsTagsInTheFeed() {
        // News is the only compulsory tag; its local ids 1 to 3 are the ones the feed supplies.
        GroupTag topics = groupTag(tag("news", "News", true, 1), tag("culture", "Culture", false, 2),
                tag("science", "Science", false, 3));
        feedHas(GROUP, topics);
        // Saved earlier: a renamed tag and one the feed no longer has; the compulsory one is missing.
        save(GROUP, tag("gone", "Gone", false, 8), tag("culture", "Old name", false, 9));

        TagsManagerBase manager = Robolectric.buildActivity(TagsManagerBase.class).setup().get();

        // Expected merge: News is added although unsaved, Gone is dropped, and Culture takes the
        // feed's name.
        assertEquals("[News, Culture]", Host.tagNames(adapter(manager).getData()));
        // The merged list must also be written back to preferences, not just shown.
        assertEquals("[News, Culture]", Host.tagNames(SharedPreferencesManager.getSharedInstance().getTagsList(GROUP)));
        // Culture carries the feed's local id 2 rather than the saved 9.
        assertEquals(2L, adapter(manager).getData().get(1).getLocalID());
        // The choice list offers only what is not chosen yet: the header and Science.
        assertEquals(2, manager.getChoiceContent().getChildCount());
        // Chosen tags get no view in the choice list, looked up by tag id.
        assertNull(manager.getChoiceContent().findViewWithTag("culture"));
        // Visible here while Culture, a non-compulsory tag, is chosen.
        assertEquals(View.VISIBLE, manager.findViewById(R.id.tags_clear_all).getVisibility());
    }

    @Test
    public void orderAndRemovalsAreSavedForTheOpenGroupOnly() {
        feedHas(GROUP, groupTag(tag("news", "News", true, 1), tag("culture", "Culture", false, 2),
                tag("science", "Science", false, 3)));
        save(GROUP, tag("news", "News", true, 1), tag("culture", "Culture", false, 2), tag("science", "Science", false, 3));
        // Left alone by the test, then checked at the end to prove changes stay in the open group.
        save(OTHER_GROUP, tag("culture", "Culture", false, 2));

        TagsManagerBase manager = Robolectric.buildActivity(TagsManagerBase.class).setup().get();
        TagsAdapter adapter = adapter(manager);
        // Moving position 2 to 0 gives Science, News, Culture; the drop with Science's local id 3
        // is what the test expects to save that order.
        adapter.move(2, 0);
        adapter.onDrop(3L);
        assertEquals("[Science, News, Culture]", Host.tagNames(SharedPreferencesManager.getSharedInstance().getTagsList(GROUP)));

        // Clearing keeps only the compulsory News, and the button hides once nothing removable is
        // left.
        manager.findViewById(R.id.tags_clear_all).performClick();
        assertEquals("[News]", Host.tagNames(SharedPreferencesManager.getSharedInstance().getTagsList(GROUP)));
        assertEquals(View.INVISIBLE, manager.findViewById(R.id.tags_clear_all).getVisibility());
        assertEquals("[Culture]", Host.tagNames(SharedPreferencesManager.getSharedInstance().getTagsList(OTHER_GROUP)));
    }

    /**
     * Also points the application's click holder at the group and empties its item list before the
     * activity reads them.
     */
    private static void feedHas(String groupId, GroupTag groupTag) {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        groupTag.setGroupId(groupId);
        app.tagsFeed.getDcsm().getContentTagsFeed(groupId).getTags().add(groupTag);
        app.clickHolder = new ClickHolder(null, -1, 0, groupId, 0, 0);
        app.items = new ArrayList<GroupItem>();
    }

    private static void save(String groupId, Tag... tags) {
        SharedPreferencesManager.getSharedInstance().saveTagsList(new CopyOnWriteArrayList<Tag>(tags), groupId);
    }

    private static GroupTag groupTag(Tag... tags) {
        GroupTag groupTag = new GroupTag();
        groupTag.setId("topics");
        groupTag.setName("Topics");
        groupTag.setTags(new CopyOnWriteArrayList<Tag>(tags));
        return groupTag;
    }

    private static Tag tag(String id, String name, boolean compulsory, long localId) {
        Tag tag = new Tag();
        tag.setId(id);
        tag.setName(name);
        tag.setColor("#FF336699");
        tag.setCompulsory(compulsory);
        tag.setLocalID(localId);
        return tag;
    }

    private static TagsAdapter adapter(TagsManagerBase manager) {
        // The tag list is the RecyclerView with id android.R.id.list, so its adapter is cast to
        // TagsAdapter.
        return (TagsAdapter) ((RecyclerView) manager.findViewById(android.R.id.list)).getAdapter();
    }
}
