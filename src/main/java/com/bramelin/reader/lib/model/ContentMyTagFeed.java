/*
 * Fetches and caches the issue feed built from the tags the user picked for the current group.
 * Download posts the tag ids to the feed URL, and the reply comes back through a Handler to
 * connectionDidSucceed. That method saves the text to the local file, parses it with
 * FeedJsonParser, then rereads the file, which parses again and sends the loaded notification once
 * the shared queue is empty. During parsing, recordChild sorts children into tag feeds and other
 * items. A separate latest-issue map can be loaded from, and written back to, JSON text with
 * Jackson.
 */
package com.bramelin.reader.lib.model;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.FeedJsonParser;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentMyTagFeed extends ContentFeed {

    protected ArrayList<IContent> atomArrayWithTags;
    private String lastPathComponentFromURL;
    private HashMap<String, Object> latestIssueJSON;
    private GroupItem groupItem = null;

    public ContentMyTagFeed(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
        contentType = ContentType.issue;
        atomArrayWithTags = new ArrayList<IContent>();
    }

    @Override
    protected void Download() {
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedInstance();
        // Stays empty unless the application's click holder carries a group id; the tags list is
        // then looked up with whichever value results.
        String group = "";
        if (getReaderLibApplication().clickHolder != null && !TextUtils.isEmpty(getReaderLibApplication().clickHolder.getGroupId())) {
            group = getReaderLibApplication().clickHolder.getGroupId();
        }
        String reqUrl = getUrl();
        // Builds a form body of comma-separated ids: tags with ids A, B and C give tags=A,B,C,
        // with the first id written without a leading comma.
        String data = "tags=";
        CopyOnWriteArrayList<Tag> defaultTagsList = sharedPreferencesManager.getTagsList(group);
        if (null != defaultTagsList && defaultTagsList.size() > 0) {
            data += defaultTagsList.get(0).getId().toString();
            // The first tag is taken off after use so the loop below does not write its id a
            // second time.
            defaultTagsList.remove(0);
            for (Tag tag : defaultTagsList) {
                data += "," + tag.getId();
            }
        } else {
            // With no tags, a fixed id constant is sent so the tags parameter always carries a
            // value.
            data += "00000000-0000-0000-0000-000000000000";
        }
        // The handler must exist before the post, because HttpConnection is given downloadHandler
        // to report back on.
        initHandler();
        new HttpConnection(downloadHandler, this).post(reqUrl, data);
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread that runs Download, so replies
        // are handled on that thread.
        downloadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // error
                        connectionDidError(msg);
                        break;
                    case 2: // success
                        connectionDidSucceed(msg);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void connectionDidSucceed(Message msg) {
        Resources res = getReaderLibApplication().getResources();
        String myTagsTitle = res.getString(R.string.my_tags);
        String feedTitle = "";
        if (VarsBase.useDynamicConfigFile && getReaderLibApplication().dynamicConfigFile != null
                && getReaderLibApplication().dynamicConfigFile.isValid()
                && getReaderLibApplication().dynamicConfigFile.getStringList().containsKey("myTagsInBreadcrumb")) {
            feedTitle = (String) getReaderLibApplication().dynamicConfigFile.getStringList().get("myTagsInBreadcrumb");
        }
        getReaderLibApplication().contentDownloadComplete(this);
        String tempHtml = (String) msg.obj;
        // Removes this exact meta tag text before saving; the match is case-sensitive, so other
        // spellings stay in the file.
        tempHtml = tempHtml.replace(
                "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">",
                "");
        String dirPath = getLocalDirPath();
        File directory = new File(dirPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        int BUFFER_SIZE = 8 * 1024;

        BufferedWriter writer = null;
        try {
            // Writes UTF-8 through an 8 KB buffer. A write failure is only printed, and parsing
            // below still runs.
            writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(
                            getLocalFilePath()), "utf8"), BUFFER_SIZE);
            writer.write(tempHtml);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Parses the unmodified response text, not the copy saved to disk.
        startParsingJsonTweets((String) msg.obj);
        try {
            // Rereading the saved file parses it again and is what can send the loaded
            // notification; if the file is missing, the error is logged and no notification goes
            // out.
            readCachedContent();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
        setUpdated(getDownloaded());
        getReaderLibApplication().contentDownloadComplete(this);
    }

    public GroupItem getGroupItem() {
        return groupItem;
    }

    public void setGroupItem(GroupItem groupItem) {
        this.groupItem = groupItem;
    }

    // Parses the JSON feed
    @Override
    public void startParsingJsonTweets(String data) {
        // Locks on this feed so two parses of it do not run at once. The entry pushed beforehand
        // keeps the queue non-empty while children are parsed, and it is taken off afterwards by
        // removing the queue head.
        synchronized (this) {
            addObjectToQueue(this);
            FeedJsonParser parser = new FeedJsonParser(this, data);
            parser.run(false);
            removeHeadFromQueue();
        }
    }

    @Override
    public void recordChild(IContent child) {
        // ContentTagFeed children go to atomArrayWithTags and all others go to
        // atomArrayWithPaidOnly; a child already present by equals is logged and not added again.
        if (child instanceof ContentTagFeed) {
            if (!atomArrayWithTags.contains(child)) atomArrayWithTags.add(child);
            else Log.e(TAG, "Child is in tags array: " + child.getUrl());
        } else if (!atomArrayWithPaidOnly.contains(child)) atomArrayWithPaidOnly.add(child);
        else Log.d(TAG, "Child is in array: " + child.getUrl());
    }

    public ArrayList<IContent> getAtomArrayWithTags() {
        return atomArrayWithTags;
    }

    @Override
    public String getLocalFilePath() {
        // Built once and cached, so the _preview suffix depends only on loadForPreview at the
        // first call.
        if (localFilePath == null) {
            localFilePath = dcsm.getTagsFeedFilename(url)
                    + (loadForPreview() ? "_preview" : "");
        }
        return localFilePath;
    }

    @Override
    public Boolean needsDownload() {
        return super.needsDownload();
    }

    @Override
    public String getLastPathComponentFromURL() {
        // Cached on first call; for a URL ending in /feed/abc this gives TagsFeed:abc.
        if (lastPathComponentFromURL == null) {
            lastPathComponentFromURL = "TagsFeed:"
                    + Uri.parse(url).getLastPathSegment();
        }
        return lastPathComponentFromURL;
    }


    public void loadLatestIssue(String tempJSONString) {
        // Null or empty input leaves any earlier map in place. A parse failure is printed and the
        // earlier map is kept, since the assignment never runs.
        if (tempJSONString != null && !TextUtils.isEmpty(tempJSONString)) {
            JsonFactory f = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(f);
            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
            };
            try {
                latestIssueJSON = mapper.readValue(tempJSONString, typeRef);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getLatestIssue() {
        // Returns null when nothing was loaded or serialising fails; key order comes from the
        // HashMap, not from the text that was loaded.
        if (latestIssueJSON != null) {
            JsonFactory f = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(f);
            try {
                return mapper.writeValueAsString(latestIssueJSON);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /* ! Read locally cached content */
    @Override
    public void readCachedContent() throws FileNotFoundException {
        // The entry added here brackets the nested parse, so the queue can only reach zero after
        // this item is done. The notification goes out only when no other object is still queued.
        // On FileNotFoundException, the entry is removed and no notification is sent.
        addObjectToQueue(this);
        try {
            String tempJsonInput = getLocalFileContentString(getLocalFilePath());
            startParsingJsonTweets(tempJsonInput);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            removeHeadFromQueue();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeHeadFromQueue();

        if (getSizeQueue() == 0) {
            sendContentLoadedNotification();
        }
    }

}
