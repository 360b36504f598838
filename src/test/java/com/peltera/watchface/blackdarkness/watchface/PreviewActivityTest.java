/*
 * Drives PreviewActivity under Robolectric to check the face it shows. Frames keep coming while
 * resumed and stop while paused, and the drawn seconds match the clock. A face that cannot be set
 * up never reports ready. A device time-zone change moves a face that follows the device but not
 * one with a chosen zone. start() waits for the face's setup before a test reads it, and
 * restoreDeviceZone undoes the default-zone changes the tests make.
 */
package com.peltera.watchface.blackdarkness.watchface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.blackdarkness.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    private final TimeZone deviceZone = TimeZone.getDefault();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

    @After
    public void restoreDeviceZone()
    {
        TimeZone.setDefault(deviceZone);
    }

    /** Starts the activity and waits for the face's setup task. */
    private DrawWatchFace start(ActivityController<PreviewActivity> controller) throws Exception
    {
        controller.setup();
        Field field = PreviewActivity.class.getDeclaredField("drawWatchFace");
        field.setAccessible(true);
        DrawWatchFace face = (DrawWatchFace) field.get(controller.get());
        // Sleeping lets the setup task progress, and idling runs whatever it has posted to the
        // main looper; the loop gives up after about 10 s (1000 × 10 ms).
        for (int wait = 0; wait < 1000 && !face.isWatchfaceReady(); wait++) {
            Thread.sleep(10);
            mainLooper.idle();
        }
        assertTrue(face.isWatchfaceReady());
        return face;
    }

    private int framesText(DrawWatchFace face) throws Exception
    {
        return FaceCanvas.of(face).getTextHistoryCount();
    }

    @Test
    public void previewShowsTheFaceAndRedrawsItUntilPaused() throws Exception
    {
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class);
        DrawWatchFace face = start(controller);
        // The ImageView's bitmap must be as wide as the display in pixels.
        Bitmap shown = ((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.watch_face)).getDrawable()).getBitmap();
        assertEquals(controller.get().getResources().getDisplayMetrics().widthPixels, shown.getWidth());

        int drawn = framesText(face);
        mainLooper.idleFor(Duration.ofMillis(100));
        assertTrue(framesText(face) > drawn);

        controller.pause();
        drawn = framesText(face);
        mainLooper.idleFor(Duration.ofMillis(100));
        // While paused the count must not change, so frame drawing has stopped.
        assertEquals(drawn, framesText(face));

        controller.resume();
        mainLooper.idleFor(Duration.ofMillis(100));
        // After resume the count is compared with the count at pause, so growth shows that drawing
        // started again.
        assertTrue(framesText(face) > drawn);
    }

    @Test
    public void secondsAreThoseOfTheFrameBeingDrawn() throws Exception
    {
        // Without the date, whose formatter shares the digital calendar, nothing else sets it.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class);
        controller.get().getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE).edit().putBoolean("isDateSwitch", false).commit();
        DrawWatchFace face = start(controller);
        // Sleeping to the next whole second leaves nearly a full second before it changes; e.g. at
        // 12.340 s it sleeps 660 ms. The draw and both clock readings then usually share one
        // second, and the check also accepts the second read after the draw.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        long before = System.currentTimeMillis();
        face.onDraw();
        List<String> texts = FaceCanvas.texts(face);
        String seconds = null;
        // The seconds are taken as the text drawn right after the last text holding a colon, which
        // is the hours:minutes text.
        for (int i = 1; i < texts.size(); i++) if (texts.get(i - 1).contains(":")) seconds = texts.get(i);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(before);
        int second = calendar.get(Calendar.SECOND);
        calendar.setTimeInMillis(System.currentTimeMillis());
        assertTrue(seconds, seconds.equals(String.format("%02d", second)) || seconds.equals(String.format("%02d", calendar.get(Calendar.SECOND))));
    }

    @Test
    public void failedSetupLeavesTheFaceNotReady() throws Exception
    {
        // No face fits a zero-pixel screen, so the setup task fails.
        DrawWatchFace face = new DrawWatchFace(RuntimeEnvironment.getApplication(), null, false, 0);
        // createWatch starts setup without an activity; the 50 × 10 ms loop gives it about half a
        // second, after which the face must still not be ready.
        face.createWatch();
        for (int wait = 0; wait < 50; wait++) {
            Thread.sleep(10);
            mainLooper.idle();
        }
        assertFalse(face.isWatchfaceReady());
    }

    /** The 12-hour time that the face draws for that zone, before or after now. */
    private static void assertLastTimeIn(DrawWatchFace face, String zone, long before) throws Exception
    {
        List<String> texts = FaceCanvas.texts(face);
        String last = null;
        // The last text with a colon is the most recently drawn time.
        for (String text : texts) if (text.contains(":")) last = text;
        // Trying both the start time and now tolerates a minute boundary passing during the test.
        for (long at : new long[]{before, System.currentTimeMillis()}) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
            calendar.setTimeInMillis(at);
            // Calendar.HOUR is 0 at noon and midnight, when the face is expected to show 12; e.g.
            // 00:05 becomes "12:05", and 9:07 keeps its hour unpadded.
            int hour = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
            if (String.format("%d:%02d", hour, calendar.get(Calendar.MINUTE)).equals(last)) return;
        }
        throw new AssertionError(last + " is not the time in " + zone);
    }

    private void changeDeviceZone(Context context, String zone)
    {
        // The JVM default zone is changed before the broadcast, which carries the new zone as its
        // "time-zone" extra; idling 100 ms lets the receiver run and a frame be drawn.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        mainLooper.idleFor(Duration.ofMillis(100));
    }

    @Test
    public void zoneChangeMovesTheDeviceFollowingClockAndKeepsAChosenZone() throws Exception
    {
        // Starting from UTC makes the move to Kolkata (UTC+5:30) a visible change in the drawn
        // time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ActivityController<PreviewActivity> following = Robolectric.buildActivity(PreviewActivity.class);
        // Taken before start(), so the earliest time the face can have drawn is among the times
        // checked.
        long before = System.currentTimeMillis();
        DrawWatchFace face = start(following);
        changeDeviceZone(following.get(), "Asia/Kolkata");
        assertLastTimeIn(face, "Asia/Kolkata", before);
        following.pause();
        // Once paused, no receiver may remain registered for ACTION_TIMEZONE_CHANGED.
        assertTrue(shadowOf(following.get().getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).isEmpty());

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ActivityController<PreviewActivity> chosen = Robolectric.buildActivity(PreviewActivity.class);
        // A saved digitalTimeZoneSelectedId pins the digital clock, so after the same device
        // change the face must still show New York time.
        chosen.get().getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE).edit()
                .putString("digitalTimeZoneSelectedId", "America/New_York").commit();
        face = start(chosen);
        changeDeviceZone(chosen.get(), "Asia/Kolkata");
        assertLastTimeIn(face, "America/New_York", before);
    }
}
