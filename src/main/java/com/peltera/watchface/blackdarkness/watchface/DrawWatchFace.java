package com.peltera.watchface.blackdarkness.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.blackdarkness.R;
import com.peltera.watchface.blackdarkness.utils.PelteraData;
import com.peltera.watchface.blackdarkness.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the Google API client callbacks only to log connection state and clear
 * stepsRequested; drawing does not depend on a connection.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private final String TAG = "DrawWatchFace";
    /**
     * When true, onDraw does not push palletBitmap into the ImageView; the caller composites the
     * frame itself through setLiveWallpaper(Canvas, float). resetEverything turns it on after
     * rebuilding.
     */
    private boolean isLiveWallpaper = false;

    /**
     * Values of the "screenMode" preference, read with OUTLINE_MODE as the default. Any stored
     * value other than OUTLINE_MODE or GRAYSCALE_MODE falls into the themed-colour branches of
     * setAmbientScreenColors and the full-artwork branches of drawBackground and drawAnalog.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;


    /**
     * Set to the current moment on every onDraw and cleared to the new zone by digitalTimeReceiver
     * when the system time zone changes.
     */
    protected Time time;

    /**
     * Joins the hour and the two-digit minute in the built-in digital clock, for example "9" + ":"
     * + "05".
     */
    static final String DIGITAL_COLON_STRING = ":";
    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Starting value of mInteractiveUpdateRateMs; the refresh loop itself waits for the
     * "updateTime" preference, whose default is also 20 ms, so about fifty frames a second.
     */
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 20;
    /**
     * Bitmap paints. The *Tint* paints carry PorterDuff colour filters installed by setupOptions,
     * canvasMaskPaint trims the finished frame with DST_IN, and shortcutBWPaint draws desaturated
     * images in ambient mode.
     */
    private Paint numbersBitmapPaint, backgroundPaint, backgroundColorTintPaint, ambientColorTintPaint, ambientCircleCenterPaint, watchBitmapPaint,
            phoneBitmapPaint, weatherBitmapPaint, clockHandBitmapPaint, clockHandTintBitmapPaint, backgroundBitmapPaint, colorSecondsTintBitmapPaint,
            colorMinutesTintBitmapPaint, colorHoursTintBitmapPaint, colorHighlightTintBitmapPaint, canvasMaskPaint, compRangedValue1Paint, compRangedValue2Paint,
            shortcutPaint, shortcutBWPaint;
    private boolean isRound;
    /**
     * Colour slot ids passed to setupOptions. Only BACKGROUND, NUMBER, SECONDS, MINUTES, HOURS,
     * TEXT1, TEXT2, HIGHLIGHT and AMBIENT have a branch there; passing any other id changes
     * nothing.
     */
    public static final int BACKGROUND_COLOR = 0, BACKGROUND1_COLOR = 1, BACKGROUND2_COLOR = 2, HIGHLIGHT_COLOR = 3, HIGHLIGHT1_COLOR = 4, HIGHLIGHT2_COLOR = 5,
            GLOW_COLOR = 6, GLOW1_COLOR = 7, GLOW2_COLOR = 8, AMBIENT_COLOR = 9, NUMBER_COLOR = 10, TEXT_COLOR = 11, TEXT1_COLOR = 12, TEXT2_COLOR = 13, HANDS_COLOR = 14,
            SECONDS_COLOR = 15, MINUTES_COLOR = 16, HOURS_COLOR = 17;
    private SimpleDateFormat dayOfWeekFormat;
    /**
     * Text paints. Most are built by createTextPaint with the asset typeface; their sizes are set
     * by setPaintTextSizes or resetTextPaint relative to screen width, and many are shrunk again
     * per frame by resizePaintTextSize.
     */
    private Paint digitalSecondsPaint, digitalHourPaint, digitalMinutePaint, digitalAmPmPaint,
            digitalColonPaint, tickPaint, datePaint, watchBatteryTextPaint, phoneBatteryTextPaint, weatherTextPaint,
            stepTextPaint, mHandCenterPaintBitmap, complicationText1Paint, complication1LongTextPaint, complicationText2Paint, complication2LongTextPaint;
    /**
     * Placement offsets for the built-in slots. They are recomputed from the canvas size on each
     * draw, so they only carry values between neighbouring lines of one frame.
     */
    private float watchBatteryText_yOffset, phoneBatteryText_yOffset, phoneBatteryIcon_yOffset, watchBatteryIcon_yOffset,
            batteryText_xOffset, batteryIcon_xOffset,
            date_yOffset, date_xOffset, digital_mLineHeight, digital_time_yOffset, digital_time_xOffset,
            digital_amPm_yOffset, digital_amPm_xOffset, mXOffset_weatherText, mYOffset_weatherText, mXOffset_weatherIcon, mYOffset_weatherIcon;
    /**
     * drawAmbient is decided by drawBackground at the start of each frame and read by
     * drawComplications, so the background must be drawn first. drawClock is false while
     * scaleAllImages or setWeather is replacing bitmaps, and onDraw then paints a plain black
     * circle instead of the face.
     */
    private boolean digitalMute, drawAmbient, drawClock;
    /**
     * The AM and PM labels are fixed strings assigned in setupEverything; getAmPmString picks
     * between them.
     */
    private String digital_mAmString, digital_mPmString, watchBattery = "100%";
    /**
     * Created on the main thread in onPostExecute, and only for the non-widget path. It stays null
     * for widgets, which is why start, endWatchRefresh and updateSeconds all test for null.
     */
    private Handler mHandler;
    /**
     * digitalCalendar drives the digital clock and the date formats, analogCalendar drives the
     * hands; setTimeZones can give each its own zone from preferences.
     */
    private Calendar digitalCalendar, analogCalendar;
    /**
     * Loaded from assets at the top of setupEverything, before any createTextPaint call, because
     * those calls pass it into every text paint.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    /**
     * Artwork scaled by the shared scale factor in scaleAllImages. palletBitmap is the render
     * target behind canvas, emptyWatch is the watch frame used by widget and wallpaper output, and
     * widgetBitmap is rebuilt on each widget draw.
     */
    private Bitmap backgroundBitmap, plateBitmap, plateSmallBitmap, plateFrameBitmap, plateSmallFrameBitmap, stepCounterBitmap, centerBitmap,
            datePlateBitmap, stepPlateBitmap, stepPlateFrameBitmap, datePlateFrameBitmap, stepAmbientPlateBitmap, dateAmbientPlateBitmap,
            numbersBitmap, watchIconBitmap, phoneIconBitmap, weatherIconBitmap, hourHandBitmap,
            minuteHandBitmap, secondHandBitmap, hourHandAmbientBitmap, minuteHandAmbientBitmap, numbersColorBitmap, palletBitmap, canvasMaskBitmap,
            hourHandShadowBitmap, minuteHandShadowBitmap, secondHandShadowBitmap, emptyWatch, widgetBitmap;
    /**
     * Pixel offsets that push each hand shadow down and to the right, set in scaleAllImages from
     * the artwork scale: at scale 1.25 the hour shadow moves 7.5 by 11.25 px and the second shadow
     * 10 by 15 px.
     */
    private float hourShadowX, hourShadowY, minuteShadowX, minuteShadowY, secondShadowX, secondShadowY;
    private Context context;
    private RemoteViews remoteViews;
    private ImageView imageView;
    /**
     * screenWidth and screenHeight are both set from screenSize, so the face is always treated as
     * square.
     */
    private int screenMode, screenWidth, screenHeight, screenSize;
    /**
     * isWidget switches the widget path: no time-zone receiver and no Handler loop, weather,
     * frame, colours and zones reloaded on every onDraw, no seconds hand or digital seconds,
     * thicker progress arcs and no ticker scrolling.
     */
    private boolean isWidget, isAnimated;
    private AppWidgetManager appWidgetManager;
    private PutDataRequest requestToSend;
    private int tempInFahrenheit, tempInCelcius, weatherCondition;
    /**
     * Ratio of screenSize to the decoded width of the mask drawable, set by setImageScale. Every
     * scaleImage and setWeather call multiplies by it, so all artwork keeps its proportions
     * relative to the mask: a 400 px screen with a 320 px wide mask gives 1.25.
     */
    private float scale;
    /**
     * Centre of palletBitmap, the pivot that every hand matrix translates to.
     */
    private float mCenterX, mCenterY;
    private ComponentName thisWidget;

    /**
     * Temperature label drawn in the built-in weather slot. setupEverything puts a placeholder
     * here, but scaleAllImages calls setWeather, which replaces it through setTemp before the
     * first draw.
     */
    private String currentTemp = "-°";
    private boolean mLowBitAmbient;
    private boolean stepsRequested;
    /**
     * Theme colours cached by setThemeColors from the preferences; they take effect only once
     * setupOptions pushes them into the paints.
     */
    private int backgroundColor, numbersColor, secondsColor, minutesColor, hoursColor, text1Color, text2Color, highlightColor, ambientColor, animationSpeed,
            backgroundRotateDegree, backgroundCenterRotateDegree, messageIncrement=0;
    private long mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    /**
     * Preferences named by SHARED_PREF_NAME and opened in setupEverything. Switches, modes,
     * complication data and battery strings are read again on every frame, so changes written
     * elsewhere appear on the next draw; colours are only reapplied through setThemeOptions or
     * setAmbientScreenColors.
     */
    private SharedPreferences.Editor prefEditor;
    private SharedPreferences sharedPrefs;
    /**
     * Wraps palletBitmap; every drawing method draws here, and the bitmap is then shown, framed or
     * composited.
     */
    private Canvas canvas;
    /**
     * Reused across frames so drawing allocates no matrices; each one is reset before it is
     * rotated and translated.
     */
    private Matrix handHourMatrix = new Matrix(), handMinuteMatrix = new Matrix(), handSecondMatrix = new Matrix(),
            handSecondAnimationMatrix = new Matrix(), handHourMatrixShadow = new Matrix(), handMinuteMatrixShadow = new Matrix(), handSecondMatrixShadow = new Matrix();
    private final String SHARED_PREF_NAME = "BlackDarkness_Prefs";

    private int stepsTotal = 0;
    /**
     * Centres of the third-party complication slots, recomputed from the canvas size whenever that
     * slot is drawn.
     */
    public float digitalCenterX, digitalCenterY, watchCenterY, watchCenterX, phoneCenterX, phoneCenterY, weatherCenterX, weatherCenterY, stepCenterX, stepCenterY;
    /**
     * Set by onVisibilityChanged, with either argument. Until then onDraw draws none of the face,
     * although it still applies the mask.
     */
    private boolean isWatchfaceReady=false;
    /**
     * Slot ids for drawComplications and for the icon file names built in getIcon.
     */
    public static final int COMPLICATION_DIGITAL = 0, COMPLICATION_DATE = 1, COMPLICATION_WATCH = 2, COMPLICATION_PHONE = 3, COMPLICATION_WEATHER = 4, COMPLICATION_STEP = 5;
    /**
     * Ticker state for scrolling long text: a start character index and a frame counter per slot.
     * In the code shown only the step pair is ever advanced.
     */
    private int digitalStartValue = 0, digitalLongTextRefresh=0,
            dateStartValue = 0, dateLongTextRefresh=0,
            watchStartValue = 0, watchLongTextRefresh=0,
            phoneStartValue = 0, phoneLongTextRefresh=0,
            weatherStartValue = 0, weatherLongTextRefresh=0,
            stepStartValue = 0, stepLongTextRefresh=0;

    /**
     * Only stores its arguments; nothing can be drawn until createWatch or createWatchWidget has
     * run the setup steps. screenSize is the edge length of the square render target.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize)
    {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Builds and draws the face synchronously on the calling thread. setupEverything must come
     * first because it opens the preferences and creates the paints that scaleAllImages colours,
     * and setPaintTextSizes must follow scaleAllImages because it scales by screenWidth, which is
     * zero before that. onVisibilityChanged then builds the date formats and marks the face ready,
     * so the closing onDraw can draw it.
     */
    public synchronized void createWatchWidget()
    {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);
        // If the phone battery preference still holds its default "100%", asks Utils to start the
        // refresh service so a real value can arrive.
        if(sharedPrefs.getString("phoneBattery", "100%").equals("100%")) Utils.refreshServiceAction(context, "Start");
        // Marks setup as finished; setupEverything wrote false at the start, so the flag stays
        // false if setup throws midway.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Loading runs on the shared thread pool. onPostExecute runs on the main thread, so the
     * Handler made there posts redraws to the main looper. A failed load cancels the task, so
     * onPostExecute does not run and the face stays not ready.
     */
    public synchronized void createWatch()
    {
        // Runs on the pool executor instead of the serial default, so the heavy bitmap work does
        // not wait behind other AsyncTasks.
        SetupTask setupTask = new SetupTask();
        setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    //AsyncTask
    private class SetupTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs the same three setup steps as createWatchWidget, in the same order, off the main
         * thread.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            // OutOfMemoryError is not an Exception, so it needs its own catch. cancel(false) makes
            // AsyncTask call onCancelled instead of onPostExecute once this method returns.
            try
            {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();

            } catch (OutOfMemoryError e)
            {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
                cancel(false);
            } catch (Exception e)
            {
                Log.d(TAG, "Exception");
                e.printStackTrace();
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void o)
        {
            // Runs on the main thread. It registers the zone receiver and builds the formats
            // through onVisibilityChanged, creates the Handler bound to this looper, applies the
            // preferred time zones, draws once, then starts the self-rescheduling redraw loop.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            if(!isWidget)
            {
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onDraw();
                        // The delay is read on every tick, so a new "updateTime" value takes
                        // effect at the next frame without restarting the loop.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                };
            }
            // Must follow onVisibilityChanged, which resets analogCalendar to the default zone;
            // this restores any zone chosen in preferences.
            setTimeZones();
            onDraw();
            // run() draws right away and posts the next tick, so the loop begins immediately after
            // the first draw.
            refreshWatchRunnable.run();
        }
    }
    /**
     * Posts the redraw runnable once after the configured delay, resuming a loop that
     * endWatchRefresh stopped. It does nothing until onPostExecute has created the Handler.
     */
    public void start(){ if(mHandler != null) mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20)); }

    /**
     * Creates every paint and the render surface and reads persisted data. Its order matters: the
     * preferences and the typeface are needed before the paints, and the paints before
     * setThemeColors.
     */
    private void setupEverything()
    {
        final Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // PelteraData is the store read later for the weather condition and the current
        // temperature.
        pelteraData = new PelteraData(context, "data", "YOUR_16CHAR_KEY!");
        // Cleared on every setup and set back to true only after setup and the first visibility
        // change succeed; commit() writes synchronously.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();
        //main font
        this.DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");
        // The single ARGB_8888 render target; the canvas stays bound to it, so every later draw
        // lands in this bitmap.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);
        // Used for opaque bitmap blits. Only its full alpha and filtering matter when drawing
        // bitmaps, and filterBitmap smooths the scaled artwork.
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(0xff000000);
        backgroundBitmapPaint.setFilterBitmap(true);
        // Fill for the optional background tint disk; setupOptions(BACKGROUND_COLOR) later
        // replaces its colour and drops its alpha to 40.
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);
        // Outline-mode paint for rings, slot circles and plates. backgroundAmbient switches it to
        // STROKE and white, and the AMBIENT_COLOR multiply filter turns that white into the
        // ambient colour.
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(2);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);
        // Initializes Watch Face
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        analogCalendar = Calendar.getInstance();
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        //create paint for texts
        digitalSecondsPaint = new Paint();
        // The createTextPaint result replaces the Paint made on the line above; its colour is
        // overridden later by setupOptions(SECONDS_COLOR) together with the ranged progress arc.
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        // Paints for third-party slot text: paint 1 serves the digital, watch and weather slots in
        // TEXT1 colour, paint 2 the step slot in TEXT2 colour.
        complicationText1Paint = new Paint();
        complicationText1Paint= createTextPaint(resources.getColor(R.color.digital_weather));
        complicationText1Paint.setTextAlign(Paint.Align.CENTER);
        complicationText2Paint = new Paint();
        complicationText2Paint= createTextPaint(resources.getColor(R.color.digital_weather));
        complicationText2Paint.setTextAlign(Paint.Align.CENTER);

        // Long-text paints: paint 1 is re-centred before each multi-line draw, and paint 2 gets no
        // alignment here because the step ticker sets LEFT immediately before drawing.
        complication1LongTextPaint = new Paint();
        complication1LongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);
        complication2LongTextPaint = new Paint();
        complication2LongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));

        // Stroked arc paints for ranged values: paint 1 draws the full 340-degree track and paint
        // 2 the progress sweep in the seconds colour. Round caps soften the arc ends, and the
        // stroke is 15 px for widgets against 4 px on the watch.
        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        if(isWidget)compRangedValue1Paint.setStrokeWidth(15f);
        else compRangedValue1Paint.setStrokeWidth(4f);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if(isWidget)compRangedValue2Paint.setStrokeWidth(15f);
        else compRangedValue2Paint.setStrokeWidth(4f);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        // Hand and highlight tint paints. setupOptions gives them MULTIPLY filters, so the grey
        // shading of the artwork is kept and only tinted; white source pixels take the chosen
        // colour exactly.
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHighlightTintBitmapPaint.setFilterBitmap(true);


        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        datePaint = new Paint();
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);
        datePaint.setFilterBitmap(true);
        digitalHourPaint = new Paint();
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));
        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);
        digitalColonPaint = new Paint();
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));
        //watch battery text
        watchBatteryTextPaint = new Paint();
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        //watchBitmapPaint
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP keeps each icon pixel's alpha but replaces its colour, so icons become flat
        // silhouettes. They start black here and setupOptions(TEXT1_COLOR) switches them to the
        // text colour.
        PorterDuffColorFilter filter =
                new PorterDuffColorFilter(resources.getColor(R.color.black),
                        PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);
        //steps text
        stepTextPaint = new Paint();
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);
        stepTextPaint.setFilterBitmap(true);
        //phone battery text
        phoneBatteryTextPaint = new Paint();
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBatteryTextPaint.setFilterBitmap(true);
        //phoneBitmapPaint
        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);
        // WEATHER TEXT
        weatherTextPaint = new Paint();
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);
        weatherTextPaint.setFilterBitmap(true);
        //WEATHER BITMAP
        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);
        //CLOCK HANDS
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);

        // DST_IN keeps the existing pixels only where the mask is opaque and scales their alpha by
        // it; onDraw draws the mask last so everything outside the face shape becomes transparent.
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(0xff000000);
        canvasMaskPaint.setFilterBitmap(true);
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));


        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        // Saturation zero makes a greyscale matrix; the small-image complication uses this paint
        // in ambient mode.
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        ColorMatrix ma = new ColorMatrix();
        ma.setSaturation(0);
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(ma));

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        // Only caches the colours; they reach the paints later when scaleAllImages calls
        // setThemeOptions and setAmbientScreenColors.
        setThemeColors();
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // Read with -1 as the default when no weather condition has been stored.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";
    }

    private PelteraData pelteraData;
    private Date date;
    /**
     * Reads the nine theme colours with resource defaults. AMBIENT is read here, but
     * setThemeOptions never applies it; only the outline branches of setAmbientScreenColors pass
     * the ambient colour to setupOptions.
     */
    private void setThemeColors()
    {
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", context.getResources().getColor(R.color.lightgold));
        numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.gold));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.gold));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.gold));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.gold));
        //text #1
        text1Color = sharedPrefs.getInt("text1ColorPicker", context.getResources().getColor(R.color.white));
        //text #2
        text2Color = sharedPrefs.getInt("text2ColorPicker", context.getResources().getColor(R.color.black));
        highlightColor = sharedPrefs.getInt("highlightColorPicker", context.getResources().getColor(R.color.gold));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
    }

    private Resources getResources()
    {
        return context.getResources();
    }

    /**
     * Re-reads the theme colours and pushes eight of them into their paints, which puts back the
     * normal look after an ambient colour scheme.
     */
    public void setThemeOptions()
    {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT1_COLOR, text1Color);
        setupOptions(TEXT2_COLOR, text2Color);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
    }

    /**
     * Routes one colour to the paints of its slot. For bitmaps MULTIPLY tints the art, so with red
     * 0xffff0000 a white pixel turns pure red, a mid-grey pixel dark red and black stays black;
     * for text the colour is set directly. An id with no branch leaves all paints unchanged.
     */
    public void setupOptions(int colorType, int color)
    {
        PorterDuffColorFilter filter ;
        if(colorType == BACKGROUND_COLOR)
        {
            backgroundColorTintPaint.setColor(color);
            // setColor also replaces the alpha, so the alpha has to be set afterwards; 40 out of
            // 255 draws the tint disk at roughly 16% opacity.
            backgroundColorTintPaint.setAlpha(40);
        }else if(colorType == NUMBER_COLOR)
        {
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);
        }else if(colorType == SECONDS_COLOR)
        {
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter);
            // The seconds colour also drives the digital seconds text and the progress sweep of
            // ranged complications.
            digitalSecondsPaint.setColor(color);
            compRangedValue2Paint.setColor(color);
        }else if(colorType == MINUTES_COLOR)
        {
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);
        }else if(colorType == HOURS_COLOR)
        {
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
        }else if(colorType == TEXT1_COLOR)
        {
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            digitalColonPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            weatherTextPaint.setColor(color);

            complicationText1Paint.setColor(color);
            complication1LongTextPaint.setColor(color);
            //icon bitmaps
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
            weatherBitmapPaint.setColorFilter(filter);
        }else if(colorType == TEXT2_COLOR)
        {
            datePaint.setColor(color);
            stepTextPaint.setColor(color);
            complicationText2Paint.setColor(color);
            complication2LongTextPaint.setColor(color);
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // The step text paint also draws the step icon, so it needs a filter as well as a
            // colour.
            stepTextPaint.setColorFilter(filter);
        }else if(colorType == HIGHLIGHT_COLOR)
        {
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(filter);
        }else if(colorType == AMBIENT_COLOR)
        {
            // The multiply filter tints whatever colour these paints carry; backgroundAmbient and
            // analogAmbient set them to white, and white multiplied by the ambient colour is the
            // ambient colour itself.
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            ambientCircleCenterPaint.setColorFilter(filter);
            tickPaint.setColor(color);
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // This paint draws the hand shadows and the ambient hands, so in outline mode they are
            // tinted to the ambient colour as well.
            clockHandBitmapPaint.setColorFilter(filter);
        }
    }

    /**
     * Replaces the hand paint with a fresh opaque white one with no filter, dropping any ambient
     * tint left over from outline mode before another scheme is applied.
     */
    private void resetHandsFilter(){
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(0xffffffff);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Picks a colour scheme. When the watch is in ambient mode, or "isAlwaysAmbient" is set,
     * OUTLINE mode paints text, icons, ticks and hands in the ambient colour, GRAYSCALE mode
     * multiplies the art by white and draws date and step text in black, and any other mode keeps
     * the theme; outside ambient the theme always applies. It runs from scaleAllImages and on
     * every widget onDraw.
     */
    public void setAmbientScreenColors()
    {
        if(sharedPrefs.getBoolean("inAmbientMode", false))
        {
            if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)
            {
                // setColor recolours every text paint including those of the second group; the
                // setupOptions calls that follow repeat that colour and add the icon, seconds and
                // ambient filters.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            }else if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE)
            {
                //all white screen except text
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, 0xffffffff);
                setupOptions(NUMBER_COLOR, 0xffffffff);
                setupOptions(SECONDS_COLOR, 0xffffffff);
                setupOptions(MINUTES_COLOR, 0xffffffff);
                setupOptions(HOURS_COLOR, 0xffffffff);
                setupOptions(TEXT1_COLOR, 0xffffffff);
                setupOptions(TEXT2_COLOR, 0xff000000);
                setupOptions(HIGHLIGHT_COLOR, 0xffffffff);
            }else
            {
                resetHandsFilter();
                setThemeOptions();
            }
        }else if(sharedPrefs.getBoolean("isAlwaysAmbient", false))
        {
            if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)
            {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            }else if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE)
            {
                //all white screen except text
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, 0xffffffff);
                setupOptions(NUMBER_COLOR, 0xffffffff);
                setupOptions(SECONDS_COLOR, 0xffffffff);
                setupOptions(MINUTES_COLOR, 0xffffffff);
                setupOptions(HOURS_COLOR, 0xffffffff);
                setupOptions(TEXT1_COLOR, 0xffffffff);
                setupOptions(TEXT2_COLOR, 0xff000000);
                setupOptions(HIGHLIGHT_COLOR, 0xffffffff);
            }else
            {
                resetHandsFilter();
                setThemeOptions();
            }
        }else
        {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    private Paint createTextPaint(int defaultInteractiveColor)
    {
        // Every text paint shares the asset typeface loaded at the start of setupEverything.
        return createTextPaint(defaultInteractiveColor, DIGITAL_NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int color, Typeface typeface)
    {
        // Sets no size; sizes come from setPaintTextSizes and resetTextPaint.
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sets base text sizes through resetTextPaint, where only the third argument counts: size =
     * maxSize × screenWidth / 300, so at 400 px the digital clock's 25 gives about 33.3 px. It
     * relies on scaleAllImages having set screenWidth.
     */
    public void setPaintTextSizes()
    {
        isRound = true;
        resetTextPaint(datePaint, 66, 15);
        resetTextPaint(digitalHourPaint, 110, 25);
        resetTextPaint(digitalMinutePaint, 60, 27);
        resetTextPaint(digitalAmPmPaint, 55, 16);
        resetTextPaint(digitalSecondsPaint, 58, 16);
        resetTextPaint(digitalColonPaint, 74, 27);
        resetTextPaint(watchBatteryTextPaint, 65, 15);
        resetTextPaint(phoneBatteryTextPaint, 65, 15);
        resetTextPaint(weatherTextPaint, 80, 21);
        resetTextPaint(complicationText1Paint, 80, 18);
        resetTextPaint(stepTextPaint, 70, 16);
        resetTextPaint(complication2LongTextPaint, 70, 16);
    }


    /**
     * Gives every text paint, including the second group, one colour and makes the watch, phone
     * and weather icons silhouettes of it; used for outline ambient mode.
     */
    public void setColor(int color)
    {
            digitalHourPaint.setColor(color);
            digitalColonPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            datePaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            weatherTextPaint.setColor(color);
            complicationText1Paint.setColor(color);
            complicationText2Paint.setColor(color);
            complication1LongTextPaint.setColor(color);
            complication2LongTextPaint.setColor(color);
            stepTextPaint.setColor(color);
            //icon bitmaps
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
            weatherBitmapPaint.setColorFilter(filter);
    }

    private String formatTwoDigitNumber(int hour)
    {
        // Zero-pads to two digits, so 7 becomes "07" and 42 stays "42".
        return String.format("%02d", hour);
    }

    private String getAmPmString(int amOrPm)
    {
        // Calendar.AM is compared against the AM_PM field of digitalCalendar.
        return amOrPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Rebuilds all scaled artwork for the current screenSize. drawClock is false for the whole
     * run, so a draw in between paints only a black circle instead of reading half-replaced
     * bitmaps.
     */
    public void scaleAllImages()
    {
        drawClock = false;

        // The face is square: height is set to the width, and both centre coordinates are half of
        // it.
        screenWidth = screenSize;
        screenHeight = screenWidth;

        mCenterX = screenWidth / 2f;
        mCenterY = screenWidth / 2f;
        // The scale must be known before any scaleImage call below, since every bitmap is resized
        // by it.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        // Colours are applied before the artwork is loaded; they live in the paints, not in the
        // bitmaps, so the order only has to leave the paints ready for the first draw.
        setThemeOptions();
        setAmbientScreenColors();
        // Called with ifLarger false, so every drawable is resized by scale no matter its size.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);
        numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
        numbersColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_color), screenWidth, false);
        plateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_plate), screenWidth, false);
        plateSmallBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_plate_small), screenWidth, false);
        plateFrameBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_plate_frame), screenWidth, false);
        plateSmallFrameBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_plate_small_frame), screenWidth, false);
        stepPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step), screenWidth, false);
        datePlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date), screenWidth, false);
        stepPlateFrameBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step_frame), screenWidth, false);
        datePlateFrameBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_frame), screenWidth, false);
        stepAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step_ambient), screenWidth, false);
        dateAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_ambient), screenWidth, false);
        centerBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth, false);
        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);
        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);
        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);
        // The watch frame is loaded only in widget mode; resetEverything switches widget mode on
        // before rebuilding so the frame exists for the live wallpaper too.
        if(isWidget)
        {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
        phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
        stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);
        // Loads the weather icon and temperature; setWeather toggles drawClock itself, and the
        // line at the end of this method sets it true again.
        setWeather();
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Shadow offsets grow with the artwork, so their shift keeps the same proportion on every
        // screen size.
        hourShadowX = 6*scale;
        hourShadowY = 9*scale;
        minuteShadowX = 6*scale;
        minuteShadowY = 9*scale;
        secondShadowX = 8*scale;
        secondShadowY = 12*scale;

        drawClock = true;

    }

    /**
     * Decodes the mask only to measure it: scale = screenWidth / mask width, for example 400 / 320
     * = 1.25. The decoded bitmap is recycled immediately, and backgroundBitmap is overwritten with
     * the real background a few lines later in scaleAllImages.
     */
    private void setImageScale(Resources resources, int resId)
    {
        Log.d(TAG, "setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(resources, resId);
        scale = (float) screenWidth / (float) backgroundBitmap.getWidth();
        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);
        recycleBitmap(backgroundBitmap);
    }


    /**
     * Multiplies both dimensions by scale and truncates to int, so a 101 px image at 1.25 becomes
     * 126 px. With ifLarger true it resizes only images wider than size + 1 and returns others
     * unchanged; every call in this code passes false.
     */
    private Bitmap scaleImage(Bitmap image, int size, boolean ifLarger)
    {
        if(ifLarger)
        {
            if (image.getWidth() > size + 1)
                return Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
            else return image;
        } else
        {
            return Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
        }
    }


    /**
     * Frees the artwork, rebuilds and draws once in widget mode so the watch frame is loaded, then
     * returns to non-widget, live-wallpaper output. Clearing tempSteps forces the step text to be
     * refitted on the next draw.
     */
    public void resetEverything()
    {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempSteps = "";
    }
    /**
     * Composites the face and the watch frame onto a wallpaper canvas. A nonzero "wallpaperSize"
     * recentres horizontally, replacing the centerX argument. Placement 2, the default, puts the
     * frame top 2.5% below the canvas top, 3 centres it 66% down less half its height, and any
     * other value leaves 14% of the height below its centre less half its height: with a 2000 px
     * canvas and a 600 px frame the centre lands at 350, 1020 or 1420.
     */
    public void setLiveWallpaper(Canvas canvas, float centerX)
    {
        if(canvas != null)
        try {
            if(sharedPrefs.getInt("wallpaperSize", 1) != 0)
            {
                // Integer division, so an odd canvas width centres half a pixel to the left.
                centerX = canvas.getWidth() / 2;
            }

            float centerY;
            if(sharedPrefs.getInt("wallpaperPlacement", 2) == 2)
            {
                centerY = 0 + (canvas.getHeight() * 0.025f) + emptyWatch.getHeight() / 2;
            }else
            {
                if(sharedPrefs.getInt("wallpaperPlacement", 2) == 3)
                {
                    centerY = (canvas.getHeight() * .66f) - emptyWatch.getHeight() / 2;
                }else centerY = (canvas.getHeight() - (canvas.getHeight() * 0.14f)) - emptyWatch.getHeight() / 2;
            }
            // The face goes first and the frame on top, both centred on the same point, so the
            // frame surrounds the face.
            canvas.drawBitmap(palletBitmap, centerX - palletBitmap.getWidth() / 2,
                    centerY - palletBitmap.getHeight() / 2, backgroundBitmapPaint);

            canvas.drawBitmap(emptyWatch, centerX - emptyWatch.getWidth() / 2,
                    centerY - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
        }catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            recycleAllBitmaps();
            setWidget(true);
            createWatchWidget();
            setWidget(false);
            setLiveWallpaper(true);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fits the last widget render to the display's shorter side. If that side is larger than the
     * bitmap, the bitmap is returned unchanged; otherwise it is scaled to a square of that side:
     * on a 1080 × 2340 display a render of about 1120 px becomes 1080 px. Returns null when
     * scaling fails.
     */
    public Bitmap getWidgetBitmap()
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if(smaller(width, height) > widgetBitmap.getWidth())
        {
            return widgetBitmap;
        }
        try{
            return Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);
        }catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the watch frame for the stored "widgetImage" index, sized from 1.48 × screenSize
     * through Utils. Indexes 0 to 7 each name a drawable; any other index leaves the previous
     * frame in place.
     */
    public void setupWidgetImage(int imgResource)
    {
        switch (imgResource)
        {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize*1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize*1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize*1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize*1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize*1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize*1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize*1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize*1.48f);
                break;
        }
    }

    /**
     * Scales to the exact width and height given, with filtering, and returns null instead of
     * throwing when memory or arguments fail.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int w, int h)
    {
        try{
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        }catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return null;
        }catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Draws the twelve hour ticks. */
    private void drawTicks(Canvas canvas) {
        // Ticks run inward from the rim, 50 px long on screens wider than 300 px and 10 px
        // otherwise. The angle is index × 30 degrees, with x = sin and y = −cos, so index 0 points
        // to 12 o'clock and index 3 lands at (centre + r, centre) on the right.
        float innerTickRadius = screenSize>300 ? mCenterX - 50 : mCenterX - 10;
        float outerTickRadius = mCenterX;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and sends it to its output. Widgets have no loop or
     * receiver, so weather, frame, colours and zones are reloaded on every widget draw. The face
     * is drawn only when drawClock and isWatchfaceReady are both set; the mask is applied in every
     * case.
     */
    public void onDraw()
    {
        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.v(TAG, "onDraw");
        }
        long now = System.currentTimeMillis();
        // Both clocks read the current moment here; drawAnalog sets analogCalendar again just
        // before it rotates the hands.
        analogCalendar.setTimeInMillis(now);
        time.setToNow();

        if(isWidget)
        {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }
        if(drawClock)
        {
            if(isWatchfaceReady)
            {
                drawBackground(canvas);
                // Complications are drawn after the background and before the hands, so the hands
                // pass over the slots; drawComps can leave them out in ambient mode.
                if (drawComps())drawDigital(canvas, now);
                drawAnalog(canvas, time);
            }
        }else
        {
            // Placeholder while artwork is being rebuilt: a filled black disk over the whole face.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth()/2*1, backgroundPaint);
        }
        try {
            // The mask is drawn last so it trims everything, including the placeholder; a null
            // mask before scaling finishes is caught so the frame still reaches its output.
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        if(isWidget)
        {
            // A new widget bitmap of about 1.4 × screenSize per draw, with the face centred and
            // the frame drawn over it; getWidgetBitmap reads whichever bitmap was made last.
            widgetBitmap = Bitmap.createBitmap((int)(screenSize*1.4), (int)(screenSize*1.4), Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(widgetBitmap);
            canvas1.drawBitmap(palletBitmap, canvas1.getWidth() / 2 - palletBitmap.getWidth() / 2,
                    canvas1.getHeight()/ 2 - palletBitmap.getHeight()/ 2, backgroundBitmapPaint);
            canvas1.drawBitmap(emptyWatch, canvas1.getWidth() / 2 - emptyWatch.getWidth() / 2,
                    canvas1.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
        }else
        {
            if(!isLiveWallpaper)
            {
                // The ImageView receives the same palletBitmap object on every frame.
                if(imageView != null)imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Chooses outline or full artwork with the same rule as setAmbientScreenColors and sets
     * drawAmbient, which every complication drawn later in this frame reads.
     */
    private void drawBackground(Canvas canvas)
    {
        // Draw the background.
        if(sharedPrefs.getBoolean("inAmbientMode", false))
        {
            if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)
            {
                drawAmbient = true;
                backgroundAmbient(canvas);
            }else
            {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        }else
        {
            if(sharedPrefs.getBoolean("isAlwaysAmbient", false))
            {
                if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)
                {
                    drawAmbient = true;
                    backgroundAmbient(canvas);
                }else
                {
                    drawAmbient = false;
                    backgroundNonAmbient(canvas);
                }
            }else
            {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        }
    }

    /**
     * Outline background: a black disk, a ring at 86.5% of the radius and the ticks. The ring
     * paint is set to white here and its ambient multiply filter gives the ambient colour.
     */
    private void backgroundAmbient(Canvas canvas)
    {
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth()/2*1, backgroundPaint);
        // This style stays STROKE, so the slot circles drawn later in the frame with this paint
        // are outlines too.
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth()/2*0.865f, ambientColorTintPaint);
        drawTicks(canvas);
    }

    /**
     * Full background: the artwork, the optional low-alpha tint disk at 86.5% of the radius when
     * "isBackgroundSwitch" is on, then the hour numerals.
     */
    private void backgroundNonAmbient(Canvas canvas)
    {
        canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
        if(sharedPrefs.getBoolean("isBackgroundSwitch", false))
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth()/2*0.865f, backgroundColorTintPaint);
        drawNumbers(canvas);
    }

    /**
     * Loads a third-party icon from an "icons" folder inside this app's data directory. The file
     * name is the text of SHARED_PREF_NAME before its first underscore, then
     * "_COMPLICATION_<slot>_icon.png". A missing file yields null and callers skip the image. The
     * file is decoded again on each draw that needs it.
     */
    private Bitmap getIcon(int comp)
    {
        File packagePath = new File(Environment.getDataDirectory()+"/data/" + context.getPackageName() + "/icons/");
        String[] sharePrefName = SHARED_PREF_NAME.split("_");
        File imageFile = null;
        switch (comp)
        {
            case COMPLICATION_DIGITAL:
                imageFile = new File(packagePath + "/" + sharePrefName[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                imageFile = new File(packagePath + "/" + sharePrefName[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                imageFile = new File(packagePath + "/" + sharePrefName[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_STEP:
                imageFile = new File(packagePath + "/" + sharePrefName[0] + "_COMPLICATION_STEP_icon.png");
                break;
            case COMPLICATION_PHONE:
                imageFile = new File(packagePath + "/" + sharePrefName[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                imageFile = new File(packagePath + "/" + sharePrefName[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
        }

        // An unknown slot leaves imageFile null; the resulting exception is caught and null is
        // returned.
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }
    // Scale a bitmap to fit inside a square of the given size
    public Bitmap scaleBitmap(Bitmap bm, float bitmapSize, boolean maintRatio) {
        // Uses the smaller of the two ratios so the image fits inside a bitmapSize square with its
        // shape kept: 200 × 100 into 50 gives min(0.25, 0.5) = 0.25, so 50 × 25. The boolean goes
        // to createScaledBitmap as its filter flag. On failure, including a null image, the input
        // is returned.
        try {
            float scaleRatio = Math.min(bitmapSize / bm.getWidth(),  bitmapSize / bm.getHeight());
            return Bitmap.createScaledBitmap(bm,
                    Math.round(bm.getWidth() * scaleRatio),
                    Math.round(bm.getHeight() * scaleRatio), maintRatio);

        } catch (NullPointerException e) {
            e.printStackTrace();
            return bm;
        }catch (Exception e)
        {
            e.printStackTrace();
            return bm;
        }
    }

    /**
     * Returns a window of at most maxLength characters starting at startIndex, cut at the end of
     * the text. With "Hello world" (11 chars) and maxLength 6, start 2 gives "llo wo" and start 8
     * gives "rld". Text that fits is returned whole, and a start beyond the end falls back to the
     * whole text through the catches.
     */
    private String getTickerText(String text, int startIndex, int maxLength)
    {
        String output = text;
        if(text.length() > maxLength)
        {
            try{
                output = text.substring(startIndex, text.length() >= maxLength + startIndex ? startIndex + maxLength : text.length());
            }catch (ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace();
                return text;
            }catch (StringIndexOutOfBoundsException e){
                e.printStackTrace();
                return text;
            }catch (Exception e)
            {
                e.printStackTrace();
                return text;
            }
        }
        return output;
    }
    /**
     * Moves the start one character only when the frame counter is zero, and wraps to 0 after the
     * second-to-last index: for 11 characters, index 9 moves to 10, and index 10 goes back to 0.
     */
    private int setStartCharacter(String text, int startIndex, int delay)
    {
        if(delay == 0)
        {
            if(startIndex < text.length() - 1) startIndex+=1;
            else startIndex = 0;
        }
        return startIndex;
    }

    /**
     * Counts 0, 1, 2, 3, 4 and back to 0, so setStartCharacter scrolls once every five frames,
     * about every 100 ms at the default 20 ms update.
     */
    private int updateLongTextRefresh(int i)
    {
        if(i <= 3) return ++i;
        else return 0;
    }

    /**
     * Shrinks the paint one pixel at a time until the text measures no wider than drawSize, and
     * returns the final size. It only ever shrinks, so callers reset the size with resetTextPaint
     * first, and calling it for several lines leaves the size that fits the widest of them.
     */
    private float resizePaintTextSize(String text, float drawSize, Paint textPaint)
    {
        boolean isLarge = false;
        float desiredTextSize = textPaint.getTextSize();
        while (!isLarge)
        {
            float textSizePixels = textPaint.measureText(text);
            if (textSizePixels > drawSize)
            {
                desiredTextSize -= 1f;
                textPaint.setTextSize(desiredTextSize);
            } else isLarge = true;
        }
        return desiredTextSize;
    }

    /**
     * Last formatted step count; the step text is refitted only when the displayed string changes.
     */
    private String tempSteps = "";
    /**
     * Draws one slot. Each slot shows built-in content unless its "isThirdPartyComp*" flag is set.
     * Third-party data comes from the "COMPLICATION_<slot>_DATA" preference split on "_": [0]
     * icon-file flag, [1] main text or type tag, [2] second text, [3] value, [4] offset, [5] goal,
     * [6] long-text flag. With fewer than seven fields the text1, text2 and fallbackImage
     * arguments are used. The chosen layout is checked in this order: TYPE-ICON, TYPE-SMALL-IMAGE,
     * long text, progress, plain text.
     */
    private void drawComplications(int COMPLICATION, Bitmap fallbackImage, String text1, String text2, Canvas canvas)
    {
        // Null texts become empty strings so the length and equals checks below cannot throw.
        if(text1==null)text1 = "";
        if(text2==null)text2 = "";
        String text = "";
        switch (COMPLICATION)
        {
            case COMPLICATION_DIGITAL:
                if(!sharedPrefs.getBoolean("isThirdPartyCompDigital", false))
                {
                    if(sharedPrefs.getBoolean("isDigitalSwitch", true))
                    {
                        // The top slot is centred 27.734375% down the face; on a 400 px face that
                        // is y ≈ 110.9, with an outline circle of radius 48 px in ambient mode.
                        if(drawAmbient) canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight() * .27734375f, canvas.getWidth()/2*0.24f, ambientColorTintPaint);
                        else
                        {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            // The frame is placed using the plate's size, so it lines up only
                            // while both images have the same dimensions.
                            canvas.drawBitmap(plateFrameBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        // Built-in digital clock. In 24-hour mode the hour is zero-padded
                        // ("09:05"); otherwise hour 0 shows as 12 with no padding ("9:05"). On a
                        // 400 px face the time baseline is y = 116, the seconds sit above at y ≈
                        // 88.2 and AM/PM below at y ≈ 136.9.
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        String seconds = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        date.setTime(now);
                        digital_time_yOffset = (float) (canvas.getHeight()*0.29);
                        digital_time_xOffset = canvas.getWidth() / 2;
                        if(sharedPrefs.getBoolean("isArmyTimeSwitch", false))
                        {
                            text = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        }else
                        {
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            if(hour == 0) hour = 12;
                            text = String.valueOf(hour);
                        }
                        text = text + DIGITAL_COLON_STRING + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        canvas.drawText(text, digital_time_xOffset, digital_time_yOffset, digitalHourPaint);
                        // Seconds are hidden in ambient mode and on widgets.
                        if(!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) canvas.drawText(seconds, digital_time_xOffset, digital_time_yOffset*.76f, digitalSecondsPaint);
                        if(!sharedPrefs.getBoolean("isArmyTimeSwitch", false))canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), digital_time_xOffset, digital_time_yOffset*1.18f, digitalAmPmPaint);
                    }
                }else
                {
                    boolean isIconImage = false;
                    String complicationType = text1;
                    String tickerText = text2;
                    float progressValue = -1;
                    float progressGoal = -1;
                    float progressOffset = -1;
                    boolean isLongTickerText=false;
                    // complicationSize sizes the icons, plateSizeOffset sizes the text and progress arc
                    float complicationSize = canvas.getHeight()*0.08f, plateSizeOffset = canvas.getHeight()*0.1640625f;
                    digitalCenterX = canvas.getWidth() / 2;
                    digitalCenterY = (canvas.getHeight() * 0.27734375f);

                    // An empty or short preference gives fewer than seven fields, so the defaults
                    // above remain in use.
                    String[] compData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "").split("_");
                    if(compData.length >= 7)
                    {
                        isIconImage = Boolean.parseBoolean(compData[0]);
                        complicationType = compData[1];
                        tickerText = compData[2];
                        progressValue = Float.parseFloat(compData[3]);
                        progressOffset = Float.parseFloat(compData[4]);
                        progressGoal = Float.parseFloat(compData[5]);
                        // An offset shifts the range: a goal of 100 with offset −20 becomes 120,
                        // and with offset 20 becomes 80. A value of −1 is the "no offset" marker,
                        // so an offset of exactly −1 is never applied. A negative progress value
                        // becomes zero.
                        if(progressOffset != -1)
                        {
                            if(progressOffset<0f)
                            {
                                progressGoal+=(progressOffset * -1f);
                            }else {
                                progressGoal-=progressOffset;
                            }
                            if(progressValue<0)
                            {
                                progressValue= progressValue+(progressValue * -1f);
                            }
                        }
                        isLongTickerText = Boolean.parseBoolean(compData[6]);
                    }
                    Bitmap complicationImage;
                    if(isIconImage) complicationImage = getIcon(COMPLICATION_DIGITAL);
                    else complicationImage = fallbackImage;
                    // An icon-only slot draws the image at 1.75 × complicationSize, 14% of the
                    // face height, centred on the plate.
                    if(complicationType.equals("TYPE-ICON") && complicationImage != null)
                    {
                        if (drawAmbient)
                        {
                            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * .27734375f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        } else
                        {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateFrameBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        if (complicationImage != null)
                        {
                            complicationImage = scaleBitmap(complicationImage, complicationSize*1.75f, true);
                            canvas.drawBitmap(complicationImage, digitalCenterX - complicationImage.getWidth() / 2,
                                    digitalCenterY - complicationImage.getHeight()/ 2, weatherBitmapPaint);
                        }
                    }
                    else if(complicationType.equals("TYPE-SMALL-IMAGE") && complicationImage != null)
                    {
                        if (drawAmbient)
                        {
                            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * .27734375f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        } else
                        {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateFrameBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        if (complicationImage != null)
                        {
                            // Small images fill 21.8% of the screen width when the second text is
                            // "1", otherwise 75% of that; in ambient mode they are drawn in
                            // greyscale.
                            complicationSize = screenWidth*0.21830457f;
                            if(tickerText.equals("1")) complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                            else complicationImage = scaleBitmap(complicationImage, complicationSize*0.75f, true);
                            if(drawAmbient)
                                canvas.drawBitmap(complicationImage, digitalCenterX - complicationImage.getWidth() / 2,
                                        digitalCenterY - complicationImage.getHeight()/ 2, shortcutBWPaint);
                            else canvas.drawBitmap(complicationImage, digitalCenterX - complicationImage.getWidth() / 2,
                                        digitalCenterY - complicationImage.getHeight()/ 2, shortcutPaint);
                        }
                    }else if(isLongTickerText)
                    {
                        if(tickerText.length() >= 1 || complicationType.length() >= 1)
                        {
                        }
                        // Long text is broken by setLongText into at most three lines. With an
                        // image, the image sits above the centre and up to two lines go below it;
                        // without one, up to three lines are stacked around the centre. All lines
                        // share the size that fits the widest, because each resize can only shrink
                        // the paint.
                        if(complicationType.length() >= 1)
                        {
                            if(drawAmbient) canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * .27734375f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                            else
                            {
                                canvas.drawBitmap(plateBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(plateFrameBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                            }
                            ArrayList<String> longString = setLongText(complicationType);
                            complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);
                            if(complicationImage != null)
                            {
                                complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                                canvas.drawBitmap(complicationImage, digitalCenterX - complicationImage.getWidth() / 2,
                                        digitalCenterY - complicationImage.getHeight() * 1.2f, watchBitmapPaint);
                                // An entry equal to the empty literal marks a line setLongText
                                // left unused, which picks the one-line layout.
                                if(longString.get(1) != "")
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize() * .5f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(1), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize() * 1.5f, complication1LongTextPaint);
                                }else
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                }
                            }else
                            {
                                if(longString.get(2) != "")
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(2), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), digitalCenterX, digitalCenterY - complication1LongTextPaint.getTextSize() * .8f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(1), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(2), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize() * 1.6f, complication1LongTextPaint);
                                }else if(longString.get(1) != "")
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), digitalCenterX, digitalCenterY - complication1LongTextPaint.getTextSize() * .3f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(1), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize() * .9f, complication1LongTextPaint);
                                }else
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), digitalCenterX, digitalCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                }
                            }
                        }
                    }else if(progressValue != -1)
                    {
                        // Reached when a value was parsed and none of the layouts above applied;
                        // without data progressValue keeps its −1 default and this branch is
                        // skipped.
                        if (drawAmbient)
                        {
                            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * .27734375f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        } else
                        {
                            canvas.drawBitmap(plateBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateFrameBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        // Arcs use the float-rectangle drawArc from API 21. The track runs 340
                        // degrees clockwise from −80 degrees, leaving a 20-degree gap centred on
                        // 12 o'clock. The sweep is 340 / goal × value, so 25 out of 100 sweeps 85
                        // degrees. On a 400 px face the radius is 0.45 × 65.6 ≈ 29.5 px; in
                        // ambient mode only the sweep is drawn.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                        {
                            float sweepAngle = (340/progressGoal) * progressValue;
                            if(!drawAmbient)canvas.drawArc(digitalCenterX - plateSizeOffset*0.45f, digitalCenterY - plateSizeOffset*0.45f,
                                    digitalCenterX + plateSizeOffset*0.45f, digitalCenterY + plateSizeOffset*0.45f, -80, 340, false, compRangedValue1Paint);
                            canvas.drawArc(digitalCenterX - plateSizeOffset*0.45f, digitalCenterY - plateSizeOffset*0.45f,
                                    digitalCenterX + plateSizeOffset*0.45f, digitalCenterY + plateSizeOffset*0.45f, -80, sweepAngle, false, compRangedValue2Paint);
                        }
                        if(isIconImage) complicationImage = getIcon(COMPLICATION_DIGITAL);
                        else complicationImage = fallbackImage;
                        if(complicationImage != null)
                        {
                            complicationImage = scaleBitmap(complicationImage, complicationSize*0.80f, true);
                            canvas.drawBitmap(complicationImage, digitalCenterX - complicationImage.getWidth() / 2,
                                    digitalCenterY - complicationImage.getHeight() * 1.1f, weatherBitmapPaint);
                            // With an image, the main text sits below it and is fitted to half the
                            // plate width.
                            resetTextPaint(complicationText1Paint, 70, 16);
                            resizePaintTextSize(complicationType, plateSizeOffset*0.5f, complicationText1Paint);
                            canvas.drawText(complicationType, digitalCenterX, digitalCenterY + complicationText1Paint.getTextSize() * 1.0f, complicationText1Paint);
                        }else
                        {
                            resetTextPaint(complicationText1Paint, 70, 16);
                            resizePaintTextSize(complicationType, plateSizeOffset*0.5f, complicationText1Paint);
                            canvas.drawText(complicationType, digitalCenterX, digitalCenterY - complicationText1Paint.getTextSize() * 0.3f, complicationText1Paint);
                            resetTextPaint(complicationText1Paint, 70, 16);
                            resizePaintTextSize(tickerText, plateSizeOffset*0.5f, complicationText1Paint);
                            canvas.drawText(tickerText, digitalCenterX, digitalCenterY + complicationText1Paint.getTextSize() * 0.9f, complicationText1Paint);

                        }
                    }else
                    {
                        // Plain layout, drawn only when there is main text: with an image, the
                        // image goes above and the text below; without one, the main text goes
                        // just above the centre and the second text below it.
                        if(complicationType.length() >= 1)
                        {
                            if(drawAmbient)
                            {
                                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * .27734375f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                            } else
                            {
                                canvas.drawBitmap(plateBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(plateFrameBitmap, canvas.getWidth() / 2 - plateBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.27734375f - plateBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                            }
                            if(complicationImage != null)
                            {
                                complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                                resetTextPaint(complicationText1Paint, 90, 20);
                                resizePaintTextSize(complicationType, plateSizeOffset, complicationText1Paint);
                                canvas.drawText(complicationType, digitalCenterX, digitalCenterY + complicationText1Paint.getTextSize() * 1.0f, complicationText1Paint);
                                canvas.drawBitmap(complicationImage, digitalCenterX - complicationImage.getWidth() / 2,
                                        digitalCenterY - complicationImage.getHeight() * 1.2f, watchBitmapPaint);
                            }else
                            {
                                resetTextPaint(complicationText1Paint, 90, 20);
                                resizePaintTextSize(complicationType, plateSizeOffset, complicationText1Paint);
                                canvas.drawText(complicationType, digitalCenterX, digitalCenterY - complicationText1Paint.getTextSize() * 0.3f, complicationText1Paint);
                                resetTextPaint(complicationText1Paint, 90, 20);
                                resizePaintTextSize(tickerText, plateSizeOffset, complicationText1Paint);
                                canvas.drawText(tickerText, digitalCenterX, digitalCenterY + complicationText1Paint.getTextSize() * 0.8f, complicationText1Paint);
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_DATE:
                // Built-in date: the day of the month from dateFormat, centred 69.3% across and
                // 62.4% down. dateFormat exists only after initFormats, which both creation paths
                // run through onVisibilityChanged before their first draw.
                if(!sharedPrefs.getBoolean("isThirdPartyCompDate", false))
                {
                    if(sharedPrefs.getBoolean("isDateSwitch", true))
                    {
                        if(drawAmbient)
                        {
                            // The ambient date plate is a bitmap drawn with the ambient paint, so
                            // its multiply filter tints it.
                            canvas.drawBitmap(dateAmbientPlateBitmap, canvas.getWidth() * .6929687f - dateAmbientPlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.60859376f - dateAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        }else
                        {
                            canvas.drawBitmap(datePlateBitmap, canvas.getWidth() * .6929687f - datePlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.60859376f - datePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(datePlateFrameBitmap, canvas.getWidth() * .6929687f - datePlateFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.60859376f - datePlateFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        date.setTime(System.currentTimeMillis());
                        date_yOffset = (float) (canvas.getHeight() * 0.624);
                        date_xOffset = (canvas.getWidth()*.6929687f);
                        canvas.drawText(dateFormat.format(date), date_xOffset, date_yOffset, datePaint);
                    }
                }
                break;
            case COMPLICATION_STEP:
                // Built-in steps read "stepsTotal" and format it with locale grouping, so 12345
                // prints as "12,345" in English locales. The text is refitted to 18.6% of the face
                // height only when the string differs from tempSteps.
                if(!sharedPrefs.getBoolean("isThirdPartyCompStep", false))
                {
                    if(sharedPrefs.getBoolean("isStepSwitch", false))
                    {
                        if(drawAmbient)
                        {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        }else
                        {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(stepPlateFrameBitmap, canvas.getWidth() / 2 - stepPlateFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepPlateFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }

                        mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.7171875) - (stepCounterBitmap.getHeight() /2);
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.738);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.4) - stepCounterBitmap.getWidth() /2;
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.525);
                        float stepTextSize = canvas.getHeight() * 0.18593750f;
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        String stepsTotalFormatted = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        if(!stepsTotalFormatted.equals(tempSteps))
                        {
                            resetTextPaint(stepTextPaint, 70, 16);
                            resizePaintTextSize(stepsTotalFormatted, stepTextSize, stepTextPaint);
                            tempSteps = stepsTotalFormatted;
                        }
                        canvas.drawText(stepsTotalFormatted, mXOffset_weatherText, mYOffset_weatherText, stepTextPaint);
                        // The step icon is drawn with the text paint so its TEXT2 filter colours
                        // it.
                        canvas.drawBitmap(stepCounterBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, stepTextPaint);
                    }
                }else
                {
                    // Third-party step data uses only fields 0, 1, 2 and 6; this slot has no
                    // progress layout.
                    boolean isIconImage = false;
                    String complicationType = text1;
                    String tickerText = text2;
                    boolean isLongTickerText=false;
                    // complicationSize sizes the icon, plateSizeOffset is the text width of the plate
                    float complicationSize = canvas.getHeight()*0.05251313f, plateSizeOffset = canvas.getHeight()*0.2328125f;
                    stepCenterX = canvas.getWidth() / 2;
                    stepCenterY = (canvas.getHeight() * 0.71875f);
                    String[] compData = sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_");
                                        if(compData.length >= 7)
                                        {
                                            isIconImage = Boolean.parseBoolean(compData[0]);
                                            complicationType = compData[1];
                                            tickerText = compData[2];
                                            isLongTickerText = Boolean.parseBoolean(compData[6]);
                                        }
                                        Bitmap complicationImage;
                                        if(isIconImage) complicationImage = getIcon(COMPLICATION_STEP);
                                        else complicationImage = fallbackImage;

                    // Long step text scrolls through getTickerText as a left-aligned window of 6
                    // characters next to an image, or 10 without one. Scrolling advances only for
                    // text longer than the window and never on widgets, which show the first
                    // window.
                    if(isLongTickerText)
                    {

                        if(drawAmbient)
                        {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        }else
                        {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(stepPlateFrameBitmap, canvas.getWidth() / 2 - stepPlateFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepPlateFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        complication2LongTextPaint.setTextAlign(Paint.Align.LEFT);
                        if(complicationImage != null)
                        {
                            complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                            // Text starts at the left edge of the plate's text area, moved right
                            // by almost the image's width so it clears the image.
                            canvas.drawText(getTickerText(complicationType, stepStartValue, 6),
                                    stepCenterX - plateSizeOffset/2 + complicationImage.getWidth() *.95f, stepCenterY + complication2LongTextPaint.getTextSize() * .36f, complication2LongTextPaint);
                            if(complicationType.length() > 6 && !isWidget)
                            {
                                stepStartValue = setStartCharacter(complicationType, stepStartValue, stepLongTextRefresh);
                                stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
                            }
                            // The image sits 40% of the plate width left of the centre, at the
                            // start of the text row.
                            canvas.drawBitmap(complicationImage, stepCenterX - plateSizeOffset*.4f - complicationImage.getWidth() / 2,
                                    stepCenterY - complicationImage.getHeight() / 2, stepTextPaint);
                        }else
                        {
                            canvas.drawText(getTickerText(complicationType, stepStartValue, 10), stepCenterX - plateSizeOffset/2, stepCenterY + complication2LongTextPaint.getTextSize() * .36f, complication2LongTextPaint);
                            if(complicationType.length() > 10 && !isWidget)
                            {
                                stepStartValue = setStartCharacter(complicationType, stepStartValue, stepLongTextRefresh);
                                stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
                            }
                        }
                    }else if(complicationType.length() >= 1)
                    {
                        // Short step text: with an image, the text is fitted into the plate width
                        // less the image, starts just right of centre, and the image is placed
                        // left by 55% of the text width; without one, both texts are joined with a
                        // space and centred.
                        if(drawAmbient)
                        {
                            canvas.drawBitmap(stepAmbientPlateBitmap, canvas.getWidth() / 2 - stepAmbientPlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        }else
                        {
                            canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(stepPlateFrameBitmap, canvas.getWidth() / 2 - stepPlateFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.71953124f - stepPlateFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        if(complicationImage != null)
                        {
                            complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                            resetTextPaint(complicationText2Paint, 90, 20);
                            resizePaintTextSize(complicationType, plateSizeOffset - complicationImage.getWidth(), complicationText2Paint);
                            canvas.drawText(complicationType, stepCenterX + complicationImage.getWidth()*0.6f, stepCenterY + complicationText2Paint.getTextSize() * .4f, complicationText2Paint);
                            canvas.drawBitmap(complicationImage, stepCenterX - complicationText2Paint.measureText(complicationType) * 0.55f - complicationImage.getWidth() / 2, stepCenterY - complicationImage.getHeight() / 2, stepTextPaint);
                        }else
                        {
                            resetTextPaint(complicationText2Paint, 90, 20);
                            resizePaintTextSize(complicationType + " " + tickerText, plateSizeOffset, complicationText2Paint);
                            canvas.drawText(complicationType + " " + tickerText, stepCenterX, stepCenterY + complicationText2Paint.getTextSize() * .4f, complicationText2Paint);
                        }
                    }
                }
                break;
            case COMPLICATION_WATCH:
                // Built-in battery slot, left of centre at (28.0%, 40.1%), drawn when either
                // battery switch is on. Both switches give two rows, watch above phone; one switch
                // gives a single row on the slot's centre line. Percentages come from the
                // "watchBattery" and "phoneBattery" preferences, defaulting to "100%".
                if(!sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
                {
                    if(sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false))
                    {
                        if(drawAmbient)canvas.drawCircle(canvas.getWidth()* .28046876f, canvas.getHeight() * .40078124f, canvas.getWidth()/2*0.24f, ambientColorTintPaint);
                        else
                        {
                            canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .28046876f - plateSmallBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .28046876f - plateSmallFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        if(sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false))
                        {
                            watchBatteryIcon_yOffset = (canvas.getHeight() * 0.368f);
                            phoneBatteryIcon_yOffset = (canvas.getHeight() * 0.438f);
                            // Text rows are measured from the width; on the square face this
                            // equals the height.
                            watchBatteryText_yOffset = (canvas.getWidth() * 0.384f);
                            phoneBatteryText_yOffset = (canvas.getWidth() * 0.455f);
                            batteryIcon_xOffset = (canvas.getWidth() * .23f);
                            batteryText_xOffset = (canvas.getWidth() * .303125f);
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);

                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), batteryText_xOffset, phoneBatteryText_yOffset, phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2, phoneBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
                        }else if(sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false))
                        {
                            watchBatteryIcon_yOffset = (canvas.getHeight() * 0.40078125f);
                            watchBatteryText_yOffset = (canvas.getWidth() * 0.417f);
                            batteryIcon_xOffset = (canvas.getWidth() * .23f);
                            batteryText_xOffset = (canvas.getWidth() * .303125f);
                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
                        }else if(!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false))
                        {
                            // The phone-only row reuses the watch offset fields, since only one
                            // row is shown.
                            watchBatteryIcon_yOffset = (canvas.getHeight() * 0.40078125f);
                            watchBatteryText_yOffset = (canvas.getWidth() * 0.417f);
                            batteryIcon_xOffset = (canvas.getWidth() * .23f);
                            batteryText_xOffset = (canvas.getWidth() * .303125f);
                            canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
                        }
                    }
                }else
                {
                    // complicationSize sizes the icons, plateSizeOffset sizes the text and progress arc
                    float complicationSize = canvas.getHeight()*0.0609375f, plateSizeOffset = canvas.getHeight()*0.14375f;
                    watchCenterX = (canvas.getWidth() * .28046876f);
                    watchCenterY = (canvas.getHeight() * 0.40078124f);
                    boolean isIconImage = false;
                    String complicationType = text1;
                    String tickerText = text2;
                    float progressValue = -1;
                    float progressGoal = -1;
                    float progressOffset = -1;
                    boolean isLongTickerText=false;
                    String[] compData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_");
                    if(compData.length >= 7)
                    {
                        isIconImage = Boolean.parseBoolean(compData[0]);
                        complicationType = compData[1];
                        tickerText = compData[2];
                        progressValue = Float.parseFloat(compData[3]);
                        progressOffset = Float.parseFloat(compData[4]);
                        progressGoal = Float.parseFloat(compData[5]);
                        if(progressOffset != -1)
                        {
                            if(progressOffset<0f)
                            {
                                progressGoal+=(progressOffset * -1f);
                            }else {
                                progressGoal-=progressOffset;
                            }
                            if(progressValue<0)
                            {
                                progressValue= progressValue+(progressValue * -1f);
                            }
                        }
                        isLongTickerText = Boolean.parseBoolean(compData[6]);
                    }
                    Bitmap complicationImage;
                    if(isIconImage) complicationImage = getIcon(COMPLICATION_WATCH);
                    else complicationImage = fallbackImage;
                    if(complicationType.equals("TYPE-ICON") && complicationImage != null)
                    {
                        if (drawAmbient)
                        {
                            canvas.drawCircle(canvas.getWidth() * .28046876f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        } else
                        {
                            canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .28046876f - plateSmallBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .28046876f - plateSmallFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        if(complicationImage != null)
                        {
                            complicationImage = scaleBitmap(complicationImage, complicationSize*1.75f, true);
                            canvas.drawBitmap(complicationImage, watchCenterX - complicationImage.getWidth() / 2,
                                    watchCenterY - complicationImage.getHeight() / 2, weatherBitmapPaint);
                        }
                    }else if(complicationType.equals("TYPE-SMALL-IMAGE") && complicationImage != null)
                    {
                        if (drawAmbient)
                        {
                            canvas.drawCircle(canvas.getWidth() * .28046876f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        } else
                        {
                            canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .28046876f - plateSmallBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .28046876f - plateSmallFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        if(complicationImage != null)
                        {
                            // Small images in the side slots fill 18.45% of the screen width when
                            // the second text is "1", otherwise 75% of that.
                            complicationSize = screenWidth*0.18454614f;
                            if(tickerText.equals("1")) complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                            else complicationImage = scaleBitmap(complicationImage, complicationSize*0.75f, true);
                            if(drawAmbient)
                                canvas.drawBitmap(complicationImage, watchCenterX - complicationImage.getWidth() / 2,
                                        watchCenterY - complicationImage.getHeight()/ 2, shortcutBWPaint);
                            else canvas.drawBitmap(complicationImage, watchCenterX - complicationImage.getWidth() / 2,
                                    watchCenterY - complicationImage.getHeight()/ 2, shortcutPaint);
                        }
                    }else if(isLongTickerText)
                    {
                        if(complicationType.length() >= 1)
                        {
                            if(drawAmbient)
                            {
                                canvas.drawCircle(canvas.getWidth() * .28046876f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                            } else
                            {
                                canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .28046876f - plateSmallBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .28046876f - plateSmallFrameBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                            }
                            ArrayList<String> longString = setLongText(complicationType);
                            complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);
                            if(complicationImage != null)
                            {
                                complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                                canvas.drawBitmap(complicationImage, watchCenterX - complicationImage.getWidth() / 2,
                                        watchCenterY - complicationImage.getHeight() * 1.2f, watchBitmapPaint);
                                if(longString.get(1) != "")
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), watchCenterX, watchCenterY + complication1LongTextPaint.getTextSize() * .5f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(1), watchCenterX, watchCenterY + complication1LongTextPaint.getTextSize() * 1.5f, complication1LongTextPaint);
                                }else
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), watchCenterX, watchCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                }
                            }else
                            {
                                if(longString.get(2) != "")
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(2), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), watchCenterX, watchCenterY - complication1LongTextPaint.getTextSize() * .8f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(1), watchCenterX, watchCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(2), watchCenterX, watchCenterY + complication1LongTextPaint.getTextSize() * 1.6f, complication1LongTextPaint);
                                }else if(longString.get(1) != "")
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), watchCenterX, watchCenterY - complication1LongTextPaint.getTextSize() * .3f, complication1LongTextPaint);
                                    canvas.drawText(longString.get(1), watchCenterX, watchCenterY + complication1LongTextPaint.getTextSize() * .9f, complication1LongTextPaint);
                                }else
                                {
                                    resetTextPaint(complication1LongTextPaint, 85, 19);
                                    resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                    canvas.drawText(longString.get(0), watchCenterX, watchCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                }
                            }
                        }
                    }else if(progressValue != -1)
                    {
                        if (drawAmbient)
                        {
                            canvas.drawCircle(canvas.getWidth() * .28046876f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        } else
                        {
                            canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .28046876f - plateSmallBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .28046876f - plateSmallFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                        {
                            float sweepAngle = (340/progressGoal) * progressValue;
                            if(!drawAmbient)canvas.drawArc(watchCenterX - plateSizeOffset*0.45f, watchCenterY - plateSizeOffset*0.45f,
                                    watchCenterX + plateSizeOffset*0.45f, watchCenterY + plateSizeOffset*0.45f, -80, 340, false, compRangedValue1Paint);
                            canvas.drawArc(watchCenterX - plateSizeOffset*0.45f, watchCenterY - plateSizeOffset*0.45f,
                                    watchCenterX + plateSizeOffset*0.45f, watchCenterY + plateSizeOffset*0.45f, -80, sweepAngle, false, compRangedValue2Paint);
                        }
                        if(isIconImage) complicationImage = getIcon(COMPLICATION_WATCH);
                        else complicationImage = fallbackImage;
                        if(complicationImage != null)
                        {
                            complicationImage = scaleBitmap(complicationImage, complicationSize*0.80f, true);
                            canvas.drawBitmap(complicationImage, watchCenterX - complicationImage.getWidth() / 2,
                                    watchCenterY - complicationImage.getHeight() * 1.1f, weatherBitmapPaint);
                            resetTextPaint(complicationText1Paint, 70, 16);
                            resizePaintTextSize(complicationType, plateSizeOffset*0.5f, complicationText1Paint);
                            canvas.drawText(complicationType, watchCenterX, watchCenterY + complicationText1Paint.getTextSize() * 1.0f, complicationText1Paint);
                        }else
                        {
                            resetTextPaint(complicationText1Paint, 70, 16);
                            resizePaintTextSize(complicationType, plateSizeOffset*0.5f, complicationText1Paint);
                            canvas.drawText(complicationType, watchCenterX, watchCenterY - complicationText1Paint.getTextSize() * 0.3f, complicationText1Paint);
                            resetTextPaint(complicationText1Paint, 70, 16);
                            resizePaintTextSize(tickerText, plateSizeOffset*0.5f, complicationText1Paint);
                            canvas.drawText(tickerText, watchCenterX, watchCenterY + complicationText1Paint.getTextSize() * 0.9f, complicationText1Paint);

                        }
                    }else
                    {
                        if(complicationType.length() >= 1)
                        {
                            if(drawAmbient)
                            {
                                canvas.drawCircle(canvas.getWidth() * .28046876f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                            } else
                            {
                                canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .28046876f - plateSmallBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .28046876f - plateSmallFrameBitmap.getWidth() / 2,
                                        canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                            }
                            if(complicationImage != null)
                            {
                                complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                                resetTextPaint(complicationText1Paint, 90, 20);
                                resizePaintTextSize(complicationType, plateSizeOffset, complicationText1Paint);
                                canvas.drawText(complicationType, watchCenterX, watchCenterY + complicationText1Paint.getTextSize() * 1.0f, complicationText1Paint);
                                canvas.drawBitmap(complicationImage, watchCenterX - complicationImage.getWidth() / 2,
                                        watchCenterY - complicationImage.getHeight() * 1.2f, watchBitmapPaint);
                            }else
                            {
                                resetTextPaint(complicationText1Paint, 90, 20);
                                resizePaintTextSize(complicationType, plateSizeOffset, complicationText1Paint);
                                canvas.drawText(complicationType, watchCenterX, watchCenterY - complicationText1Paint.getTextSize() * 0.3f, complicationText1Paint);
                                resetTextPaint(complicationText1Paint, 90, 20);
                                resizePaintTextSize(tickerText, plateSizeOffset, complicationText1Paint);
                                canvas.drawText(tickerText, watchCenterX, watchCenterY + complicationText1Paint.getTextSize() * 0.8f, complicationText1Paint);
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_WEATHER:
                // Built-in weather, right of centre at 72.3% across: the temperature label with
                // its baseline 47% down, and the condition icon centred 35.6% down, drawn as a
                // silhouette in the text colour.
                if(!sharedPrefs.getBoolean("isThirdPartyCompWeather", false))
                {
                    if(sharedPrefs.getBoolean("isWeatherSwitch", false))
                    {
                        if(drawAmbient)canvas.drawCircle(canvas.getWidth() * .72265625f, canvas.getHeight() * .40078124f, canvas.getWidth()/2*0.24f, ambientColorTintPaint);
                        else
                        {
                            canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .72265625f - plateSmallBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .72265625f - plateSmallFrameBitmap.getWidth() / 2,
                                    canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                        }

                        mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.35625) - (weatherIconBitmap.getHeight() /2);
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.47);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.72265625) - weatherIconBitmap.getWidth() /2;
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.72265625);
                        canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                }else
                {
                    // Third-party right slot: it mirrors the left slot's sizes and layouts around
                    // its own centre.
                    weatherCenterX = (canvas.getWidth() * .72265625f);
                    weatherCenterY = (canvas.getHeight() * 0.40078124f);
                    Bitmap complicationImage;
                    // complicationSize sizes the icons, plateSizeOffset sizes the text and progress arc
                    float complicationSize = canvas.getHeight()*0.0609375f, plateSizeOffset = canvas.getHeight()*0.14375f;
                    boolean isIconImage = false;
                    String complicationType = text1;
                    String tickerText = text2;
                    float progressValue = -1;
                    float progressGoal = -1;
                    float progressOffset = -1;
                    boolean isLongTickerText = false;
                                        String[] compData = sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_");
                                        if(compData.length >= 7)
                                        {
                                            isIconImage = Boolean.parseBoolean(compData[0]);
                                            isLongTickerText = Boolean.parseBoolean(compData[6]);
                                            complicationType = compData[1];
                                            tickerText = compData[2];
                                            progressValue = Float.parseFloat(compData[3]);
                                            progressOffset = Float.parseFloat(compData[4]);
                                            progressGoal = Float.parseFloat(compData[5]);
                                            if(progressOffset != -1)
                                            {
                                                if(progressOffset<0f)
                                                {
                                                    progressGoal+=(progressOffset * -1f);
                                                }else {
                                                    progressGoal-=progressOffset;
                                                }
                                                if(progressValue<0)
                                                {
                                                    progressValue= progressValue+(progressValue * -1f);
                                                }
                                            }
                                        }
                                        if(isIconImage) complicationImage = getIcon(COMPLICATION_WEATHER);
                                        else complicationImage = fallbackImage;
                                        if(complicationType.equals("TYPE-ICON") && complicationImage != null)
                                        {
                                            if (drawAmbient)
                                            {
                                                canvas.drawCircle(canvas.getWidth() * .72265625f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                            } else
                                            {
                                                canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .72265625f - plateSmallBitmap.getWidth() / 2,
                                                        canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                                                canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .72265625f - plateSmallFrameBitmap.getWidth() / 2,
                                                        canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                                            }
                                            if(complicationImage != null)
                                            {
                                                complicationImage = scaleBitmap(complicationImage, complicationSize*1.75f, true);
                                                canvas.drawBitmap(complicationImage, weatherCenterX - complicationImage.getWidth() / 2,
                                                        weatherCenterY - complicationImage.getHeight()/ 2, weatherBitmapPaint);
                                            }
                                        }else if(complicationType.equals("TYPE-SMALL-IMAGE") && complicationImage != null)
                                        {
                                            if (drawAmbient)
                                            {
                                                canvas.drawCircle(canvas.getWidth() * .72265625f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                            } else
                                            {
                                                canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .72265625f - plateSmallBitmap.getWidth() / 2,
                                                        canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                                                canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .72265625f - plateSmallFrameBitmap.getWidth() / 2,
                                                        canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                                            }
                                            if(complicationImage != null)
                                            {
                                                complicationSize = screenWidth*0.18454614f;
                                                if(tickerText.equals("1")) complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                                                else complicationImage = scaleBitmap(complicationImage, complicationSize*0.75f, true);
                                                if(drawAmbient)
                                                canvas.drawBitmap(complicationImage, weatherCenterX - complicationImage.getWidth() / 2,
                                                        weatherCenterY - complicationImage.getHeight()/ 2, shortcutBWPaint);
                                                else canvas.drawBitmap(complicationImage, weatherCenterX - complicationImage.getWidth() / 2,
                                                        weatherCenterY - complicationImage.getHeight()/ 2, shortcutPaint);
                                            }
                                        }

                                        else if(isLongTickerText)
                                        {
                                            if(complicationType.length() >= 1)
                                            {
                                                if(drawAmbient)
                                                {
                                                    canvas.drawCircle(canvas.getWidth() * .72265625f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                                } else
                                                {
                                                    canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .72265625f - plateSmallBitmap.getWidth() / 2,
                                                            canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                                                    canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .72265625f - plateSmallFrameBitmap.getWidth() / 2,
                                                            canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                                                }
                                                ArrayList<String> longString = setLongText(complicationType);
                                                complication1LongTextPaint.setTextAlign(Paint.Align.CENTER);
                                                if(complicationImage != null)
                                                {
                                                    complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                                                    canvas.drawBitmap(complicationImage, weatherCenterX - complicationImage.getWidth() / 2,
                                                            weatherCenterY - complicationImage.getHeight() * 1.2f, weatherBitmapPaint);
                                                    if(longString.get(1) != "")
                                                    {
                                                        resetTextPaint(complication1LongTextPaint, 85, 19);
                                                        resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                                        resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(0), weatherCenterX, weatherCenterY + complication1LongTextPaint.getTextSize() * .5f, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(1), weatherCenterX, weatherCenterY + complication1LongTextPaint.getTextSize() * 1.5f, complication1LongTextPaint);
                                                    }else
                                                    {
                                                        resetTextPaint(complication1LongTextPaint, 85, 19);
                                                        resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(0), weatherCenterX, weatherCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                                    }
                                                }else
                                                {
                                                    if(longString.get(2) != "")
                                                    {
                                                        resetTextPaint(complication1LongTextPaint, 85, 19);
                                                        resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                                        resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                                        resizePaintTextSize(longString.get(2), plateSizeOffset, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(0), weatherCenterX, weatherCenterY - complication1LongTextPaint.getTextSize() * .8f, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(1), weatherCenterX, weatherCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(2), weatherCenterX, weatherCenterY + complication1LongTextPaint.getTextSize() * 1.6f, complication1LongTextPaint);
                                                    }else if(longString.get(1) != "")
                                                    {
                                                        resetTextPaint(complication1LongTextPaint, 85, 19);
                                                        resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                                        resizePaintTextSize(longString.get(1), plateSizeOffset, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(0), weatherCenterX, weatherCenterY - complication1LongTextPaint.getTextSize() * .3f, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(1), weatherCenterX, weatherCenterY + complication1LongTextPaint.getTextSize() * .9f, complication1LongTextPaint);
                                                    }else
                                                    {
                                                        resetTextPaint(complication1LongTextPaint, 85, 19);
                                                        resizePaintTextSize(longString.get(0), plateSizeOffset, complication1LongTextPaint);
                                                        canvas.drawText(longString.get(0), weatherCenterX, weatherCenterY + complication1LongTextPaint.getTextSize() * .35f, complication1LongTextPaint);
                                                    }
                                                }
                                            }
                                        }else if(progressValue != -1)
                                        {
                                            if (drawAmbient)
                                            {
                                                canvas.drawCircle(canvas.getWidth() * .72265625f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                            } else
                                            {
                                                canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .72265625f - plateSmallBitmap.getWidth() / 2,
                                                        canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                                                canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .72265625f - plateSmallFrameBitmap.getWidth() / 2,
                                                        canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                                            }
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                                            {
                                                float sweepAngle = (340/progressGoal) * progressValue;
                                                if(!drawAmbient)canvas.drawArc(weatherCenterX - plateSizeOffset*0.45f, weatherCenterY - plateSizeOffset*0.45f,
                                                        weatherCenterX + plateSizeOffset*0.45f, weatherCenterY + plateSizeOffset*0.45f, -80, 340, false, compRangedValue1Paint);
                                                canvas.drawArc(weatherCenterX - plateSizeOffset*0.45f, weatherCenterY - plateSizeOffset*0.45f,
                                                        weatherCenterX + plateSizeOffset*0.45f, weatherCenterY + plateSizeOffset*0.45f, -80, sweepAngle, false, compRangedValue2Paint);
                                            }
                                            if(isIconImage) complicationImage = getIcon(COMPLICATION_WEATHER);
                                            else complicationImage = fallbackImage;
                                            if(complicationImage != null)
                                            {
                                                complicationImage = scaleBitmap(complicationImage, complicationSize*0.80f, true);
                                                canvas.drawBitmap(complicationImage, weatherCenterX - complicationImage.getWidth() / 2,
                                                        weatherCenterY - complicationImage.getHeight() * 1.1f, weatherBitmapPaint);
                                                resetTextPaint(complicationText1Paint, 70, 16);
                                                resizePaintTextSize(complicationType, plateSizeOffset*0.5f, complicationText1Paint);
                                                canvas.drawText(complicationType, weatherCenterX, weatherCenterY + complicationText1Paint.getTextSize() * 1.0f, complicationText1Paint);
                                            }else
                                            {
                                                resetTextPaint(complicationText1Paint, 70, 16);
                                                resizePaintTextSize(complicationType, plateSizeOffset*0.5f, complicationText1Paint);
                                                canvas.drawText(complicationType, weatherCenterX, weatherCenterY - complicationText1Paint.getTextSize() * 0.3f, complicationText1Paint);
                                                resetTextPaint(complicationText1Paint, 70, 16);
                                                resizePaintTextSize(tickerText, plateSizeOffset*0.5f, complicationText1Paint);
                                                canvas.drawText(tickerText, weatherCenterX, weatherCenterY + complicationText1Paint.getTextSize() * 0.9f, complicationText1Paint);

                                            }
                                        }else
                                        {
                                            if(complicationType.length() >= 1)
                                            {
                                                if(drawAmbient)
                                                {
                                                    canvas.drawCircle(canvas.getWidth() * .72265625f, canvas.getHeight() * .40078124f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                                } else
                                                {
                                                    canvas.drawBitmap(plateSmallBitmap, canvas.getWidth() * .72265625f - plateSmallBitmap.getWidth() / 2,
                                                            canvas.getHeight() * 0.40078124f - plateSmallBitmap.getHeight() / 2, backgroundBitmapPaint);
                                                    canvas.drawBitmap(plateSmallFrameBitmap, canvas.getWidth() * .72265625f - plateSmallFrameBitmap.getWidth() / 2,
                                                            canvas.getHeight() * 0.40078124f - plateSmallFrameBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                                                }
                                                if(complicationImage != null)
                                                {
                                                    complicationImage = scaleBitmap(complicationImage, complicationSize, true);
                                                    resetTextPaint(complicationText1Paint, 90, 20);
                                                    resizePaintTextSize(complicationType, plateSizeOffset, complicationText1Paint);
                                                    canvas.drawText(complicationType, weatherCenterX, weatherCenterY + complicationText1Paint.getTextSize() * 1.0f, complicationText1Paint);
                                                    canvas.drawBitmap(complicationImage, weatherCenterX - complicationImage.getWidth() / 2,
                                                            weatherCenterY - complicationImage.getHeight() * 1.2f, watchBitmapPaint);
                                                }else
                                                {
                                                    resetTextPaint(complicationText1Paint, 90, 20);
                                                    resizePaintTextSize(complicationType, plateSizeOffset, complicationText1Paint);
                                                    canvas.drawText(complicationType, weatherCenterX, weatherCenterY - complicationText1Paint.getTextSize() * 0.3f, complicationText1Paint);
                                                    resetTextPaint(complicationText1Paint, 90, 20);
                                                    resizePaintTextSize(tickerText, plateSizeOffset, complicationText1Paint);
                                                    canvas.drawText(tickerText, weatherCenterX, weatherCenterY + complicationText1Paint.getTextSize() * 0.8f, complicationText1Paint);
                                                }
                                            }
                                        }
                }
                break;
        }
    }

    /**
     * Greedy line breaker. Each of three passes takes the first remaining word, then appends later
     * words while the line length plus the word length is at most 9; the first word that does not
     * fit closes the line. "Next meeting in room 12" becomes "Next", "meeting in" and "room 12".
     * Unused lines are empty strings, words beyond three lines are dropped, and empty input
     * returns an empty list.
     */
    private ArrayList<String> setLongText(String inputText)
    {
        ArrayList<String> str_list = new ArrayList<>(Arrays.asList(inputText.split(" ")));
        ArrayList<String> output = new ArrayList<String>();
        if(inputText.length() >= 1)
        {
            // split the words into up to three lines of about nine characters
            for(short i=0; i<3; i++)
            {
                StringBuilder lineBuilder = new StringBuilder();
                boolean isFull = false;
                ArrayList<Integer> selectedPos = new ArrayList<>();

                if(str_list.size() >= 1)
                {
                    for(int j=0; j<str_list.size();j++)
                    {
                        if(lineBuilder.length() == 0)
                        {
                            lineBuilder.append(str_list.get(j));
                            selectedPos.add(j);
                        }else if(lineBuilder.length() + str_list.get(j).length() <=9  && isFull == false)
                        {
                            lineBuilder.append(" ");
                            lineBuilder.append(str_list.get(j));
                            selectedPos.add(j);
                        }else isFull = true;
                    }

                    if(selectedPos.size() >= 1)
                    {
                        // Removing in descending index order keeps the indexes still to be removed
                        // valid.
                        Collections.reverse(selectedPos);
                        for(Integer position : selectedPos) str_list.remove((int)position);
                    }
                }

                if(lineBuilder.length() >= 1)
                {
                    output.add(lineBuilder.toString());
                }
                else output.add("");
            }
        }
        return output;

    }

    /**
     * Sets text size = maxSize × screenWidth / 300, so 19 on a 454 px screen gives about 28.8 px;
     * plateSize does not affect the result. synchronized locks this DrawWatchFace instance.
     */
    private synchronized void resetTextPaint(Paint paint, int plateSize, int maxSize)
    {
        paint.setTextSize(maxSize * (screenWidth/300f));
    }

    /**
     * Complications always draw while interactive; in ambient mode they follow
     * "isDrawCompsSwitch", which defaults to true.
     */
    private boolean drawComps()
    {
        if(!sharedPrefs.getBoolean("inAmbientMode", false))return true;
        return sharedPrefs.getBoolean("isDrawCompsSwitch", true);
    }

    /**
     * Draws the date, the left, right and bottom slots, and then the top digital slot. Every call
     * passes nulls, so third-party slots with incomplete data get empty text and no fallback
     * image.
     */
    private void drawDigital(Canvas canvas, long now)
    {
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        drawComplications(COMPLICATION_WEATHER, null, null, null, canvas);
        drawComplications(COMPLICATION_STEP, null, null, null, canvas);

        drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
    }

    /**
     * Seconds turn 6 degrees per second; with "isSmoothSwitch" on, milliseconds are included, so
     * 15.5 s gives 93 degrees instead of 90. The hour angle is hour × 30 + minute × 0.5, truncated
     * to a whole degree (3:45 gives 112), and the minute hand moves once a minute. Calendar.HOUR
     * runs from 0 to 11. The choice between outline and full hands follows drawBackground.
     */
    private void drawAnalog(Canvas canvas, Time mTime)
    {
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);
        float realTimeSeconds = analogCalendar.get(Calendar.SECOND) + (analogCalendar.get(Calendar.MILLISECOND) / 1000f);
        float seconds;
        if(!sharedPrefs.getBoolean("isSmoothSwitch", false))
        {
            seconds = (analogCalendar.get(Calendar.SECOND));
        }else
        {
            seconds = realTimeSeconds;
        }
        float secondsRotation = seconds * 6f;
        if(sharedPrefs.getBoolean("isAnalogSwitch", true))
        {
            float hourRot, minuteRot;
            int hour = analogCalendar.get(Calendar.HOUR);
            int minute = analogCalendar.get(Calendar.MINUTE);
            hourRot = (int) (hour*30 + minute*0.5f);
            minuteRot = minute*6;
            if(sharedPrefs.getBoolean("inAmbientMode", false))
            {
                if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)analogAmbient(canvas, (int)hourRot, minuteRot);
                else analogNonAmbient(canvas, (int)hourRot, minuteRot, secondsRotation);
            }else
            {
                if(sharedPrefs.getBoolean("isAlwaysAmbient", false))
                {
                    if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)analogAmbient(canvas, (int)hourRot, minuteRot);
                    else analogNonAmbient(canvas, (int)hourRot, minuteRot, secondsRotation);
                }else analogNonAmbient(canvas, (int)hourRot, minuteRot, secondsRotation);
            }
        }
    }

    /**
     * Outline hands rotate about a pivot at their horizontal centre, 85% (hour) or 82% (minute)
     * down the bitmap, and that pivot is then moved onto the face centre. The pivot is measured on
     * the full-colour bitmaps, so the ambient bitmaps must share their size.
     */
    private void analogAmbient(Canvas canvas, int hourRot, float minuteRot)
    {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hourRot, (hourHandBitmap.getWidth())/2, hourHandBitmap.getHeight() * .85f);
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth()/2), mCenterY - hourHandBitmap.getHeight() * .85f);
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);
        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minuteRot, (minuteHandBitmap.getWidth())/2, minuteHandBitmap.getHeight() * .82f);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth()/2), mCenterY - minuteHandBitmap.getHeight() * .82f);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
        // The hub is a black disk with a white ring of 4.5% of the half-width; the ambient
        // multiply filter keeps black black and turns the white ring into the ambient colour.
        // Setting the style back to FILL each frame undoes the STROKE left from the previous
        // frame.
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth()/2*.045f, ambientCircleCenterPaint);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth()/2*.045f, ambientCircleCenterPaint);
    }

    /**
     * Each hand's shadow is drawn first, shifted by its shadow offset, and the tinted hand goes
     * over it; hour, then minute, then second, so later hands lie on top. The second hand appears
     * only while interactive and not on widgets and pivots 84% down its bitmap.
     */
    private void analogNonAmbient(Canvas canvas, int hourRot, float minuteRot, float secondRot)
    {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hourRot, hourHandShadowBitmap.getWidth()/2, hourHandShadowBitmap.getHeight() * .85f);
        handHourMatrix.setRotate(hourRot, (hourHandBitmap.getWidth())/2, hourHandBitmap.getHeight() * .85f);
        handHourMatrixShadow.postTranslate(mCenterX - (hourHandShadowBitmap.getWidth()/2) + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight() * .85f + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth()/2), mCenterY - hourHandBitmap.getHeight() * .85f);
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minuteRot, minuteHandShadowBitmap.getWidth()/2, minuteHandShadowBitmap.getHeight() * .82f);
        handMinuteMatrix.setRotate(minuteRot, (minuteHandBitmap.getWidth())/2, minuteHandBitmap.getHeight() * .82f);
        handMinuteMatrixShadow.postTranslate(mCenterX - (minuteHandShadowBitmap.getWidth()/2) + minuteShadowX, mCenterY - minuteHandShadowBitmap.getHeight() * .82f + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth()/2), mCenterY - minuteHandBitmap.getHeight() * .82f);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        if(!sharedPrefs.getBoolean("inAmbientMode", false))
            if(!isWidget)
            {
                handSecondMatrixShadow.reset();
                handSecondMatrix.reset();
                handSecondMatrixShadow.setRotate(secondRot, secondHandShadowBitmap.getWidth()/2, secondHandShadowBitmap.getHeight() * .84f);
                handSecondMatrix.setRotate(secondRot, (secondHandBitmap.getWidth())/2, secondHandBitmap.getHeight() * .84f);
                handSecondMatrixShadow.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth()/2) + secondShadowX, mCenterY - secondHandBitmap.getHeight() * .84f + secondShadowY);
                handSecondMatrix.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth()/2), mCenterY - secondHandBitmap.getHeight() * .84f);
                canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
                canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
            }

        // The centre cap goes last so it covers every hand's pivot.
        canvas.drawBitmap(centerBitmap, mCenterX - (centerBitmap.getWidth()/2), mCenterY - (centerBitmap.getHeight()/2), backgroundPaint);
    }

    /**
     * Draws the base numerals, then the colour layer tinted by NUMBER_COLOR's multiply filter,
     * when "isNumbersSwitch" is on; in ambient mode this happens only in non-outline modes.
     */
    private void drawNumbers(Canvas canvas)
    {
        if(sharedPrefs.getBoolean("inAmbientMode", false))
        {
            if(sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE)
                if(sharedPrefs.getBoolean("isNumbersSwitch", true))
                {
                    canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
                    canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
                }
        }else
        {
            if(sharedPrefs.getBoolean("isNumbersSwitch", true))
            {
                canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
            }
        }
    }

    private Runnable refreshWatchRunnable;
    /**
     * Stops the redraw loop by removing pending posts of the runnable; start() resumes it.
     */
    public void endWatchRefresh()
    {
        if(mHandler != null) mHandler.removeCallbacks(refreshWatchRunnable);
    }

    /**
     * Becoming visible registers the time-zone receiver on the non-widget path, resets
     * analogCalendar to the default zone and rebuilds the date formats; becoming hidden
     * unregisters. Both directions mark the face ready, so a call with false before any with true
     * still leaves dateFormat unset.
     */
    public void onVisibilityChanged(boolean visible)
    {
        if (visible)
        {
            if(!isWidget) registerReceiver();
            analogCalendar.setTimeZone(TimeZone.getDefault());
            initFormats();
        }
        else
        {
            if(!isWidget) unregisterReceiver();
        }
        isWatchfaceReady=true;
    }

    public void registerReceiver() { context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)); }

    public void unregisterReceiver() { context.unregisterReceiver(digitalTimeReceiver); }

    /**
     * "EEE" yields the abbreviated weekday and "d" the day of the month; both use digitalCalendar,
     * so the date follows the digital clock's zone.
     */
    private void initFormats()
    {
        this.dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        this.dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    private DateFormat dateFormat;
    /**
     * On a system zone change, only calendars still set to "default" follow the new zone, so zones
     * chosen in preferences stay. time is cleared to the zone named in the intent extra, then set
     * to now, and the formats are rebuilt.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default"))digitalCalendar.setTimeZone(TimeZone.getDefault());
            if(sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default"))analogCalendar.setTimeZone(TimeZone.getDefault());
            if (intent.getStringExtra("time-zone") != null) time.clear(intent.getStringExtra("time-zone"));
            time.setToNow();
            initFormats();
        }
    };



    @Override
    public void onConnected(Bundle connectionHint)
    {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    public boolean isWatchfaceReady()
    {
        return isWatchfaceReady;
    }

    /**
     * The unit preference defaults to Celsius; the label is the integer plus a degree sign, for
     * example "13°".
     */
    public void setTemp()
    {
        if(sharedPrefs.getBoolean("isCelciusRadio", true))
            currentTemp = tempInCelcius + "°";
        else currentTemp = tempInFahrenheit + "°";
    }


    /**
     * Replaces the weather icon and temperature with drawClock off, so no frame draws while the
     * icon bitmap is swapped. The stored temperature is taken as Fahrenheit and converted for the
     * Celsius label, and the icon is scaled by the artwork scale. Widgets call this on every draw.
     */
    public void setWeather()
    {
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);
        drawClock = true;
    }

    /**
     * Sends MSG_UPDATE_TIME after the configured delay; it does nothing when there is no Handler.
     */
    public void updateSeconds()
    {
        if(mHandler != null) mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
    }

    /**
     * "default" means follow the system zone; any other stored id is passed to
     * TimeZone.getTimeZone, which returns GMT for an id it does not know.
     */
    public void setTimeZones()
    {
        if(!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default"))
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        else analogCalendar.setTimeZone(TimeZone.getDefault());

        if(!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default"))
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        else digitalCalendar.setTimeZone(TimeZone.getDefault());
    }

    public boolean isWidget()
    {
        return isWidget;
    }

    /**
     * Decides which output path the next setup or onDraw takes; resetEverything toggles it around
     * a rebuild.
     */
    public void setWidget(boolean widget)
    {
        isWidget = widget;
    }

    public boolean isLiveWallpaper()
    {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper)
    {
        isLiveWallpaper = liveWallpaper;
    }

    private void recycleBitmap(Bitmap image)
    {
        if (image != null)
        {
            image.recycle();
        }
    }

    /**
     * Frees the scaled artwork and icons. palletBitmap and the mask are left alone, and
     * setupEverything makes a new render target on rebuild, so onDraw must not run between this
     * and the rebuild.
     */
    public void recycleAllBitmaps()
    {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(numbersColorBitmap);
        recycleBitmap(numbersBitmap);

        recycleBitmap(plateBitmap);
        recycleBitmap(plateSmallBitmap);
        recycleBitmap(plateFrameBitmap);
        recycleBitmap(plateSmallFrameBitmap);
        recycleBitmap(stepPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(stepPlateFrameBitmap);
        recycleBitmap(datePlateFrameBitmap);
        recycleBitmap(stepAmbientPlateBitmap);
        recycleBitmap(dateAmbientPlateBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(centerBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    /**
     * Returns the smaller of the two, so getWidgetBitmap sizes the widget by the display's shorter
     * side.
     */
    private int smaller(int x, int y)
    {
        if(x>y) return y;
        else return x;
    }

}
