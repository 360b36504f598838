package com.peltera.watchface.blackdarkness.watchface;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.peltera.watchface.blackdarkness.R;

/**
 * Launcher screen: the animated face, as wide as the screen, in one ImageView.
 */
public class PreviewActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.watch_face), false, getResources().getDisplayMetrics().widthPixels);
        drawWatchFace.createWatch();
    }

    /**
     * Before the setup task has finished there is nothing to start or stop: the task itself
     * starts the redraws and registers the time-zone receiver.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (drawWatchFace.isWatchfaceReady())
        {
            drawWatchFace.start();
            drawWatchFace.onVisibilityChanged(true);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (drawWatchFace.isWatchfaceReady())
        {
            drawWatchFace.endWatchRefresh();
            drawWatchFace.onVisibilityChanged(false);
        }
    }
}
