/*
 * Moves the user from a source activity to a target. Locked target content sends the user to the
 * upsell screen with this helper passed along; otherwise the listener is told, the target's intent
 * is started if there is one, and the source may be finished. A target built from content alone
 * carries no intent, so only the listener call and the finish happen. Of the loader callbacks,
 * only the error path acts.
 */
package com.bramelin.reader.lib.repository;

import android.util.Log;

import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.BramelinHttpException;

public class TransitionHelper implements IDownloadedContentLoader {

    static final String TAG = TransitionHelper.class.getSimpleName();

    public interface TransitionHelperListener{
        void onWillOpenTarget();
        void onWillCancel();
    }

    private TransitionHelperListener transitionHelperListener;

    public TransitionHelperListener getTransitionHelperListener() {
        return transitionHelperListener;
    }

    public void setTransitionHelperListener(TransitionHelperListener transitionHelperListener) {
        this.transitionHelperListener = transitionHelperListener;
    }

    public ReaderActivityBase sourceActivity;
    public boolean finishSourceOnSuccess;
    public TransitionTarget transitionTarget;
    private Content targetContentParent;

    public TransitionHelper(ReaderActivityBase aSourceActivity, TransitionTarget aTransitionTarget, Boolean finishSourceOnSuccess) {
        sourceActivity = aSourceActivity;
        transitionTarget = aTransitionTarget;
        // The Boolean flag is unboxed on assignment, so a null value throws a
        // NullPointerException.
        this.finishSourceOnSuccess = finishSourceOnSuccess;
    }

    public TransitionHelper(ReaderActivityBase aSourceActivity, Content aTargetContent, Boolean finishSourceOnSuccess) {
        sourceActivity = aSourceActivity;
        transitionTarget = new TransitionTarget(aTargetContent);
        this.finishSourceOnSuccess = finishSourceOnSuccess;
    }

    private void performJump() {

        boolean isPaid = false;

        isPaid = transitionTarget.targetContent.isLocked();

        // The locked branch returns before the listener is called, so onWillOpenTarget fires only
        // for unlocked content.
        if (isPaid) {
            sourceActivity.startUpsellActivity(this);
            return;
        } else {
            if (transitionHelperListener != null) {
                transitionHelperListener.onWillOpenTarget();
            }

            if (transitionTarget.targetIntent != null) {

                sourceActivity.startActivity(transitionTarget.targetIntent);
            }

            // Runs even when there is no intent, so the source can close without anything new
            // being started.
            if (finishSourceOnSuccess)
                sourceActivity.finish();
        }
    }

    public void go() {

        performJump();
    }

    @Override
    public void onContentLoaded(IContent content) {
    }

    /**
     * Only an BramelinHttpException whose code is not -1 shows the failure captive on the source
     * activity. Every other error is only logged.
     */
    @Override
    public void onDownloadError(IContent content, Exception anException) {
        if (anException != null)
            Log.d(TAG, "Error: " + anException.getMessage());

        // Show the error on the source activity
        if (anException instanceof BramelinHttpException) {
            BramelinHttpException bramelinHttpException = (BramelinHttpException) anException;
            if (bramelinHttpException.bramelinExceptionCode != -1) {
                if (sourceActivity != null) {
                    sourceActivity.showLoadingFailedCaptive(content);
                }
            }
        }
    }

}
