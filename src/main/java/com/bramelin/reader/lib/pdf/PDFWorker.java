/*
 * Renders locally stored PDF page files into bitmaps for PDFView items and triggers downloads for
 * pages whose files are missing. setPdfPage chooses the page for a position and, for a landscape
 * spread, the following page too. It turns each page into a file path through
 * getPathOrStartDownload, which returns null and starts a download when the file is absent.
 * executeLoadingPage then runs on the application executor: getBitmapFromPDF draws the left page
 * and then the right page into one shared bitmap, and the result is posted to an ImageHandler on
 * the main looper. Bitmap sizes come from the display size measured once in the constructor.
 * getBitmapFromPDF is synchronized and also holds secLockPDF's read lock while it renders.
 */
package com.bramelin.reader.lib.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.ImageHandler;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.pageview.PDFView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class PDFWorker {

    public static final String TAG = PDFWorker.class.getSimpleName();
    private ReaderLibApplicationBase app;
    ReentrantReadWriteLock mLockPDF = null;
    /**
     * Its read lock is held for the whole of each getBitmapFromPDF call.
     */
    ReentrantReadWriteLock secLockPDF = null;
    PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity;
    Bitmap empty;
    private Context context;
    /**
     * Measured once in the constructor from Display.getSize, so these values reflect the
     * orientation at construction time.
     */
    private int deviceWidth;
    private int deviceHeight;

    public PDFWorker(Context context, PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity){
        this.context = context;
        this.pdfViewBaseWithoutActivity = pdfViewBaseWithoutActivity;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point(); ;
        display.getSize(size);
        this.deviceWidth = size.x;
        this.deviceHeight = size.y;
        this.app = ReaderLibApplicationBase.getInstance();
        mLockPDF = new ReentrantReadWriteLock();
        secLockPDF = new ReentrantReadWriteLock();
    }

    public int getDeviceWidth(){
        return this.deviceWidth;
    }

    public int getDeviceHeight(){
        return this.deviceHeight;
    }

    /**
     * A position of -1 does nothing. Otherwise the page at position is the left page, and the
     * right page is added only for landscape spreads.
     */
    public void setPdfPage(int position, PDFView img, boolean isPortrait){
        ContentPDF CurrentPDFContentCover;
        String cover = "";
        if(position != -1) {
            // First and last pages are always shown alone
            if(position == 0 || position == app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size()-1){
                isPortrait = true;
            }

            // The left page is read from the paid-only list and marked as the left page before its
            // path is resolved.
            CurrentPDFContentCover = (ContentPDF)app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().get(position);
            CurrentPDFContentCover.setLeftPage(true);
            cover = getPathOrStartDownload(CurrentPDFContentCover, position);
            ContentPDF CurrentPDFContent = null;
            String content = "";
            // A right page is used only in landscape, never for the cover, and only when a next
            // page exists. For example, with 10 available pages, position 3 pairs pages 3 and 4,
            // while position 9 is the last page and was forced to portrait above.
            if(app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > (position+1) && position > 0 && !isPortrait) {
                CurrentPDFContent = (ContentPDF)app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().get((position + 1));
                content = getPathOrStartDownload(CurrentPDFContent, (position + 1));
            }

            // Rendering starts only if at least one side has a local file; a missing file has
            // already started its download and yields no render now.
            if((cover != null && !cover.isEmpty()) || (content != null && !content.isEmpty())){
                // The availability flags, not the paths, decide which sides getBitmapFromPDF
                // draws; the right flag is false when no right page was chosen.
                executeLoadingPage(img, cover, content, isPortrait, CurrentPDFContentCover.isAvailable(), CurrentPDFContent!=null?CurrentPDFContent.isAvailable():false);
            }

        }

    }

    /**
     * Runs off the calling thread. The left page is drawn first, then the right page is drawn into
     * the bitmap returned by the left pass.
     */
    public void executeLoadingPage(final PDFView finalPdfView, final String finalPathLeft, final String finalPathRight, final boolean finalIsPortrait, final Boolean finalLeftAvailable, final Boolean finalRightAvailable){
        app.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bmp = null;

                    // Bound to the main looper, so the bitmap is delivered to the view on the UI
                    // thread.
                    ImageHandler handler = new ImageHandler(Looper.getMainLooper());

                    if(finalLeftAvailable)
                        bmp = getBitmapFromPDF(bmp, finalPathLeft, true, finalIsPortrait, 0, 0, 1, 1);
                    if(finalRightAvailable)
                        bmp = getBitmapFromPDF(bmp, finalPathRight, false, finalIsPortrait, 0, 0, 1, 1);

                    handler.initPath(finalPdfView);
                    Bundle bundle = new Bundle();
                    // The bitmap can be null when neither side is available or when rendering
                    // returned null.
                    bundle.putParcelable("image", bmp);
                    Message message = new Message();
                    message.setData(bundle);
                    handler.sendMessage(message);

                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage() + " urlLeft: " + finalPathLeft + " urlRight: " + finalPathRight);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only page 0 of the given file is rendered. Portrait calls always create a new bitmap, while
     * landscape calls draw into the passed bitmap when it is non-null. Being synchronized, one
     * worker renders only one page at a time.
     */
    public synchronized Bitmap getBitmapFromPDF(Bitmap bitmap, String url, boolean isLeft, boolean isPortrait, float x, float y, float scaleX, float scaleY) {
        ReentrantReadWriteLock.ReadLock readLock = secLockPDF.readLock();
        ParcelFileDescriptor mFileDescriptor = null;
        PdfRenderer.Page mCurrentPage = null;
        PdfRenderer mPdfRenderer = null;
        int index = 0;
        int halfDeviceWidth = deviceWidth/2;
        try {
            readLock.lock();
            // A null or empty url returns the incoming bitmap unchanged, so a missing right page
            // keeps the left render.
            if (url != null && !url.isEmpty()) {
                File pdfFile = new File(url);

                if (pdfFile.exists() && pdfFile.canRead()) {
                    mFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    // This is the PdfRenderer we use to render the PDF.
                    mPdfRenderer = new PdfRenderer(mFileDescriptor);
                    if (null != mCurrentPage) {
                        mCurrentPage = null;
                    }
                    if (null != mPdfRenderer) {
                        // Use `openPage` to open a specific page in PDF.
                        mCurrentPage = mPdfRenderer.openPage(index);
                        Rect rect = null;
                        // Height is deviceHeight*scaleY and width keeps the page's aspect ratio.
                        // For example, a 600x800 page on a 1600 px tall display at scale 1 gives a
                        // 1200x1600 bitmap. The null destination makes the page fill the whole
                        // bitmap.
                        if(isPortrait){
                            float heightToWidth = ((float)mCurrentPage.getWidth()/(float)mCurrentPage.getHeight());
                            float pageWidthRelativeToScreenHeight = heightToWidth * (float)deviceHeight*scaleX;
                            float pageHeightRelativeToScreenHeight = (float)deviceHeight*scaleY;
                            bitmap = Bitmap.createBitmap((int)(pageWidthRelativeToScreenHeight), (int)pageHeightRelativeToScreenHeight, Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(Color.WHITE);
                            Matrix m = new Matrix();
                            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        } else {
                            Matrix m = new Matrix();
                            float imageWidth = (float) mCurrentPage.getWidth();
                            float imageHeight = (float) mCurrentPage.getHeight();
                            // Bitmap height of the spread
                            float pageWidthRelativeToScreenHeight = (float)deviceHeight*scaleX;
                            // Bitmap width of the spread
                            float pageHeightRelativeToScreenHeight = (float)deviceWidth*scaleY;
                            // Only the first page of a spread creates the bitmap; the second draws
                            // into the same one.
                            if (bitmap == null)
                            {
                                bitmap = Bitmap.createBitmap((int)(pageHeightRelativeToScreenHeight), (int)pageWidthRelativeToScreenHeight, Bitmap.Config.ARGB_8888);
                                bitmap.eraseColor(Color.WHITE);
                            }
                            float halfBitmapWidth = pageHeightRelativeToScreenHeight / 2.0f;

                            // Fit the page into its half of the spread, centered vertically or aligned to the spine
                            if((pageWidthRelativeToScreenHeight/halfBitmapWidth) > (imageHeight/imageWidth)){
                                // A wider slot fits the page to the half width and splits the
                                // leftover height equally between top and bottom.
                                int space = (int) ((pageWidthRelativeToScreenHeight-(halfBitmapWidth/imageWidth*imageHeight))/2);
                                if(isLeft)
                                    rect = new Rect(0, space, (int) halfBitmapWidth, (int) pageWidthRelativeToScreenHeight-space);
                                else
                                    rect = new Rect((int) halfBitmapWidth, space, (int) pageHeightRelativeToScreenHeight, (int) pageWidthRelativeToScreenHeight-space);
                            } else {
                                int space = (int)(halfBitmapWidth-(pageWidthRelativeToScreenHeight/imageHeight*imageWidth)) ;
                                if(isLeft)
                                    rect = new Rect(space, 0, (int) halfBitmapWidth, (int) pageWidthRelativeToScreenHeight);
                                else
                                    rect = new Rect((int) halfBitmapWidth, 0, (int) pageHeightRelativeToScreenHeight-space, (int)pageWidthRelativeToScreenHeight);

                            }

                            // A null transform lets the renderer scale the page into rect.
                            mCurrentPage.render(bitmap, rect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }

                    }
                    mFileDescriptor.close();

                } else {
                    Log.e(TAG, "Left PDF file is not exist");
                    // A missing or unreadable file returns the incoming bitmap unchanged.
                    return bitmap;
                }
            } else {
                return bitmap;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Error: " + e.getMessage() + " url: " + url);
            // These two exception types return null instead of the incoming bitmap; the other
            // failures below return the incoming bitmap as is.
            return null;
        } catch (IllegalStateException e) {
            Log.d(TAG, "Error: " + e.getMessage() + " url: " + url);
            return null;
        } catch (IllegalArgumentException ie){
            Log.e(TAG, "Error: " + ie.getMessage() + " url: " + url);
            return bitmap;
        } catch  (IOException ie){
            Log.d(TAG, "Error: " + ie.getMessage() + " url: " + url);
            return bitmap;
        }  catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage() + " url: " + url);
            return bitmap;
        } finally {
            // Resources close in the order page, renderer, descriptor, and the lock is released
            // last, so it is freed on every return path.
            if (mCurrentPage != null) {
                mCurrentPage.close();
            }
            if (mPdfRenderer != null) {
                mPdfRenderer.close();
            }
            if (mFileDescriptor != null) {
                try {
                    mFileDescriptor.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error: " + e.getMessage() + " url: " + url);
                }
            }
            readLock.unlock();
        }

        return bitmap;
    }

    /**
     * Returns null while the file is absent. A download is started only when the page reports that
     * it needs one, and the view that receives it is pdfViewBaseWithoutActivity, or the context
     * cast to PDFViewBase.
     */
    public String getPathOrStartDownload(ContentPDF targetPage, int position){
        String url = null;
        File pdfFile = new File(targetPage.getLocalFilePath());
        if(!pdfFile.exists()) {
            if(targetPage.needsDownload()){
                Log.d(TAG, "Start download left:" + targetPage.getLocalFilePath());
                if(pdfViewBaseWithoutActivity != null) {
                    targetPage.startLoadingWithDisplayTarget(pdfViewBaseWithoutActivity); // Start download of the page
                } else {
                    targetPage.startLoadingWithDisplayTarget((PDFViewBase)context); // Start download of the page
                }
            }
        } else {
            // When the file exists, the returned path is read from the available-pages list at the
            // same position.
            url = ((ContentPDF)app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position)).getLocalFilePath();
        }
        return url;
    }

}
