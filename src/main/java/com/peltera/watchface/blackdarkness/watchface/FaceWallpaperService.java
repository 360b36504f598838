/*
 * Runs the face as a live wallpaper. Each engine builds one DrawWatchFace, sized so that the
 * framed face fits the screen, and a handler loop calls drawFrame. drawFrame advances the face,
 * paints it onto the wallpaper surface and schedules itself again. A change in visibility cancels
 * the pending frame and, when the wallpaper is visible, draws one at once. Destroying the engine
 * stops the loop before the face's bitmaps are recycled.
 */
package com.peltera.watchface.blackdarkness.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/**
 * Live wallpaper: the face with its frame, drawn every updateTime ms while visible.
 */
public class FaceWallpaperService extends WallpaperService {

    private final String SHARED_PREF_NAME = "BlackDarkness_Prefs";

    @Override
    public Engine onCreateEngine()
    {
        return new FaceEngine();
    }

    private class FaceEngine extends Engine {

        private final Handler handler = new Handler();
        private DrawWatchFace drawWatchFace;
        private SharedPreferences sharedPrefs;
        private final Runnable drawRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                drawFrame();
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // The frame is 1.48 times the face, so the face is sized for the frame to fit the
            // screen's shorter side.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // On a 1080 by 1920 screen the face is 1080 / 1.48 ≈ 729.7, which the int cast
            // truncates to 729 pixels, so the framed face spans about 1079 pixels.
            drawWatchFace = new DrawWatchFace(FaceWallpaperService.this, null, false, (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / 1.48f));
            drawWatchFace.resetEverything();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            drawWatchFace.onVisibilityChanged(visible);
            // Removing the queued frame first keeps one loop running however often visibility
            // flips, and a hidden engine is left with no loop at all.
            handler.removeCallbacks(drawRunnable);
            if (visible) drawFrame();
        }

        @Override
        public void onDestroy()
        {
            // The loop is stopped before recycling, so no queued frame can draw with recycled
            // bitmaps.
            handler.removeCallbacks(drawRunnable);
            drawWatchFace.recycleAllBitmaps();
            super.onDestroy();
        }

        private void drawFrame()
        {
            drawWatchFace.onDraw();
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            Canvas canvas = surfaceHolder.lockCanvas();
            // lockCanvas can return null while the surface is not ready. That frame is then
            // skipped, but the next one is still scheduled below.
            if (canvas != null)
            {
                drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            // updateTime is read again on every frame, so a changed preference takes effect at the
            // next frame; it defaults to 20 ms, about 50 frames a second.
            handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 20));
        }
    }
}
