/*
 * Manages one PNG image kept under an images/ subfolder on disk. It checks whether the file
 * exists, downloads it from its URL in a background task when it is missing, and decodes it into a
 * Bitmap off the UI thread before posting it to an ImageView or ImageButton. Each loadImage
 * overload chooses between the decode path and the download path, and after a successful download
 * GetImageAsyncTask re-enters the same decode path. The huge-image flag and the screen size, set
 * by the three-argument loadImage, stay on the instance and steer every later getBitmap toward a
 * downsampled decode.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DynamicImage
{
    private static final String TAG = DynamicImage.class.getSimpleName();

    public static final String SEARCH_BUTTON_IMG = "searchButton";
    public static final String SETTINGS_BUTTON_IMG = "settingsButton";
    public static final String ISSUE_TABLE_BACKGROUND = "issueTableBackground";
    public static final String HELP_BUTTON_IMG = "helpButton";
    public static final String GO_TO_PRINTPAGE_BUTTON_IMG = "goToPrintPageButton";
    public static final String PREV_PRINTPAGE_BUTTON = "prevPrintPageButton";
    public static final String NEXT_PRINTPAGE_BUTTON = "nextPrintPageButton";
    public static final String SHARE_BUTTON_IMG = "shareButton";
    public static final String GO_TO_ARTICLE_BUTTON_IMG = "goToArticleButton";
    public static final String SIZE_TEXT_IN_ARTICLE_BUTTON_IMG = "sizeTextInArticleButton";
    public static final String DRAWER_BUTTON_IMG = "drawerButton";
    public static final String DONE_BUTTON_IMG = "doneButton";
    public static final String ARTICLE_GALLERY_ICON = "articleGalleryIcon";

    public static final String LARGE_LOGO = "largeLogo";
    public static final String LARGE_LOGO_ALTERNATIVE = "largeLogoAlternative";

    //leftside menu publication group image right arrow
    public static final String LEFT_SIDE_MENU_GROUP_RIGHT_ARROW_UNSELECTED = "leftsideMenuGroupRightArrowUnselected";
    public static final String LEFT_SIDE_MENU_GROUP_RIGHT_ARROW_SELECTED = "leftsideMenuGroupRightArrowSelected";

    //leftside menu publication cell group Free Badge image
    public static final String LEFT_SIDE_MENU_FREE_GROUP_BADGE_UNSELECTED = "leftsideMenuFreeGroupBadgeUnselected";
    public static final String LEFT_SIDE_MENU_FREE_GROUP_BADGE_SELECTED = "leftsideMenuFreeGroupBadgeSelected";

    //leftside menu issue cell Free Badge image
    public static final String LEFT_SIDE_MENU_FREE_ISSUE_BADGE_UNSELECTED = "leftsideMenuFreeIssueBadgeUnselected";
    public static final String LEFT_SIDE_MENU_FREE_ISSUE_BADGE_SELECTED = "leftsideMenuFreeIssueBadgeSelected";

    //richmedia icons
    public static final String LIST_VIEW_GALLERY_IMAGE = "listViewGaleryImage";
    public static final String LIST_VIEW_AUDIO_IMAGE = "listViewAudioImage";
    public static final String LIST_VIEW_VIDEO_IMAGE = "listViewVideoImage";
    public static final String LIST_VIEW_SHARE_IMAGE = "listViewShareImage";
    public static final String LIST_VIEW_ARTICLE_IMAGE = "listViewArticleImage";




    private String directoryPath;
    private String fileName;
    private String url;
    private ImageButton resultImageButton;
    private ImageView resultImageView;
    private Boolean isImageButton = false;
    private LruCache<DynamicImage, Bitmap> bmpMemoryCache = null;
    /**
     * Set only by the three-argument loadImage; the other overloads leave these as they are, so a
     * later load still downsamples once they have been set.
     */
    private Boolean isHugeImage = false;
    private Point sizeOfTheScreen;

    /**
     * Appends images/ and .png without adding a separator, so directoryPath must already end with
     * one: "/data/app/" and "logo" give "/data/app/images/" and "logo.png".
     */
    public DynamicImage(String directoryPath, String fileName, String url)
    {
        this.directoryPath = directoryPath+"images/";
        this.fileName = fileName + ".png";
        this.url = url;
    }

    /**
     * Does nothing when the file already exists, so it never re-fetches or displays a cached file;
     * otherwise it starts a background download whose completion decodes into the given view.
     */
    public void download(ImageView resultImageView)
    {
        if (!isDownloaded())
        {
            Log.e(TAG, "Start downloading image: " + getUrl());
            new GetImageAsyncTask(resultImageView).execute(getUrl(), directoryPath, getFileName());
        }
    }

    public void download(ImageButton resultImageButton)
    {
        if (!isDownloaded())
        {
            Log.e(TAG, "Start downloading image: " + getUrl());
            new GetImageAsyncTask(resultImageButton).execute(getUrl(), directoryPath, getFileName());
        }
    }

    /**
     * Passing null selects the ImageButton overload, the more specific one because ImageButton
     * extends ImageView, so the task downloads the file but has no view to fill afterwards.
     */
    public void download()
    {
        download(null);
    }

    /**
     * Records the target, then either decodes the existing file or downloads it first; both paths
     * end in loadAsync for this view.
     */
    public void loadImage(ImageView resultImageView)
    {
        this.resultImageView = resultImageView;
        isImageButton = false;
        if (isDownloaded())
        {
            loadAsync(resultImageView);
        }   else
        {
            download(resultImageView);
        }
    }

    /**
     * Stores the huge-image flag and screen size that getBitmap reads before loading; with a
     * positive width and height they make the decode downsample toward the screen size.
     */
    public void loadImage(ImageView resultImageView,Boolean isHugeImage,Point sizeOfTheScreen)
    {
        this.resultImageView = resultImageView;
        isImageButton = false;
        this.isHugeImage = isHugeImage;
        this.sizeOfTheScreen = sizeOfTheScreen;
        if (isDownloaded())
        {
            loadAsync(resultImageView);
        }   else
        {
            download(resultImageView);
        }
    }

    public void loadImage(ImageButton resultImageButton)
    {
        this.resultImageButton = resultImageButton;
        isImageButton = true;
        if (isDownloaded())
        {
            loadAsync(resultImageButton);
        } else
        {
            download(resultImageButton);
        }
    }

    /**
     * Decodes in the background, then posts the assignment to the button's message queue so
     * setImageBitmap runs on the thread that owns the view. A null bitmap, from a missing file or
     * an out-of-memory decode, leaves the button as it was.
     */
    private void loadAsync(ImageButton resultImageButton)
    {
        final ImageButton imgButton = resultImageButton;

        loadBitmapAsync(new BitmapLoader()
        {
            @Override
            public void bitmapLoaded(Bitmap bmp)
            {
                if (bmp != null && imgButton != null)
                {
                    final Bitmap bitmap = bmp;
                    imgButton.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imgButton.setImageBitmap(bitmap);
                            imgButton.invalidate();
                        }
                    });
                }
            }
        },bmpMemoryCache);
    }

    private void loadAsync(ImageView resultImageView)
    {
        final ImageView imgView = resultImageView;
        loadBitmapAsync(new BitmapLoader()
        {
            @Override
            public void bitmapLoaded(Bitmap bmp)
            {
                if (bmp != null && imgView != null)
                {
                    final Bitmap bitmap = bmp;
                    imgView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imgView.setImageBitmap(bitmap);
                            imgView.invalidate();
                        }
                    });
                }
            }
        },bmpMemoryCache);
    }

    /**
     * Opening the stream first turns a missing file into FileNotFoundException, which is logged
     * and yields null; the huge-image path decodes by file path, so the stream serves it only as
     * that existence check. OutOfMemoryError is logged and rethrown, and loadBitmapAsync turns it
     * into a null result. The stream is closed in finally whatever the outcome.
     */
    public Bitmap getBitmap() throws OutOfMemoryError
    {
        Bitmap b = null;
        File f = new File(getDirectoryPath(), getFileName());
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);

            // The decode is downsampled only when both screen dimensions are positive; otherwise
            // the full-size decode is used.
            if (isHugeImage && sizeOfTheScreen != null && sizeOfTheScreen.x > 0 && sizeOfTheScreen.y > 0) {
                b = getBitmapForHugeImage(f);
            }   else
            {
                b = getBitmapWithoutResize(fis);
            }


            ReaderLibApplicationBase.LogMemory();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            Log.d(TAG, "Error: "+e.getMessage());
        } catch (OutOfMemoryError err)
        {
            err.printStackTrace();
            Log.d(TAG, "Error: "+err.getMessage());
            throw err;
        } finally
        {
            try
            {
                if (fis!=null)
                {
                    fis.close();
                }
            } catch (IOException e)
            {
                Log.d(TAG, "Error: "+e.getMessage());
                e.printStackTrace();
            }
        }
        return b;
    }

    @NonNull
    public Bitmap getBitmapWithoutResize(FileInputStream fis) {
        final BitmapFactory.Options o2;
        o2 = new BitmapFactory.Options();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            o2.inPurgeable = true ;
        }
        return BitmapFactory.decodeStream(fis, null, o2);
    }

    /**
     * Uses two passes. The first, with inJustDecodeBounds, reads only the width and height into o
     * without allocating pixels. The second decodes for real, using the sample size derived from
     * those bounds.
     */
    private Bitmap getBitmapForHugeImage(File file)
    {
        BitmapFactory.Options o;
        Bitmap b=null;
        o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        // Calculate inSampleSize
        o.inSampleSize = calculateInSampleSize(o, sizeOfTheScreen.x,sizeOfTheScreen.y);
        // Decode bitmap with inSampleSize set
        o.inJustDecodeBounds = false;
        b = BitmapFactory.decodeFile(file.getAbsolutePath(),o);
        return b;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay above the request.
     * Example: a 4000x4000 image for a 1000x1000 screen has halves of 2000; 2000/1 exceeds 1000 on
     * both sides, so it becomes 2; 2000/2 = 1000 does not, so it returns 2 and the decode is
     * 2000x2000. A 4000x3000 image for 1080x1920 gives 1, since 1500 is not above 1920.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image within the requested size on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    /**
     * doInBackground runs getBitmap on a worker thread and turns OutOfMemoryError into null.
     * onPostExecute runs on the UI thread, stores a non-null bitmap in the cache, and then always
     * calls the loader, even with a null result. DynamicImage overrides neither equals nor
     * hashCode, so cache keys match by instance identity.
     */
    public void loadBitmapAsync(final BitmapLoader bitmapLoader,
                               final LruCache<DynamicImage, Bitmap> cache)
    {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                Bitmap bitmap = null;
                try {
                    bitmap = getBitmap();
                } catch (OutOfMemoryError err)
                {
                    Log.d(TAG, "Load bitmap error:" + err);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                if (cache != null && result != null) {
                    cache.put(DynamicImage.this, result);
                }
                bitmapLoader.bitmapLoaded(result);
            }
        };
        task.execute();
    }

    public boolean isDownloaded()
    {
        File f = new File(directoryPath, fileName);
        return f.exists();
    }

    //Return the absolute path of the file!!
    public String getAbsolutePath() {
        File f = new File(directoryPath, fileName);
        return f.getAbsolutePath();
    }


    /**
     * Removes the file if it is present, so the next loadImage downloads it again.
     */
    public void delete()
    {
        File f = new File(directoryPath, fileName);
        if (f.exists()) f.delete();
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Downloads on a worker thread, then on the UI thread reloads from disk into whichever view it
     * was built with. Only the view field of the constructor that was used is set.
     */
    public class GetImageAsyncTask extends AsyncTask<String, Void, Boolean>
    {
        private ImageButton resultImageButton;
        private ImageView resultImageView;

        public GetImageAsyncTask(ImageButton resultImageButton)
        {
            this.resultImageButton = resultImageButton;
        }

        public GetImageAsyncTask(ImageView resultImageView)
        {
            this.resultImageView = resultImageView;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // The parameters arrive in the order the download methods pass them: URL, target
            // directory, file name.
            return HttpConnection.getFile(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.e(TAG, "finished downloading image " +getUrl());
            // Needs both a true result and the file on disk. If both views are null, as after
            // download(), nothing is displayed. The ImageView is checked first.
            if (result && isDownloaded())
            {
                if (resultImageView != null) {
                    loadAsync(resultImageView);
                } else if (resultImageButton != null) {
                    loadAsync(resultImageButton);
                }
            }
        }
    }

    /**
     * Callback given to loadBitmapAsync; it runs on the UI thread and may receive null.
     */
    public static interface BitmapLoader {
        void bitmapLoaded(Bitmap bitmap);
    }
}
