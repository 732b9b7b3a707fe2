/*
 * ViewPager adapter that builds one PDF page view per item and hands it to the shared PDFHelper
 * for rendering. The item count and orientation come from the helper. The page files come from the
 * application's current issue. instantiateItem maps an item to a page index: in landscape, item n
 * > 0 maps to page 2n-1, and the helper draws that page and the next one as a spread. Returning
 * POSITION_NONE makes the pager rebuild every item after a data change, so the mapping is redone
 * after rotation. Each item view is tagged with its page's local file path.
 */
package com.bramelin.reader.lib.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.pageview.PDFView;

public class PDFAdapter extends PagerAdapter {

    public static final String TAG = PDFAdapter.class.getSimpleName();
    private Context context;
    private ReaderLibApplicationBase app;
    private PDFHelper pdfHelper;

    /**
     * When pdfViewBaseWithoutActivity is null, context must be a PDFViewBase, or the cast throws
     * ClassCastException.
     */
    public PDFAdapter(Context context, PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity) {
        this.context = context;
        // The singleton supplies currentSelectedIssue, whose available-pages list gives every file
        // path used here.
        this.app = ReaderLibApplicationBase.getInstance();
        if(pdfViewBaseWithoutActivity != null){
            this.pdfHelper = pdfViewBaseWithoutActivity.getPdfHelper();
        } else {
            this.pdfHelper = ((PDFViewBase)this.context).getPdfHelper();
        }
    }

    @Override
    public int getCount() {
        return pdfHelper.getSize();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing item as changed, so notifyDataSetChanged destroys and re-creates
        // all pages.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.pdfpage, container, false);
        PDFView image = (PDFView) itemView.findViewById(R.id.image);
        ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progress);
        try {
            image.setPdfHelper(pdfHelper);
            image.setProgressBar(progress);

            // Stays empty when the position matches neither branch, so the view is added without a
            // file tag.
            String tag = "";
            // Item 0 is excluded so the cover stays a single page in landscape too.
            if (pdfHelper.getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE && position>0 && position<pdfHelper.getSize()) {
                // In landscape every item shows a spread of two pages
                position = (position*2)-1;

                // For example, item 1 maps to page 1 (pages 1 and 2) and item 2 to page 3; the
                // mapped index can exceed the page list, so it is bounds-checked again.
                if(position <app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() && position >= 0) {
                    image.setCurrentPage(position);
                    tag = ((ContentPDF)app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position)).getLocalFilePath();
                    image.setTag(tag);
                    // false asks the worker to pair this page with the next one.
                    pdfHelper.setPdfPage(position, image, false);
                    pdfHelper.setPageNumber(pdfHelper.getPagesOfCurrentPage());
                }

                itemView.setTag(tag);
            } else if(position>=0 && position<pdfHelper.getSize()){
                image.setCurrentPage(position);
                tag = ((ContentPDF)app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position)).getLocalFilePath();
                image.setTag(tag);
                pdfHelper.setPdfPage(position, image, true);
                pdfHelper.setPageNumber(pdfHelper.getPagesOfCurrentPage());

                itemView.setTag(tag);
            }

            pdfHelper.removeIfExist(tag);
            ((ViewPager)container).addView(itemView);
        } catch (Exception e) {
            // On any exception the view is still returned, possibly without having been added to
            // the container.
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            ((ViewPager) container).removeView((View) object);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the item view itself, so identity comparison
        // suffices.
        return view == (View) object;
    }
}
