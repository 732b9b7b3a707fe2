/*
 * Presents an interstitial advert as an article whose HTML is built locally rather than
 * downloaded. startLoadingWithDisplayTarget finds the advert image whose URL matches the imageUrl
 * field among all advert group definitions and loads a tile at the interstitial size. When that
 * tile loads, prepareHTMLForIntersitialWithImageTile builds the page and the caller is told this
 * article has loaded. Every failure is reported to the caller as an onDownloadError on this
 * article. The generated page scales the image to fill the width or the height. Its link map
 * becomes an HTML image map whose rectangles are divided by screen density and then scaled to the
 * displayed image size.
 */
package com.bramelin.reader.lib.model;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentArticleIntersitialAdvert extends ContentArticle {

    private static final String TAG = ContentArticleIntersitialAdvert.class.getSimpleName();

    /**
     * Keys inside each link-map entry: the target URL, and a location string of four
     * space-separated integers "x y x2 y2".
     */
    private static final String URL = "Url";
    private static final String LOC = "Loc";

    public ContentArticleIntersitialAdvert(DownloadedContentSetManager dcsm, String imageUrl) {
        super(dcsm, imageUrl);
    }

    @Override
    public void startLoadingWithDisplayTarget(final IDownloadedContentLoader objToNotify, Boolean forceLoad, int priority) {

        ContentImage advertImageToDownload = null;
        ContentImageTile imageTile = null;
        JSONObject extraDataJSON = null;

        try {
            if (readerLibApplication.advertGroupDefinitions != null) {
                for (ContentAdvertGroup advertGroup : readerLibApplication.advertGroupDefinitions) {

                    for (ContentImage advertImage : advertGroup.adverts) {

                        // There is no break, so when several adverts match, the last match across
                        // all groups is used.
                        if (advertImage.url.equalsIgnoreCase(this.imageUrl)) {
                            advertImageToDownload = advertImage;
                            extraDataJSON = advertImageToDownload.getExtraData();
                        }
                    }
                }
            }


            if (advertImageToDownload != null) {
                // The matched advert's extra data is attached to the tile so it travels with it.
                imageTile = advertImageToDownload.getContentImageTileSize(readerLibApplication.getIntersitialAdvertSize());
                imageTile.setExtraData(extraDataJSON);

                // This listener turns the tile's callbacks into callbacks about this article for
                // the original caller.
                imageTile.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {
                    @Override
                    public void onDownloadError(IContent content, Exception ex) {

                        objToNotify.onDownloadError(ContentArticleIntersitialAdvert.this, ex);
                    }

                    @Override
                    public void onContentLoaded(IContent content) {

                        ContentArticle article = ContentArticleIntersitialAdvert.this;
                        // The loaded content is cast to ContentImageTile and turned into the
                        // article's HTML before the caller is notified.
                        article.setContentString(prepareHTMLForIntersitialWithImageTile((ContentImageTile) content));

                        objToNotify.onContentLoaded(article);
                    }
                });
            } else {
                // Reached when no advert matches, including when there are no advert definitions
                // at all.
                objToNotify.onDownloadError(this, new Exception("No advert found for image url: " + this.imageUrl));
            }
        } catch (Exception e) {

            // Any failure while looking up or starting the tile is logged at debug level and reported to the caller.
            Log.d(TAG, "Error: " + e.getMessage());
            objToNotify.onDownloadError(this, e);
        }
    }

    @Override
    public String getImageUrl() {
        // Always returns null, although the imageUrl field is still used for the advert lookup
        // above.
        return null;
    }

    public String prepareHTMLForIntersitialWithImageTile(ContentImageTile advertImageTile) {
        // Stays null when adverts are disabled.
        String html = null;

        String imgStyle;

        if (VarsBase.enableAdverts) {

            ContentImage contentImageAdvert = advertImageTile.contentImage;
            DisplayMetrics dm = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplayMetrics();
            float densityScale = dm.density;

            float tileScaleRatio; // resize coefficient for coords in link map
            if (readerLibApplication.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                // need to calculate visisble area aspect for intersitial walkthrough
                // to calculate width/height of img
                float appViewAspectRatio = (float) readerLibApplication.GetAppDisplaySizePortrait().height /
                        (float) readerLibApplication.GetAppDisplaySizePortrait().width;

                // calculate aspect ration of Original image
                float imgAspectRatio = (float) contentImageAdvert.getImageHeight() /
                        (float) contentImageAdvert.getImageWidth();

                // if view is taller than image, scale horizontally
                if (appViewAspectRatio > imgAspectRatio) {
                    // Example: a 1080x1920 portrait view has aspect 1.78 and an 800x600 image
                    // (height/width 0.75) is lower, so the width fills and the ratio is 1080/800 =
                    // 1.35.
                    imgStyle = "width:100%";

                    tileScaleRatio = (float) readerLibApplication.GetAppDisplaySizePortrait().width /
                            (float) contentImageAdvert.getImageWidth();
                } else {  // else if view is shorter than image, scale vertically
                    imgStyle = "height:100%";

                    // The height fills instead; for instance a 600x2400 image (aspect 4.0) in a
                    // 1920-high view gives 1920/2400 = 0.8.
                    tileScaleRatio = (float) readerLibApplication.GetAppDisplaySizePortrait().height /
                            (float) contentImageAdvert.getImageHeight();
                }
            } else {
                imgStyle = "width:100%";

                // the width part of the image will ALWAYS be resized to the Width
                // of the view(screen width). that means we know the coeff for any link
                // will be a ration of visible width to original width of image
                tileScaleRatio = (float) readerLibApplication.GetAppDisplaySizeLandscape().width /
                        (float) contentImageAdvert.getImageWidth();
            }

            // Stays empty when the extra data has no link map, because getString throws and is
            // caught below, so the image shows with no clickable areas.
            String linkMapElement = "";
            try {
                String linkMap = contentImageAdvert.getExtraData().getString(EXTRA_DATA_LINK_MAP);

                JSONArray linkMapArrayJSON = new JSONArray(linkMap);

                linkMapElement = "<map name='linkMap'>";

                for (int i = 0; i < linkMapArrayJSON.length(); i++) {
                    JSONObject linkJSON = (JSONObject) linkMapArrayJSON.getJSONObject(i);

                    String location = linkJSON.getString(LOC);
                    // Expects exactly four integers in the order x y x2 y2.
                    String[] locationIngredients = location.split(" ");
                    int x = Integer.parseInt(locationIngredients[0]), y = Integer.parseInt(locationIngredients[1]), x2 = Integer.parseInt(locationIngredients[2]), y2 = Integer.parseInt(locationIngredients[3]);

                    // we need to adjust x,y,x2,y2 from pixels to density-independent units
                    x = (int) ((float) x / densityScale);
                    y = (int) ((float) y / densityScale);
                    x2 = (int) ((float) x2 / densityScale);
                    y2 = (int) ((float) y2 / densityScale);

                    String url = linkJSON.getString(URL);
                    // Each corner is scaled by tileScaleRatio and truncated. For example, x = 300
                    // at density 2.0 becomes 150, and times 1.35 gives 202. The href uses the
                    // advert link prefix so taps can be recognised.
                    linkMapElement += "<area name='hyperlink' shape='rect' coords='" + (int) (x * tileScaleRatio) + "," + (int) (y * tileScaleRatio) + "," + (int) (x2 * tileScaleRatio) + "," + (int) (y2 * tileScaleRatio) + "' href='REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:" + url + "'>";

                }
                linkMapElement += "</map>";
            } catch (JSONException e) {
                Log.d(TAG, "Error: " + e.getMessage());
                e.printStackTrace();
            }

            // and after that generate html

            html = "<html><head><meta name='viewport' content='maximum-scale=1.0, width=device-width, minimum-scale=1.0' /></head><body style='width=100%; margin:0;paging:0;'><div style='text-align:center;'><img style='" + imgStyle + "' src='" + advertImageTile.getLocalFilePath() + "' usemap=\"#linkMap\" />" +
                    linkMapElement + "</div></body></html>";
        }

        return html;
    }
}
