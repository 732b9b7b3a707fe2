/*
 * Represents one on-screen tile of a page image. It waits for its ContentImageTile to be
 * downloaded, decodes a bitmap from it, and reports success or failure to an
 * ImageTileOnLoadedListener. Flags track whether the content is ready, the bitmap is ready, a load
 * is running or the tile is recycled. recycle cancels the tile's notifications and frees the
 * bitmap, after which loadBitmap refuses to decode. Loading, unloading and recycling synchronize
 * on the tile itself, so calls from different threads do not interleave.
 */
package com.bramelin.reader.ui.parts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class ImageTile implements IDownloadedContentLoader {

    static final String TAG = ImageTile.class.getSimpleName();
    public int tag = 0;
    private Rect rect; //original rect on screen
    public boolean isLoading = false;
    private int pageNo;
    private Bitmap bitmap;
    private ContentImageTile tile;
    private boolean isBitmapLoaded = false;
    private boolean isContentLoaded = false;
    /**
     * Only recycle sets this, and nothing resets it, so a recycled tile cannot load again.
     */
    protected boolean isRecycled = false;
    private boolean isForPaidOnlyPage;
    private ImageTileOnLoadedListener onLoadedListener;
    /**
     * When true (the default), onContentLoaded decodes at once; when false, the bitmap is decoded
     * on the first getBitmap call.
     */
    private boolean loadBitmapWithContent = true;
    private IOnLowMemoryHandler onLowMemoryHandler;

    public ImageTile(ContentImageTile tile, Rect rect, int pageNo, ImageTileOnLoadedListener onLoadedListener, IOnLowMemoryHandler onLowMemoryHandler) {
        setPageNo(pageNo);
        setTile(tile);
        setRect(rect);
        SetOnLoadedListener(onLoadedListener);
        this.onLowMemoryHandler = onLowMemoryHandler;
    }

    /**
     * Decodes on demand, yet can still return null if the content is not loaded, the tile is
     * recycled or decoding fails.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            loadBitmap();
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    /**
     * Frees the bitmap memory at once, so no one may draw the old bitmap afterwards.
     * isContentLoaded is kept, so a later loadBitmap can decode again. It also decrements
     * ReaderLibApplicationBase.bmpCounter.
     */
    public void unloadBitmap() {
        synchronized (this) {
            isBitmapLoaded = false;
            if (bitmap != null) {
                bitmap.recycle();

                bitmap = null;
                ReaderLibApplicationBase.bmpCounter--;
                ReaderLibApplicationBase.LogMemory();

            }
        }
    }

    public void loadBitmap() {
        synchronized (this) {
            // Decodes only when the content is downloaded, the tile is live and no bitmap is held;
            // otherwise it only logs the three conditions.
            if (isContentLoaded && !isRecycled && bitmap == null) {
                boolean failureNotified = false;
                try {
                    bitmap = getTile().getBitmap();
                } catch (OutOfMemoryError e) {
                    // After an OutOfMemoryError the bitmap stays null, and the listener is called
                    // only here, with loaded=false.
                    Log.d("MEMORY_USAGE", "OutOfMemoryError:" + e.getMessage());

                    if (onLoadedListener != null)
                        onLoadedListener.ImageTileLoaded(this, false, new Exception(e));
                    failureNotified = true;
                    // After the failure is reported, the owner gets a chance to free memory.
                    if (onLowMemoryHandler != null)
                        onLowMemoryHandler.onLowMemory();
                }
                // Either way isLoading ends false; a null result without an OutOfMemoryError is
                // reported as a decode problem.
                if (bitmap != null) {
                    isBitmapLoaded = true;
                    isLoading = false;
                    if (onLoadedListener != null)
                        onLoadedListener.ImageTileLoaded(this, true, null);
                } else {
                    isBitmapLoaded = false;
                    isLoading = false;
                    if (onLoadedListener != null && !failureNotified)
                        onLoadedListener.ImageTileLoaded(this, false, new Exception("decode problem"));

                    Log.e(TAG, "loadBitmap ERR - bitmap is null!!");

                }
            } else {
                Log.e(TAG, String.format("LoadBitmap ERR!!! isContentLoaded:%b, isRecycled:%b, bitmap==null:%b", isContentLoaded, isRecycled, bitmap == null));
            }
        }

    }

    /**
     * Installs a 1x1 white placeholder without touching the load flags, so IsBitmapLoaded keeps
     * its value while getBitmap returns this bitmap. Failures are only logged.
     */
    public void loadEmptyWhiteBitmap() {
        try {
            Bitmap whiteBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas whiteCanvas = new Canvas(whiteBitmap);
            whiteCanvas.drawColor(Color.WHITE);
            setBitmap(whiteBitmap);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    @Override
    public void onContentLoaded(IContent content) {

        // Callbacks for other content, or after recycle, are ignored, and the log names which
        // check failed.
        if (getTile() == content && !isRecycled) {
            isContentLoaded = true;
            if (isLoadBitmapWithContent()) {
                loadBitmap();
            }
        } else {
            if (getTile() != content) {
                Log.e(TAG, "ERRROR!!!!!!!!!!! getTile() != content");
            }
            if (isRecycled) {
                Log.e(TAG, "ERRROR!!!!!!!!!!! isRecycled!!!!!!");
            }
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
        if (onLoadedListener != null)
            onLoadedListener.ImageTileLoaded(this, false, ex);
        if (ex != null) {
            Log.d(TAG, "Error: " + ex.getMessage());
        }
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public void recycle() {
        synchronized (this) {
            // Cancelling first stops later content callbacks from reaching this tile; getTile()
            // must be non-null.
            getTile().cancelNotification(this);
            isRecycled = true;
            isContentLoaded = false;
            isLoading = false;
            this.unloadBitmap();
        }

    }

    public boolean IsContentLoaded() {

        return isContentLoaded;
    }

    public boolean IsBitmapLoaded() {
        return isBitmapLoaded;
    }

    public void SetOnLoadedListener(ImageTileOnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    public void setLoadBitmapWithContent(boolean loadBitmapWithContent) {
        this.loadBitmapWithContent = loadBitmapWithContent;
    }

    public boolean isLoadBitmapWithContent() {
        return loadBitmapWithContent;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public ContentImageTile getTile() {
        return tile;
    }

    public void setTile(ContentImageTile tile) {
        this.tile = tile;
    }

    public boolean isForPaidOnlyPage() {
        return isForPaidOnlyPage;
    }

    public void setForPaidOnlyPage(boolean isForPaidOnlyPage) {
        this.isForPaidOnlyPage = isForPaidOnlyPage;
    }

    public interface ImageTileOnLoadedListener {
        void ImageTileLoaded(ImageTile imageTile, boolean loaded, Exception e);
    }


}
