/*
 * Handler that, on its looper, puts a bitmap received in a message into a PDFView and hides that
 * view's progress bar.
 */
package com.bramelin.reader.lib.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.bramelin.reader.pageview.PDFView;

import java.lang.ref.WeakReference;

public class ImageHandler extends Handler {

    public static final String TAG = ImageHandler.class.getSimpleName();
    /**
     * Weak so that a queued message does not keep the view alive; initPath must be called before
     * any message arrives.
     */
    private WeakReference<PDFView> imageView = null;

    public void initPath(PDFView imageView) {
        this.imageView = new WeakReference<PDFView>(imageView);
    }

    public ImageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        try{
            PDFView img = imageView.get();
            Bitmap bitmap = msg.getData().getParcelable("image");

            // Skips the update when the message carries no "image" bitmap or the view is gone; any
            // exception, including one from a missing initPath, is only logged.
            if(bitmap != null && img != null) {
                img.setImageBitmap(bitmap);
                img.getProgressBar().setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception ex){
            Log.e(TAG, "Error: " + ex.getMessage());
        }

    }
}
