package com.bramelin.reader.lib.model;

import static org.junit.Assert.assertEquals;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.obrelio.drawer.Host;
import com.obrelio.drawer.WithServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The My Tags feed of a group asks the tags feed for the articles carrying the tags saved for that
 * group, and for none when no tag is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentMyTagFeedTest extends WithServer {

    private static final String MY_TOPICS = "5e0c9c8e-6a51-4c39-9d0e-0f6f3f6a0003";

    @Test
    public void theFeedHoldsTheArticlesOfTheGroupsSavedTags() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        app.clickHolder = new ClickHolder(null, -1, 0, MY_TOPICS, 0, 0);
        ContentFeed.PublicationGroup group = app.tagsFeed.new PublicationGroup();
        group.groupId = MY_TOPICS;
        ContentMyTagFeed feed = app.tagsFeed.getDcsm().getContentTagsFeed(MY_TOPICS);
        feed.setGroupItem(new GroupItem(group));

        assertEquals("[]", load(feed).toString());

        CopyOnWriteArrayList<Tag> saved = new CopyOnWriteArrayList<Tag>();
        saved.add(tag("7a1b2c3d-0000-4000-8000-000000000314"));
        saved.add(tag("7a1b2c3d-0000-4000-8000-000000000312"));
        SharedPreferencesManager.getSharedInstance().saveTagsList(saved, MY_TOPICS);
        feed.deleteContentLocalFile();

        assertEquals("[Shapes in a row, Listen and watch, Autumn notes, A short story]", load(feed).toString());
        assertEquals(2, SharedPreferencesManager.getSharedInstance().getTagsList(MY_TOPICS).size());

        // A saved file that is gone is downloaded again.
        new File(feed.getLocalFilePath()).delete();
        Host.load(feed, false);
    }

    /** Loads the feed and gives the titles of its articles. */
    private static List<String> load(ContentMyTagFeed feed) {
        Host.load(feed, true);
        List<String> titles = new ArrayList<String>();
        for (IContent article : feed.getAtomArrayWithPaidOnly()) {
            titles.add(article.getTitle());
        }
        return titles;
    }

    private static Tag tag(String id) {
        Tag tag = new Tag();
        tag.setId(id);
        tag.setName(id);
        tag.setLocalID(1);
        return tag;
    }
}
