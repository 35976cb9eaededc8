/*
 * Stand-in for the Cocos2d-x engine's web view helper, which no registry serves.
 * createWebView() adds a real android.webkit.WebView over the game; loadUrl loads it.
 * The scheme of the links handed to the game's scripts is only logged: there are no scripts here.
 */
package org.cocos2dx.lib;

import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class Cocos2dxWebViewHelper {
    private static final String TAG = "Cocos2dxWebViewHelper";
    private final FrameLayout layout;
    private final SparseArray<WebView> webViews = new SparseArray<WebView>();

    public Cocos2dxWebViewHelper(FrameLayout layout) {
        this.layout = layout;
    }

    public int createWebView() {
        int index = webViews.size();
        WebView webView = new WebView(layout.getContext());
        layout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webViews.put(index, webView);
        return index;
    }

    public void loadUrl(int index, String url) {
        webViews.get(index).loadUrl(url);
    }

    public void setJavascriptInterfaceScheme(int index, String scheme) {
        Log.i(TAG, "setJavascriptInterfaceScheme " + index + " " + scheme);
    }
}
