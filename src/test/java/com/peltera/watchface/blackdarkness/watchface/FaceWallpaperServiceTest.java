/*
 * Checks the live-wallpaper side of the face in two ways. First, the service's engine draws frames
 * while visible and stops when hidden. Second, setLiveWallpaper places the face's frame at a spot
 * on the screen that depends on the saved size and placement. The first test reaches the
 * DrawWatchFace through the engine's private field, the second builds one, and both read the drawn
 * results through Robolectric shadows rather than pixels.
 */
package com.peltera.watchface.blackdarkness.watchface;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceWallpaperServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void engineDrawsFramesWhileVisible() throws Exception
    {
        WallpaperService service = Robolectric.buildService(FaceWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        Field field = engine.getClass().getDeclaredField("drawWatchFace");
        field.setAccessible(true);
        DrawWatchFace face = (DrawWatchFace) field.get(engine);

        engine.onVisibilityChanged(true);
        // More text events after 100 ms of looper time than before means at least one frame was
        // drawn in that window.
        int drawn = FaceCanvas.of(face).getTextHistoryCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(FaceCanvas.of(face).getTextHistoryCount() > drawn);

        engine.onVisibilityChanged(false);
        // Once hidden, the count must stay the same over the same 100 ms, so no further frame is
        // drawn while invisible.
        drawn = FaceCanvas.of(face).getTextHistoryCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(drawn, FaceCanvas.of(face).getTextHistoryCount());
        engine.onDestroy();
    }

    /** Where the 370 px frame of a 250 px face lands on a 1000 x 2000 screen. */
    private String wallpaperAt(int size, int placement, float centerX)
    {
        // commit() stores the size and placement synchronously, so they are saved before the face
        // below is built and reset.
        context.getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("wallpaperSize", size).putInt("wallpaperPlacement", placement).commit();
        DrawWatchFace face = new DrawWatchFace(context, null, false, 250);
        face.resetEverything();
        Bitmap screen = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
        face.setLiveWallpaper(new Canvas(screen), centerX);
        // The shadow bitmap's description lists what was drawn onto it, with each bitmap's name,
        // scaled size and position, and the test matches that text.
        return shadowOf(screen).getDescription();
    }

    @Test
    public void wallpaperPlacementPutsTheFrameAtTopTwoThirdsOrBottom()
    {
        // x = 315 is (1000 − 370) / 2, the frame centred across the width. Placements 2, 3 and 1
        // put its top at 50, 950 and 1350; with 1350 + 370 = 1720, the last sits near the bottom.
        assertTrue(wallpaperAt(1, 2, 0).contains("widget_huawei scaled to 370 x 370 with filter true at (315,50)"));
        assertTrue(wallpaperAt(1, 3, 0).contains("widget_huawei scaled to 370 x 370 with filter true at (315,950)"));
        assertTrue(wallpaperAt(1, 1, 0).contains("widget_huawei scaled to 370 x 370 with filter true at (315,1350)"));
        // With size 0 the frame follows centerX instead: 300 − 370 / 2 = 115.
        assertTrue(wallpaperAt(0, 1, 300).contains("widget_huawei scaled to 370 x 370 with filter true at (115,1350)"));
    }
}
