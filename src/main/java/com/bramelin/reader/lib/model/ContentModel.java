/*
 * Holds the shared state of one piece of reader content: its URL, titles, image dimensions,
 * download stamps, issue groups and other metadata, set and read through plain accessors. A queue
 * of IContent objects tracks items still being loaded. Subclasses push and pop that queue around
 * parsing and check its size before announcing that loading is done. Some values are derived on
 * first read: the content image comes from the DownloadedContentSetManager given to setDcsm, extra
 * data is created empty, and issue groups are split from one delimited string. Each subclass
 * decides where its local file lives by implementing getLocalFilePath.
 */
package com.bramelin.reader.lib.model;

import android.os.Handler;
import android.text.TextUtils;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public abstract class ContentModel {
    public ReaderLibApplicationBase readerLibApplication = null;
    public void setReaderLibApplication(ReaderLibApplicationBase readerLibApplication) {
        this.readerLibApplication = readerLibApplication;
    }
    public ReaderLibApplicationBase getReaderLibApplication() {
        return readerLibApplication;
    }
    protected Handler downloadHandler;
    public int requiredObjectCount;
    protected int height;
    protected String downloaded;
    protected String updated;
    protected int imageWidth;
    protected int imageHeight;
    protected ContentType contentType;
    protected String url;
    protected String issueGroups;
    protected String title;
    protected String summary;
    protected String imageUrl;
    protected String product;
    protected String requiredPermissions;
    protected String parentUrl;
    protected FontSize fontSize;
    protected JSONObject extraData;
    protected String issueId;
    protected String localFilePath;
    protected boolean usePdfPrintPages;
    /**
     * Starts false; IsLoadingForCache unboxes it to a primitive boolean.
     */
    protected Boolean loadingForCache = false;
    public int childNumber;

    /**
     * Defaults to true until setIsTestDevice is called.
     */
    protected Boolean isTestDevice = true;
    /**
     * Both start as empty strings, not null, so their getters return text even before any set
     * call.
     */
    protected String contentString = "";
    protected String commentsString = "";
    protected ContentImage contentImage;
    public ArrayList<IContent> childItemsToDownload;
    /**
     * getContentImage asks this manager for the image on first use, so it must be set with setDcsm
     * before that call.
     */
    protected DownloadedContentSetManager dcsm;

    public boolean IsLoadingForCache() {
        return loadingForCache;
    }

    public boolean isUsePdfPrintPages() {
        return usePdfPrintPages;
    }

    public void setUsePdfPrintPages(boolean usePdfPrintPages) {
        this.usePdfPrintPages = usePdfPrintPages;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    // Queue used to track which objects are still being loaded
    private Queue<IContent> queue = new LinkedList<IContent>();

    /**
     * Removes whatever is at the head, not a chosen item; poll returns null on an empty queue, so
     * an extra call does not throw.
     */
    public void removeHeadFromQueue() {
        queue.poll();
    }

    public int getSizeQueue() {
        return queue.size();
    }

    /**
     * The queue keeps duplicates, so adding the same item twice needs two removals.
     */
    public void addObjectToQueue(IContent content) {
        queue.add(content);
    }

    /**
     * Returns the queue itself, so changes made by the caller change this model's queue.
     */
    public Queue<IContent> getQueue() {
        return queue;
    }

    /**
     * Removes only the first entry equal to content, wherever it sits in the queue, and does
     * nothing if it is absent.
     */
    public void removeContentFromQueue(IContent content) {
        queue.remove(content);
    }

    public void clearQueue() {
        queue.clear();
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public abstract String getLocalFilePath();

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }

    public void setRequiredPermissions(String requiredPermissions) {
        this.requiredPermissions = requiredPermissions;
    }

    public String getRequiredPermissions() {
        return requiredPermissions;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setChildNumber(int childNumber) {
        this.childNumber = childNumber;
    }

    public int getChildNumber() {
        return childNumber;
    }

    public void setDownloaded(String downloaded) {
        this.downloaded = downloaded;
    }

    public String getDownloaded() {
        return downloaded;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getUpdated() {
        return updated;
    }

    public void setParentUrl(String parentUrl) {
        this.parentUrl = parentUrl;
    }

    public String getParentUrl() {
        return parentUrl;
    }

    public void setContentString(String newContentString) {
        this.contentString = newContentString;
    }

    public String getContentString() {
        return contentString;
    }

    public void setCommentsString(String newCommentsString) {
        this.commentsString = newCommentsString;
    }

    public String getCommentsString() {
        return commentsString;
    }

    public void FontSize(FontSize fontSize) {
        this.fontSize = fontSize;
    }

    public FontSize getFontSize() {
        return fontSize;
    }

    public void setRequiredObjectCount(int requiredObjectCount) {
        this.requiredObjectCount = requiredObjectCount;
    }

    public int getRequiredObjectCount() {
        return requiredObjectCount;
    }

    public void setIsTestDevice(Boolean isTestDevice) {
        this.isTestDevice = isTestDevice;
    }

    public Boolean getIsTestDevice() {
        return isTestDevice;
    }

    public void setContentImage(ContentImage contentImage) {
        this.contentImage = contentImage;
    }

    public ContentImage getContentImage() {
        // Looked up lazily by image URL on first call, and this model's imageWidth and imageHeight
        // are copied onto the found image. If the manager returns null, the field stays null and
        // the lookup runs again on the next call.
        if (this.contentImage == null) {
            this.contentImage = this.dcsm.getContentImage(this.getImageUrl());
            if (this.contentImage != null) {
                this.contentImage.imageWidth = this.imageWidth;
                this.contentImage.imageHeight = this.imageHeight;
            }
        }
        return contentImage;
    }

    public void setDcsm(DownloadedContentSetManager dcsm) {
        this.dcsm = dcsm;
    }

    public DownloadedContentSetManager getDcsm() {
        return dcsm;
    }

    public JSONObject getExtraData() {
        // Created on first read and kept, so this never returns null and edits to the returned
        // object persist in the model.
        if (extraData == null)
            extraData = new JSONObject();
        return extraData;
    }

    public void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    /**
     * Splits issueGroups on semicolons, trims each piece and drops empty ones, and the set removes
     * repeats: " a; b;;a " gives {a, b}. A null string gives an empty set, and each call builds a
     * new set, so changing the result does not touch issueGroups.
     */
    public HashSet<String> getIssueGroupsParsed() {
        HashSet<String> result = new HashSet<String>();
        if (issueGroups != null) {
            for (String group : TextUtils.split(issueGroups, ";")) {
                group = group.trim();
                if (group.length() == 0) continue;
                result.add(group);
            }
        }
        return result;
    }

    public String getIssueGroups() {
        return issueGroups;
    }

    public void setIssueGroups(String issueGroups) {
        this.issueGroups = issueGroups;
    }
}
