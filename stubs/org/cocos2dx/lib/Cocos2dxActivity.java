/*
 * Stand-in for the Cocos2d-x engine's activity (Java part), which no registry serves.
 * Only what AppActivity uses: it shows the view of onCreateView() and gives mWebViewHelper a web view helper.
 * The engine itself (scripts, rendering) is not rebuilt.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
    protected Cocos2dxWebViewHelper mWebViewHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(onCreateView());
        setContentView(frameLayout);
        mWebViewHelper = new Cocos2dxWebViewHelper(frameLayout);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();
}
