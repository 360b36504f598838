/*
 * Builds widget faces at 400 pixels and inspects what they drew. Settings come from the preference
 * file and from the same "data" PelteraData file that WeatherService writes. The tests check the
 * strings that FaceCanvas.texts returns, the text paints and line and arc history of the shadow
 * canvas, and the drawable names recorded in the widget bitmap's description. Each test sets only
 * the preferences it needs, so the others keep their defaults.
 */
package com.peltera.watchface.blackdarkness.watchface;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.peltera.watchface.blackdarkness.utils.PelteraData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE);
    /**
     * Values put here are the currentTemp and weatherCondition that a real weather fetch would
     * leave for the face.
     */
    private final PelteraData data = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

    private DrawWatchFace widgetFace()
    {
        // createWatchWidget already draws once, so every face returned here holds one frame.
        DrawWatchFace face = new DrawWatchFace(context, null, true, 400);
        face.createWatchWidget();
        return face;
    }

    /** The time as the face formats it, before and after drawing, in case a minute turned. */
    private static void assertTimeDrawn(List<String> texts, long before, String format, boolean twelveHour)
    {
        // Both the start time and the current time are tried, so the check holds even if a minute
        // turns during drawing.
        for (long at : new long[]{before, System.currentTimeMillis()}) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(at);
            // Calendar.HOUR runs from 0 to 11, and 0 is shown as 12, so half past midnight is
            // expected as "12:30" in twelve-hour form.
            int hour = twelveHour ? (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) : calendar.get(Calendar.HOUR_OF_DAY);
            if (texts.contains(String.format(format, hour, calendar.get(Calendar.MINUTE)))) return;
        }
        throw new AssertionError("time not drawn: " + texts);
    }

    @Test
    public void widgetFaceShowsTimeDateBatteriesWeatherAndStepsInItsFrame() throws Exception
    {
        prefs.edit().putBoolean("isArmyTimeSwitch", true).putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isWeatherSwitch", true).putBoolean("isStepSwitch", true).putBoolean("isCelciusRadio", false)
                .putString("watchBattery", "80%").putString("phoneBattery", "57%").putInt("stepsTotal", 12345)
                .putInt("widgetImage", 3).commit();
        data.putInt("currentTemp", 50);
        data.putInt("weatherCondition", 32);
        long before = System.currentTimeMillis();
        DrawWatchFace face = widgetFace();

        List<String> texts = FaceCanvas.texts(face);
        assertTimeDrawn(texts, before, "%02d:%02d", false);
        assertFalse(texts.contains("AM") || texts.contains("PM"));
        assertTrue(texts.contains(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))));
        // The battery strings are drawn as stored. 50 stays "50°" because Celsius is off, and
        // 12345 steps get a grouping comma in the test's default locale.
        assertTrue(texts.containsAll(Arrays.asList("80%", "57%", "50°", "12,345")));
        // Under Robolectric's legacy graphics the description lists the drawables drawn into the
        // bitmap. Here widgetImage 3 leads to widget_armani_1, and condition 32 leads to
        // weather_clear as in WeatherIcons.
        String widget = shadowOf(face.getWidgetBitmap()).getDescription();
        assertTrue(widget.contains("widget_armani_1"));
        assertTrue(widget.contains("weather_clear"));
    }

    @Test
    public void twelveHourTimeHasAmPmAndTemperatureDefaultsToCelsius() throws Exception
    {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        data.putInt("currentTemp", 50);
        long before = System.currentTimeMillis();
        List<String> texts = FaceCanvas.texts(widgetFace());
        assertTimeDrawn(texts, before, "%d:%02d", true);
        assertTrue(texts.contains("AM") || texts.contains("PM"));
        // With isCelciusRadio unset, 50 °F is converted as round(18 × 5 / 9) = 10.
        assertTrue(texts.contains("10°"));
    }

    @Test
    public void themeColoursPaintTheTextsOutsideAmbient() throws Exception
    {
        prefs.edit().putBoolean("isArmyTimeSwitch", true).putInt("text1ColorPicker", 0xff0000ff)
                .putInt("text2ColorPicker", 0xffff0000).commit();
        DrawWatchFace face = widgetFace();
        ShadowLegacyCanvas canvas = FaceCanvas.of(face);
        // The date is drawn first, the time last.
        assertEquals(0xffff0000, canvas.getDrawnTextEvent(0).paint.getColor());
        // The date takes text2's red and the time takes text1's blue.
        assertEquals(0xff0000ff, canvas.getDrawnTextEvent(1).paint.getColor());
        // No lines are drawn outside ambient mode, unlike the twelve of the outline ambient style.
        assertEquals(0, canvas.getLinePaintHistoryCount());
        assertTrue(shadowOf(face.getWidgetBitmap()).getDescription().contains("watch_bg_background"));
    }

    @Test
    public void outlineAmbientDrawsTicksAndTintsTheTextsWithTheAmbientColour() throws Exception
    {
        prefs.edit().putBoolean("isArmyTimeSwitch", true).putBoolean("isAlwaysAmbient", true)
                .putInt("ambientColorPicker", 0xff00ff00).commit();
        DrawWatchFace face = widgetFace();
        ShadowLegacyCanvas canvas = FaceCanvas.of(face);
        // Outline ambient draws twelve lines and leaves out both the background art and the
        // numbers art.
        assertEquals(12, canvas.getLinePaintHistoryCount());
        assertEquals(0xff00ff00, canvas.getDrawnTextEvent(0).paint.getColor());
        assertEquals(0xff00ff00, canvas.getDrawnTextEvent(1).paint.getColor());
        String widget = shadowOf(face.getWidgetBitmap()).getDescription();
        assertFalse(widget.contains("watch_bg_background"));
        assertFalse(widget.contains("watch_bg_numbers"));
    }

    @Test
    public void grayscaleAmbientDrawsTheFaceWhiteWithTheDateBlack() throws Exception
    {
        prefs.edit().putBoolean("isArmyTimeSwitch", true).putBoolean("inAmbientMode", true).putInt("screenMode", 2)
                .putInt("text1ColorPicker", 0xff0000ff).commit();
        DrawWatchFace face = widgetFace();
        ShadowLegacyCanvas canvas = FaceCanvas.of(face);
        // The grayscale style ignores text1's blue: the date is black and the time white, and the
        // numbers art is kept, unlike in the outline style.
        assertEquals(0xff000000, canvas.getDrawnTextEvent(0).paint.getColor());
        assertEquals(0xffffffff, canvas.getDrawnTextEvent(1).paint.getColor());
        assertEquals(0, canvas.getLinePaintHistoryCount());
        assertTrue(shadowOf(face.getWidgetBitmap()).getDescription().contains("watch_bg_numbers"));
    }

    @Test
    public void ambientFollowsTheComplicationsAndNumbersSwitches() throws Exception
    {
        prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 1).putBoolean("isDrawCompsSwitch", false)
                .putBoolean("isNumbersSwitch", false).commit();
        DrawWatchFace face = widgetFace();
        // With both switches off, ambient draws no text and no numbers art, only the background.
        assertTrue(FaceCanvas.texts(face).isEmpty());
        String widget = shadowOf(face.getWidgetBitmap()).getDescription();
        assertTrue(widget.contains("watch_bg_background"));
        assertFalse(widget.contains("watch_bg_numbers"));
    }

    @Test
    @Config(shadows = ArcRecordingCanvas.class)
    public void thirdPartyRecordsDrawTheirIconLongTextArcAndPlainText() throws Exception
    {
        // Robolectric's legacy decoder makes a bitmap for any file path, so no icon file is written.
        prefs.edit().putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "true_TYPE-ICON_x_-1_-1_-1_false")
                .putBoolean("isThirdPartyCompWatch", true).putString("COMPLICATION_WATCH_DATA", "false_Heart rate monitor_x_-1_-1_-1_true")
                .putBoolean("isThirdPartyCompWeather", true).putString("COMPLICATION_WEATHER_DATA", "false_50_Charge_50_-20_80_false")
                .putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "false_Rain_70%_-1_-1_-1_false").commit();
        DrawWatchFace face = widgetFace();

        // The digital icon is loaded from the app's icons directory, under a file name built from
        // the complication kind.
        assertTrue(shadowOf(face.getWidgetBitmap()).getDescription().contains("/data/data/" + context.getPackageName() + "/icons/BlackDarkness_COMPLICATION_DIGITAL_icon.png"));
        List<String> texts = FaceCanvas.texts(face);
        // "Heart rate monitor" is split onto two lines. The step record's two text fields are
        // joined with a space into "Rain 70%".
        assertTrue(texts.containsAll(Arrays.asList("Heart rate", "monitor", "50", "Charge", "Rain 70%")));
        ShadowLegacyCanvas canvas = FaceCanvas.of(face);
        // Offset -20 raises the goal 80 to 100, so 50 sweeps half of the 340-degree track.
        assertEquals(340f, canvas.getDrawnArc(0).sweepAngle, 0.01f);
        assertEquals(170f, canvas.getDrawnArc(1).sweepAngle, 0.01f);
    }

    @Test
    public void stepTickerScrollsOneCharacterEveryFifthFrameButNotOnWidgets() throws Exception
    {
        prefs.edit().putBoolean("isThirdPartyCompStep", true).putString("COMPLICATION_STEP_DATA", "false_Walking far today_x_-1_-1_-1_true").commit();
        DrawWatchFace face = widgetFace();
        // This second draw also happens as a widget, so the ticker has not moved yet.
        face.onDraw();
        face.setWidget(false);
        for (int frame = 0; frame < 7; frame++) face.onDraw();
        List<String> ticker = new ArrayList<>();
        for (String text : FaceCanvas.texts(face)) if (text.contains("king")) ticker.add(text);
        // Texts collect across all nine draws, so there is one entry per draw, showing ten
        // characters each. The two widget draws and the first normal frame show the start. The
        // window moves one character on the second normal frame and again on the seventh.
        assertEquals(Arrays.asList("Walking fa", "Walking fa", "Walking fa", "alking far", "alking far", "alking far", "alking far",
                "alking far", "lking far "), ticker);
    }

    @Test
    public void fahrenheitIsRoundedToTheNearestCelsiusDegree()
    {
        // The Fahrenheit offset is multiplied as an int before the float division. 33 gives 5 / 9f
        // ≈ 0.56, which rounds to 1; 31 gives −0.56, which rounds to −1; 212 gives exactly 100.
        assertEquals(1, ConverterUtil.convertFahrenheitToCelsius(33));
        assertEquals(-1, ConverterUtil.convertFahrenheitToCelsius(31));
        assertEquals(100, ConverterUtil.convertFahrenheitToCelsius(212));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weatherIconIsBlankForTheDoNotShowAndUnsetCodes()
    {
        // Native graphics gives real pixel values. Both codes fall to the default branch, whose
        // blank 40 × 40 bitmap is fully transparent, so its centre pixel is 0.
        for (int code : new int[]{3200, -1}) {
            Bitmap icon = WeatherIcons.getWeatherIcon(code, context);
            assertEquals(0, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        }
        Bitmap rain = WeatherIcons.getWeatherIcon(11, context);
        // The decoded rain art is opaque at its centre, which tells it apart from the blank icon.
        assertEquals(255, Color.alpha(rain.getPixel(rain.getWidth() / 2, rain.getHeight() / 2)));
    }

    /** Records the float-coordinate arcs, which Robolectric's legacy canvas passes over. */
    @Implements(Canvas.class)
    public static class ArcRecordingCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint)
        {
            // Passing the call on to the RectF overload puts the arc into the history that
            // getDrawnArc reads.
            drawArc(new RectF(left, top, right, bottom), startAngle, sweepAngle, useCenter, paint);
        }
    }
}
