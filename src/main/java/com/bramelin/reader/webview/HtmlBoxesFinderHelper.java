/*
 * Finds page elements by their name attribute inside a WebView and turns their on-screen boxes
 * into Android Rects for touch hit-testing. The page must contain the script from
 * getJavaScriptMethodCode. findBoxes evaluates that script's function and passes its JSON string
 * back through the JavaScript bridge that the constructor registers. The callback scales each box
 * to device pixels and gives the list to the listener, which can later test touches with
 * hasAnyBoxContainEvent.
 */
package com.bramelin.reader.webview;

import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlBoxesFinderHelper {

    private final WebView webView;

    /**
     * Optional, but while it is null the bridge callback ignores results entirely, so set it
     * before calling findBoxes.
     */
    private HtmlBoxesFinderHelperListener htmlBoxesFinderHelperListener;

    public void setHtmlBoxesFinderHelperListener(HtmlBoxesFinderHelperListener htmlBoxesFinderHelperListener) {
        this.htmlBoxesFinderHelperListener = htmlBoxesFinderHelperListener;
    }

    public HtmlBoxesFinderHelper(WebView webView) {
        this.webView = webView;
        // The bridge name must match the object name that the findBoxes script calls, so the two
        // must change together.
        webView.addJavascriptInterface(this, "HtmlBoxesFinderHelper");
    }

    /**
     * Returns a script tag to embed in the loaded HTML. Each matched element yields its linkUrl,
     * or an empty string when the attribute is absent, plus its viewport-relative bounding box.
     */
    public static String getJavaScriptMethodCode() {
        return "<script type=\"text/javascript\">\n" +
                "            function findPositionsAndSrcByName(name) {\n" +
                "                var media = document.getElementsByName(name);\n" +
                "                var sizeArray = [];\n" +
                "\n" +
                "                for (var i = 0; i < media.length; i++) {\n" +
                "                    var element = media[i];\n" +
                "                    var linkUrl = element.getAttribute('linkUrl');\n" +
                "                    if (linkUrl == null) {\n" +
                "                        linkUrl = '';\n" +
                "                    }\n" +
                "                    var rect = element.getBoundingClientRect();\n" +
                "\n" +
                "                    sizeArray = sizeArray.concat([\n" +
                "                        {'linkUrl': linkUrl, 'left': rect.left, 'top': rect.top, 'height': rect.height, 'width': rect.width}\n" +
                "                    ]);\n" +
                "                }\n" +
                "\n" +
                "                return JSON.stringify(sizeArray);\n" +
                "            }\n" +
                "</script>";
    }

    /**
     * WebView calls this from JavaScript on a background thread, not the UI thread. Text that is
     * not a JSON array still reaches the listener, with an empty box list and the raw string.
     */
    @JavascriptInterface
    public void findPositionsAndSrcByNameCallback(String result) {
        if (htmlBoxesFinderHelperListener != null) {
            ArrayList<Rect> boxes = new ArrayList<Rect>();
            JSONArray resultArray = null;

            try {
                resultArray = new JSONArray(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (resultArray != null) {
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject obj = null;
                    try {
                        obj = resultArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (obj != null) {
                        Rect rect = new Rect();

                        int webViewX = 0, webViewY = 0, imageWidth = 0, imageHeight = 0;

                        float density = ReaderLibApplicationBase.getInstance().getResources().getDisplayMetrics().density;

                        try {
                            // getInt truncates fractional CSS values before scaling. If a field is
                            // missing, that field and the ones after it stay 0, and the rect is
                            // still added.
                            webViewX = scaledPoint(obj.getInt("left"), density);
                            webViewY = scaledPoint(obj.getInt("top"), density);
                            imageWidth = scaledPoint(obj.getInt("width"), density);
                            imageHeight = scaledPoint(obj.getInt("height"), density);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Example at density 1.5: left 10, top 20, width 7, height 4 give Rect(15,
                        // 30, 26, 36).
                        rect.set(webViewX, webViewY, webViewX + imageWidth, webViewY + imageHeight);

                        boxes.add(rect);
                    }
                }
            }

            htmlBoxesFinderHelperListener.onBoxesDetected(boxes, result);
        }
    }

    /**
     * A null name is concatenated as the text null, so the script searches for elements named
     * null.
     */
    public void findBoxes(String name) {
        // Escape the name so it stays inside the JavaScript string literal
        String escapedName = name == null ? null : name.replace("\\", "\\\\").replace("'", "\\'");
        Util.runJavaScript(webView,
                "javascript:HtmlBoxesFinderHelper.findPositionsAndSrcByNameCallback(findPositionsAndSrcByName('" + escapedName + "'));");
    }

    /**
     * Adding 0.5 before the int cast rounds non-negative products half up, so 10.5 becomes 11.
     * Negative products, such as tops above the viewport, truncate toward zero.
     */
    public int scaledPoint(float pt, float factor) {
        return (int) ((pt * factor) + 0.5f);
    }

    /**
     * Returns true at the first box that contains the touch point, and false for an empty list.
     * Rect.contains excludes the right and bottom edges.
     */
    public boolean hasAnyBoxContainEvent(ArrayList<Rect> boxes, MotionEvent event) {
        int y, x;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            y = (int) event.getAxisValue(MotionEvent.AXIS_Y);
        else
            y = (int) event.getY();

        // Example: a touch at y 10 with scrollY 25 is tested at y 35 against the boxes.
        y = y + webView.getScrollY();

        x = (int) event.getX();

        boolean boxHit = false;

        for (Rect box : boxes) {
            if (box.contains(x, y)) {
                boxHit = true;
                break;
            }
        }

        return boxHit;
    }

    /**
     * Receives the parsed boxes in device pixels together with the unmodified JSON string, which
     * still carries each entry's linkUrl.
     */
    public interface HtmlBoxesFinderHelperListener {
        public void onBoxesDetected(ArrayList<Rect> boxes, String rawJson);
    }
}
