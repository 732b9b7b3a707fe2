/*
 * Serves as a drawer cell for one issue that listens to cache status and, when its issue finishes
 * caching, shows a notice dialog once per feed. The owner must set the public context and
 * issueFeed fields before updates arrive, and context must be an Activity.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.HelpActivityBase;
import com.bramelin.reader.application.IssueListBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.repository.CacheIssueManager;

public class IssueListDrawerCellView extends RelativeLayout  implements IssueListBase.CacheIssueStatusListener{
    final static String TAG = IssueListDrawerCellView.class.getSimpleName();
    public Context context;
    public ContentFeed issueFeed;

    public IssueListDrawerCellView(Context context) {
        super(context);
    }

    public IssueListDrawerCellView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The dialog appears only when every condition holds: caching is reported complete, with
     * percent exactly 1.0, for this cell's issue URL; an issue is selected; the dialog has not
     * been shown for this feed; the user has not opted out; the network is up; the current
     * activity is not settings, help or finishing; and no pending click has open operation 1.
     */
    public void onStatusUpdate(final CacheIssueManager.CacheIssueManagerStatus status) {
        final ReaderLibApplicationBase readerLibApplication=ReaderLibApplicationBase.getInstance();
        if(    status.isCaching
                && readerLibApplication.currentSelectedIssue!=null
                && status.issueUrl.equals(issueFeed.getUrl())
                && !issueFeed.isDialogIsShown()
                && status.percent==1.0f
                && !SharedPreferencesManager.getDontShowAgainCacheDialog()
                && issueFeed.getUrl().equalsIgnoreCase(status.issueUrl)
                && readerLibApplication.isNetworkAvailable()
                && !(readerLibApplication.getCurrentActivity() instanceof SettingsBase)
                && !(readerLibApplication.getCurrentActivity() instanceof HelpActivityBase)
                && (readerLibApplication.clickHolder==null || readerLibApplication.clickHolder.getOpenOperation()!= 1)
                && !readerLibApplication.getCurrentActivity().isFinishing())
        {
            // Set before posting, so repeated updates at 1.0 cannot queue a second dialog.
            issueFeed.setDialogIsShown(true);
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Inflated and built on the current activity rather than on this cell's
                    // context, so the dialog attaches to whichever screen is in front.
                    LayoutInflater inflater = (LayoutInflater) readerLibApplication
                            .getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.drawer_cache_dialog, null);
                    AlertDialog.Builder popupBuilder = new AlertDialog.Builder(readerLibApplication.getCurrentActivity());

                    // Cancelable, so back also dismisses it besides the close button.
                    popupBuilder.setCancelable(true);

                    TextView myMsg = (TextView) layout.findViewById(R.id.drawer_cache_dialog_info);
                    myMsg.setText(issueFeed.getTitle());

                    CheckBox check = (CheckBox) layout.findViewById(R.id.drawer_cache_dont_show);
                    // Checking the box stores the opt-out at once; unchecking it does not clear
                    // the stored opt-out.
                    check.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked()) {
                                SharedPreferencesManager.markDontShowAgainCacheDialog(true);
                            }
                        }
                    });

                    popupBuilder.setView(layout);
                    final AlertDialog alert = popupBuilder.create();

                    layout.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            alert.cancel();
                        }
                    });


                    alert.show();
                }
            });
        }
    }
}
