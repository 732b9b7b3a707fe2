/*
 * Represents one PDF page: it downloads the file via HttpConnection's pdf request, saves it
 * locally and notifies listeners, or sends an error notification on failure. The available flag is
 * cleared when a download starts and set again once the stream is saved. Link areas to child
 * contents are kept as BoxLink entries, one per rectangle. Image tiles for a requested size and
 * optional region are built as ContentImageTile objects keyed by a query URL, and are reused from
 * childImages when the same URL is asked for again.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPDF extends Content implements IContent {

    private String imageSrc;
    public enum imageType {ai, o, a, b}
    /**
     * When set, its name is appended to tile URLs as an extra flag parameter.
     */
    public imageType type = null;
    private Boolean available = true;
    public CopyOnWriteArrayList<ContentImageTile> childImages;
    private Boolean leftPage = false;

    public ContentPDF(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
        contentType = ContentType.pdf;
        childImages = new CopyOnWriteArrayList<ContentImageTile>();
        // The list stays null here, so getBoxLinks can return null until a recordBoxChild call
        // creates it.
        boxLinks = null;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    private ArrayList<BoxLink> boxLinks;

    public ArrayList<BoxLink> getBoxLinks() {
        if(boxLinks == null) CheckBoxesLoaded();
        return boxLinks;
    }

    public Boolean isLeftPage() {
        return leftPage;
    }

    public void setLeftPage(Boolean leftPage) {
        this.leftPage = leftPage;
    }

    public Boolean isAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public void CheckBoxesLoaded() {
    }

    /**
     * location holds four whitespace-separated integers read as left, top, right, bottom: "10 20
     * 110 220" gives Rect(10, 20, 110, 220). Fewer than four numbers, or a non-number, throws. A
     * null location records nothing, though the list is still created.
     */
    public void recordBoxChild(Content child, DownloadedContentSetManager dcmsToUse, String location, int visibility, int autoplay) {
        if(boxLinks == null) boxLinks = new ArrayList<BoxLink>(10);
        if(location != null) {
            String[] locArray = location.split("\\s+");
            Rect r = new Rect(Integer.parseInt(locArray[0]), Integer.parseInt(locArray[1]), Integer.parseInt(locArray[2]), Integer.parseInt(locArray[3]));
            // skip if a link with the same rect already exists
            for(BoxLink bl : boxLinks) {
                if(bl.rect.equals(r)) {
                    return;
                }
            }
            //no boxLinks found, lets create a new one
            BoxLink bl = new BoxLink();
            bl.url = child.url;
            bl.contentType = child.contentType.getCode();
            bl.rect = r;
            bl.visibility = visibility;
            bl.autoplay = autoplay;
            boxLinks.add(bl);
        }
    }

    /**
     * Same as the string form but takes the rectangle directly; a null rect records nothing.
     */
    public void recordBoxChild(Content child, DownloadedContentSetManager dcmsToUse, Rect r, int visibility, int autoplay) {
        if(boxLinks == null) boxLinks = new ArrayList<BoxLink>(10);
        if(r != null) {
            // skip if a link with the same rect already exists
            for(BoxLink bl : boxLinks) {
                if(bl.rect.equals(r)) {
                    return;
                }
            }
            //no boxLinks found, lets create a new one
            BoxLink bl = new BoxLink();
            bl.url = child.url;
            bl.contentType = child.contentType.getCode();
            bl.rect = r;
            bl.visibility = visibility;
            bl.autoplay = autoplay;
            boxLinks.add(bl);
        }
    }



    @Override
    public void startDownloadNow() {
        Download();
    }

    @Override
    public Boolean needsDownload() {
        // Only a null or empty downloaded stamp triggers a download; an existing stamp is never
        // refreshed here.
        return ((downloaded == null) || downloaded.equals(""));
    }

    @Override
    public void consumeEntity(InputStream responseStream) {
        String dirPath = getLocalDirPath();
        File directory = new File(dirPath);
        if (!directory.exists())
            directory.mkdirs();
        try {
            BufferedInputStream bis = new BufferedInputStream(responseStream);
            saveEntityContentToLocalFile(bis, getLocalFilePath());
            // Reached only when saving did not throw; after a failure, available stays false as
            // Download left it.
            setAvailable(true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: "+e.getMessage());
        }
    }

    @Override
    public void connectionDidSucceed(Message msg) {
        getReaderLibApplication().contentDownloadComplete(this);
        updated = "yes";
        markContentAsDownloaded();
        readCachedContent();
    }

    @Override
    public void connectionDidError(Message msg) {
        Log.e(TAG, "Error: " + msg);
        getReaderLibApplication().contentDownloadComplete(this);

        // Once the message has been shown, msg.obj is cast to Exception and passed on as the
        // error; otherwise the dialog comes first and its cancel listener sends a generic error.
        if (isErrorMessageShown()) {
            Exception e = (Exception) msg.obj;
            sendContentErrorNotification(e);
        } else {
            showFailedDownloadMessage();
        }
    }

    @Override
    public DialogInterface.OnClickListener cancelListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                errorMessageShown = true;
                readerLibApplication.missingInternetConectionDialog = null;
                Exception e = new Exception("Download error");
                sendContentErrorNotification(e);
            }
        };
    }

    @Override
    public void onDownloadError(IContent content, Exception e) {
        if (e != null)
            Log.e(TAG, "Error: " + e.getMessage());
    }

    @Override
    public void readCachedContent() {
        if (toNotify == null) {
            Log.e("DownloadThread", "Shouldn't be null in here");
        }
        sendContentLoadedNotification();
    }

    @Override
    protected void Download() {
        // Cleared before the request so the page reads as not available until consumeEntity saves
        // it.
        setAvailable(false);
        super.Download();
        new HttpConnection(downloadHandler, this).pdf(url);
    }

    @Override
    public String getLocalFilePath() {
        if (localFilePath == null) {
            localFilePath = dcsm.getPDFFileName(url, getID());
        }
        return localFilePath;
    }

    public ContentImageTile getContentImageTileSize(Size requestedSize) {
        return getContentImageTileSize(requestedSize, null);
    }

    /**
     * Builds the tile URL from imageSrc plus size, region and type. Size 800x600, no tile and type
     * b give ?w=800&h=600&b=1 after imageSrc, and tile Rect(0, 0, 400, 300) adds
     * &tx=0&ty=0&tw=400&th=300 before any type flag. An existing child with that URL, compared
     * ignoring case, is returned; otherwise a new tile with its JPG path, size and region is added
     * to childImages.
     */
    public ContentImageTile getContentImageTileSize(Size requestedSize, Rect tile) {
        String targetChildUrl;
        ContentImageTile objToUse = null;
        if (tile == null)
            targetChildUrl = getImageSrc()+String.format("?w=%d&h=%d", requestedSize.width, requestedSize.height);
        else
            targetChildUrl = getImageSrc()+String.format("?w=%d&h=%d&tx=%d&ty=%d&tw=%d&th=%d", requestedSize.width, requestedSize.height, tile.left, tile.top, tile.width(), tile.height());

        if(type != null) targetChildUrl += "&"+type+"=1";

        for (ContentImageTile child : childImages) {
            if (targetChildUrl.equalsIgnoreCase(child.getUrl())) {
                objToUse = child;
                return child;
            }
        }

        if (objToUse == null) {
            objToUse = new ContentImageTile(dcsm, targetChildUrl);
            // Syncs this PDF object, not the new tile, with the database.
            syncContentObjectWithDatabase();
            objToUse.initLocalFilePath(dcsm.getJpgFilename(getImageSrc(), requestedSize, tile));
            objToUse.imageSize = requestedSize;
            objToUse.tileRect = tile;
            childImages.add(objToUse);
        }
        return objToUse;
    }

    public Size getOriginalPageSize() {
        // Built from the imageWidth and imageHeight set on this item.
        return new Size(imageWidth, imageHeight);
    }

}
