package com.lanralor.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Widget provider.
 */
public class HelloWidget2 extends AppWidgetProvider {

    /**
     * LOG_TAG tags most log lines; LOG_ERROR is used only when pushing RemoteViews to the widget
     * host throws.
     */
    private static final String LOG_TAG = "KIVA WIDGET";
    private static final String LOG_ERROR = "UPDATE ERROR";
    /*
     * Actions the widget listens for; each one reaches onReceive with the corresponding intent.
     */
    public static AlarmManagerHelper alh;
    /**
     * Extra key under which initService hands this provider's runtime class name to
     * MCWUpdateService.
     */
    public static String CALLING_CLASS_NAME = "MCW_Descendant";
    /**
     * Matched in the last block of onReceive: NEXT and PREV step the calendar month in
     * MCWUpdateService, and MYTV resets it to the current month.
     */
    public static String WIDGET_CLICK_NEXT = "com.lanralor.android.widget.ACTION_NEXT_MONTH";
    public static String WIDGET_CLICK_PREV = "com.lanralor.android.widget.ACTION_PREV_MONTH";
    public static String WIDGET_CLICK_MYTV = "com.lanralor.android.widget.ACTION_CURRENT_MONTH";
    /**
     * System broadcast for a date change; onReceive treats it like MYTV and the new-day alarm and
     * re-initialises the month display.
     */
    private static String WIDGET_DATE_CHANGED = "android.intent.action.DATE_CHANGED";
    /**
     * On this action onReceive refreshes nevnap and restarts the weather timer, so the first fetch
     * uses the newly saved region at once. The month block at the end compares against
     * MCWUpdateService.UPD_AFTER_SETTINGS, which is a separate constant.
     */
    public static String UPD_AFTER_SETTINGS = "com.lanralor.android.widget.APPWIDGET_UPDATE_AFTER_SETTINGS";
    /**
     * Action of the repeating alarm scheduled in onEnabled. Its broadcast redraws the clock on
     * every instance once a minute.
     */
    public static String CLOCK_WIDGET_UPDATE = "com.lanralor.android.widget.CLOCK_WIDGET_UPDATE";
    /**
     * Rebuilt on every QueryWeather call and used there only to read the weather region.
     */
    private static PreferencesHelper ph;
    /**
     * Text shown in widget_textview1 when the call_or_nameday preference is "1". nevnap_show
     * writes it, and updateAppWidget reads it. It is null until the first load, and onReceive uses
     * that null to load it once per process.
     */
    static String nevnap;
    static String hu_dateformat_header = "MMMM dd, EEEE";
    /**
     * Clock text format: 24-hour hour and minute, both two digits, e.g. 9:05 pm gives "21:05".
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("HH:mm");
    /**
     * Formats with Hungarian month and weekday names, e.g. a pattern of full month name, two-digit
     * day and full weekday name.
     */
    private static final SimpleDateFormat df1 = new SimpleDateFormat(hu_dateformat_header, new Locale("hu"));

    /**
     * Static so that a later broadcast, arriving on another provider object, can still cancel the
     * timer an earlier one started. timer_restart and onDisabled both cancel it, purge it and set
     * it back to null.
     */
    public static Timer timer_weather;
    TextView weather;
    /**
     * Static so each onReceive can disable the listener the previous broadcast created before
     * replacing it.
     */
    static OrientationEventListener myOrientationEventListener;
    /**
     * Default shared preferences, looked up again at the start of every onReceive.
     */
    SharedPreferences sharedpreferences;
    SharedPreferences prefs;
    /**
     * Written by parseWeather and read by MyTime1.run right after on the same Timer thread. It
     * holds a picture URL from the service 1 feed, a condition code from the yweather feed, or
     * null when both parses fail.
     */
    String image;
    /**
     * Copy of the "service" preference ("1" by default) taken in onReceive. MyTime1.run reads it
     * through the outer instance to choose between a local drawable and a downloaded picture.
     */
    String service;
    /**
     * Runtime class name rather than a fixed literal, so a subclass reports its own name to
     * AlarmManagerHelper and MCWUpdateService.
     */
    private String mcwClassName = getClass().getName();

    /**
     * The blocks below are checked one after another, not as alternatives, so one intent can
     * trigger several of them. For example, WIDGET_NEWDAY_ALARM refreshes nevnap, restarts the
     * weather timer and then, in the final block, resets the month display and redraws the
     * calendar. super.onReceive first routes the standard widget actions to onUpdate, onEnabled,
     * onDisabled and the rest.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
        System.gc();

        // A new listener is built on every broadcast, in place of the one before, which is
        // disabled. It calls onUpdate for every placed widget the first time the reported angle
        // falls in 70–290 degrees, then disables itself. The unknown value -1, reported when the
        // device lies flat, and readings within 70 degrees of 0 never trigger it.
        if (myOrientationEventListener != null)
            myOrientationEventListener.disable();
        // The anonymous listener captures context, so the onUpdate it calls later draws with the
        // context of the broadcast that created it.
        myOrientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                if (orientation >= 70 && orientation <= 290) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                    ComponentName thisAppWidget = new ComponentName(context.getPackageName(), HelloWidget2.class.getName());
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);


                    // Runs the full onUpdate on this provider object. That also re-arms the
                    // new-day alarm and restarts MCWUpdateService, on top of redrawing the clock
                    // text.
                    onUpdate(context, appWidgetManager, appWidgetIds);
                    Log.d(LOG_TAG, "Uuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuu");
                    // Disables whatever listener the static field holds at that moment, which is
                    // the most recently created one.
                    myOrientationEventListener.disable();
                }
            }
        };
        // Number of placed instances of this provider; zero means none is on a home screen, and
        // most of the refresh blocks below are then skipped.
        int widgetsInstalled = widgetsInstalled(context);
        // The new listener is turned on only when the sensor can report orientation and at least
        // one widget exists. Otherwise it is left off.
        if (myOrientationEventListener.canDetectOrientation() && widgetsInstalled != 0)
            myOrientationEventListener.enable();
        else
            myOrientationEventListener.disable();


        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on every broadcast into this object's field, so a MyTime1 started further down by
        // timer_restart on this object sees the current service choice.
        service = sharedpreferences.getString("service", "1");
        Log.d("koponyeg or yahoo", service);
        Log.d(LOG_TAG, "onReceive-ben vagyok");

        // Loads nevnap only when it is still null, i.e. at most once per process unless a later
        // block reloads it. The check for placed widgets keeps the database from being opened with
        // no widget to show the text.
        if (widgetsInstalled(context) != 0 && nevnap == null) {
            nevnap_show(context, intent);
            Log.d(LOG_TAG, "nevnap üres ezért frissítem");
        }

        // Counted again after nevnap_show; it stays the same unless widgets were added or removed
        // in the meantime.
        widgetsInstalled = widgetsInstalled(context);

        // Device unlocked by the user: reload nevnap, restart the weather fetch and redraw every
        // instance.
        if (widgetsInstalled != 0 && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.d(LOG_TAG, "USER OPEN SCREEN !!!!!! Frissítés idojaras és navnap");
            nevnap_show(context, intent);
            timer_restart(context);
            frissit(context, intent);
        }

        // Network state changed. This block does not check for placed widgets, so it also opens
        // the database and starts the weather timer when none is placed.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // EXTRA_NO_CONNECTIVITY defaults to false here, so a broadcast without that extra is
            // handled as a regained connection.
            if (noConnection == false) {
                Log.d(LOG_TAG, "MEGJÖTT A NETEM!");
                nevnap_show(context, intent);
                timer_restart(context);
                frissit(context, intent);
            }
        }

        // Settings saved: restarting the timer makes its first run, with delay 0, fetch with the
        // new region straight away.
        if (UPD_AFTER_SETTINGS.equals(intent.getAction())) {
            //Stop Weather timer first
            Log.d(LOG_TAG, "Updatelni kell az idojarast regio valtozas miatt");
            nevnap_show(context, intent);
            timer_restart(context);
        }

        // Minute tick: updateAppWidget rewrites only the clock and nevnap views on each instance,
        // so the calendar and weather parts keep their last content.
        if (widgetsInstalled != 0 && CLOCK_WIDGET_UPDATE.equals(intent.getAction())) {
            Log.d(LOG_TAG, "Clock update");
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int appWidgetID : ids) {
                updateAppWidget(context, appWidgetManager, appWidgetID);
            }
            // frissit then redraws everything through onUpdate, but only if this tick's intent
            // carries an extras Bundle.
            frissit(context, intent);
        }

        // Daily alarm from AlarmManagerHelper: reload nevnap for the new day and restart the
        // weather timer. The month block below also resets the calendar to the current month.
        if (widgetsInstalled != 0 && intent.getAction().equals(AlarmManagerHelper.WIDGET_NEWDAY_ALARM)) {
            Log.d(LOG_TAG, "onUpdate: DB OPEN WIDGET_NEWDAY_ALARM");
            nevnap_show(context, intent);
            timer_restart(context);
        }

        try {
            String action = intent.getAction();
            //update from settings activity or timer or button click
            if (action.equals(HelloWidget2.WIDGET_CLICK_NEXT)) {
                MCWUpdateService.nextMonth();
            } else if (action.equals(HelloWidget2.WIDGET_CLICK_PREV)) {
                MCWUpdateService.previousMonth();
            } else if ((action.equals(HelloWidget2.WIDGET_CLICK_MYTV))
                    || (action.equals(AlarmManagerHelper.WIDGET_NEWDAY_ALARM))
                    || (action.equals(HelloWidget2.WIDGET_DATE_CHANGED))) {
                MCWUpdateService.initMonthDisplayHelper(context);
            } else if (action.equals(MCWUpdateService.UPD_AFTER_SETTINGS)) {
                initService(context);
            } else {
                // Any action not listed, including the clock tick and the connectivity change,
                // leaves here, so the calendar is redrawn only for the actions above.
                return;
            }
            MCWUpdateService.updateCalendar(context, mcwClassName);
        }catch (NullPointerException e){
            initService(context);
        }

    }

    /**
     * Asks AppWidgetManager for the ids bound to HelloWidget2 and returns how many there are; 0
     * when none is placed.
     */
    private int widgetsInstalled(Context context){
        ComponentName thisWidget = new ComponentName(context, HelloWidget2.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        return mgr.getAppWidgetIds(thisWidget).length;
    }

    /**
     * Redraws every instance through onUpdate, but only when the intent's extras are non-null. An
     * intent without extras changes nothing here.
     */
    private void frissit(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), HelloWidget2.class.getName());
            // Ids come from the HelloWidget2 component, not the ids the broadcast carried, so
            // every placed instance is refreshed.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

            onUpdate(context, appWidgetManager, appWidgetIds);
            Log.d(LOG_TAG, "Uuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuuu");
        }

    }

    /**
     * Gets the database ready through DataBaseHelper, looks up the row for today's month and day
     * and stores its text in the static nevnap, which updateAppWidget shows next time it runs. The
     * intent parameter is not read.
     */
    private void nevnap_show(Context context, Intent intent){
        DataBaseHelper myDbHelper = new DataBaseHelper(context);

        try {

            myDbHelper.createDataBase();

        } catch (IOException ioe) {

            // Turns the checked IOException into an Error, which is unchecked and escapes
            // onReceive instead of being handled.
            throw new Error("Unable to create database");

        }

        myDbHelper.openDataBase();

        // Both formats give two digits, e.g. the 5th of March gives "03" and "05". They are put
        // unquoted into the SQL, so SQLite reads them as the numbers 3 and 5.
        SimpleDateFormat honap = new SimpleDateFormat("MM");
        SimpleDateFormat nap = new SimpleDateFormat("dd");

        String currenthonap = honap.format(new Date());
        String currentnap = nap.format(new Date());

        Cursor c = myDbHelper.getReadableDatabase().rawQuery("SELECT * FROM nevnap WHERE honap="+currenthonap+" and nap="+currentnap, null);
        // Moves to the first matching row; only that row is read.
        c.moveToFirst();

        // Column 1 empty: only column 0 is used, e.g. "A" and "" give "A ". Otherwise both are
        // joined, e.g. "A" and "B" give "A, B ". The trailing space is part of the shown text.
        if (c.getString(1).equals("")){
            nevnap = c.getString(0)+" ";
        }
        else {
            nevnap = c.getString(0)+", "+c.getString(1)+" ";
        }
        // The cursor is closed before the helper so its database is still open while the cursor is
        // released.
        c.close();

        Log.d(LOG_TAG, "nevnap: " + nevnap);

        // Clean up
        myDbHelper.close();
    }

    /**
     * Replaces any running weather timer with a new one. The new timer fetches at once and then
     * every 15 minutes. The task runs on the Timer's own thread, which is where the network calls
     * in MyTime1 happen.
     */
    private void timer_restart(final Context context){
        // Passed to MyTime1, which uses it on the Timer thread to push the weather views.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        //Update Weather Stop timer first
        if(timer_weather!= null) {
                // cancel stops further runs of the old timer and ends its thread after any run in
                // progress; purge drops the cancelled task from its queue.
                timer_weather.cancel();
                timer_weather.purge();
                Log.d(LOG_TAG, "weather timer stop SIKER");
                timer_weather = null;
            }

        // Build the widget update for today and start new timer
        timer_weather = new Timer();
        // Fixed-rate scheduling: if a run starts late, for example while the device sleeps, the
        // next runs follow in quick succession to get back onto the 15-minute rhythm from the
        // start time.
        timer_weather.scheduleAtFixedRate(new MyTime1(context, appWidgetManager),
                0,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES);
    }

    /**
     * Builds the tick broadcast from the action alone, with request code 0. Every call therefore
     * yields a PendingIntent equal to the earlier ones, which lets onDisabled cancel the alarm
     * onEnabled set. FLAG_UPDATE_CURRENT keeps an existing one and refreshes its extras.
     */
    private PendingIntent createClockTickIntent(Context context) {
        Intent intent = new Intent(CLOCK_WIDGET_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called when the last instance of this provider is removed. It stops the three periodic
     * sources: the minute alarm, the weather timer and the new-day alarm.
     */
    @Override
    public void onDisabled(Context context)
    {

        super.onDisabled(context);
        Log.d(LOG_TAG, "Widget Provider disabled. Turning off timer");

        // Get the alarm manager service and
        // cancel the alarm that would fire upon clock ticks
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancels by equality with the PendingIntent from onEnabled, which createClockTickIntent
        // rebuilds with the same action and request code.
        alarmManager.cancel(createClockTickIntent(context));
        if(timer_weather!= null) {
            timer_weather.cancel();
            timer_weather.purge();
            Log.d(LOG_TAG, "weather timer stop SIKER");
            timer_weather = null;
        }

        // Runs last, so a failure here, including a null alh, cannot stop the alarm and timer
        // cancellation above.
        try {
            alh.cancelNewDayAlarm(context);
            Log.d(LOG_TAG, "cancelNewDayAlarm");
            super.onDisabled(context);
            }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when the first instance of this provider is placed. It sets up the minute tick that
     * keeps the clock text current.
     */
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        // On API levels above 9, StrictMode.permitAll lifts all thread-policy checks for the
        // calling thread, which here is the receiver's thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Log.d(LOG_TAG, "onEnabled: Widget Provider enabled.  Starting timer to update widget every minute");

        // Get the alarm manager service and
        // schedule it to fire every minute
        AlarmManager alarmManager =
                (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Log.d(LOG_TAG, "ON ENABÉE-ben");
        // Moves the first tick to the start of the next minute, keeping the milliseconds. For
        // example, at 10:15:42.300 it adds 60 − 42 = 18 seconds and gives 10:16:00.300. Ticks then
        // follow every 60000 ms.
        calendar.add(Calendar.SECOND, 60 - calendar.getTime().getSeconds());
        // RTC does not wake the device; a tick due while it sleeps is delivered after wake-up.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                DateUtils.MINUTE_IN_MILLIS, createClockTickIntent(context));
    }

    /**
     * Called by the system for the standard update broadcast and directly by frissit and the
     * orientation listener. Each call re-arms the new-day alarm through a new AlarmManagerHelper,
     * starts MCWUpdateService, and then writes the clock and nevnap views to each given id.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        final int N = appWidgetIds.length;
        // A fresh helper replaces the static one each time, so onDisabled cancels through the most
        // recent one.
        alh = new AlarmManagerHelper(mcwClassName);
        alh.setNewDayAlarm(context);
        // The service is started before the per-id loop, so the calendar is redrawn through
        // MCWUpdateService rather than in updateAppWidget.
        initService(context);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        Log.d(LOG_TAG, "onUpdate: Updating Example Widgets.");
    }

    //This is called every minute to update the widgets display
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // Formatted once per call, so every view built in this call shows the same minute, e.g.
        // "14:07".
        String currentTime = df.format(new Date());

        //Construct the RemoteViews object
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.main2);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both colours default to white when the user has not picked one.
        int clock_color = prefs.getInt("clock_color", Color.WHITE);
        int nevnap_color = prefs.getInt("nevnap_color", Color.WHITE);

        updateViews.setTextColor(R.id.widget_textview,clock_color);

        updateViews.setTextViewText(R.id.widget_textview, currentTime);

        // "1", the default, shows nevnap; any other value shows the fixed label instead.
        String infoSource = prefs.getString("call_or_nameday", "1");

        if ((infoSource.equals("1"))) {
            Log.v("nevnap or naptar","nevnap");
            updateViews.setTextViewText(R.id.widget_textview1, nevnap);
        }
        else{
            Log.v("nevnap or naptar","aktualis naptar");
            updateViews.setTextViewText(R.id.widget_textview1, "KIVA TEAM");
        }

        updateViews.setTextColor(R.id.widget_textview1,nevnap_color);

        //Request that the AppWidgetManager update the application widget, keeping the calendar
        //and the weather that it shows
        try {
            // Any exception from the widget host is only logged, so one failing id does not stop
            // onUpdate's loop over the others.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, updateViews);
        } catch (Exception e)
        {
            Log.d(LOG_ERROR,"update error udateAppWidget-ben");
        }
    }

    /**
     * Initialize the calendar service
     *
     * @param context
     */
    private void initService(Context context) {
        // An explicit intent to MCWUpdateService carrying the runtime class name under
        // CALLING_CLASS_NAME. Starting a service that is already running delivers this intent to
        // it again.
        Intent intent = new Intent(context, MCWUpdateService.class);
        intent.putExtra(CALLING_CLASS_NAME, mcwClassName);
        context.startService(intent);
        Log.d("nezem","INITSERVICEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
    }


    /**
     * Downloads the URL and decodes the body into a Bitmap, returning null on any failure. A
     * malformed URL leaves myFileUrl null, and the resulting exception from openConnection is
     * caught by the second try. A body that is not an image also gives null from decodeStream.
     */
    Bitmap downloadFile(String fileUrl) {
        Bitmap bmImg = null;
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();

            bmImg = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmImg;
    }

    /**
     * Tries the service 1 format first (element koponyeg:jelenido). On any exception, including a
     * null document, a missing element or a missing attribute, it falls back to the yweather RSS
     * format. If that fails too, it returns a default MyWeather with a dotted date and sets image
     * to null.
     */
    private MyWeather parseWeather(Document srcDoc) {
        MyWeather myWeather = new MyWeather();
        try{
            // The factory in convertStringToDocument is not made namespace-aware, so names are
            // matched on the full qualified tag text, prefix included.
            NodeList nodeList = srcDoc.getElementsByTagName("koponyeg:jelenido");
            Node conditionNode = nodeList.item(0);
            // getNamedItem returns null for a missing attribute, and the following getNodeValue
            // then throws, which sends control to the fallback.
            myWeather.conditiontext1=conditionNode.getAttributes().getNamedItem("idokep").getNodeValue();
            // The temperature gets a Celsius suffix and a trailing space, e.g. "21" gives "21 °C
            // ".
            myWeather.conditiontemp=conditionNode.getAttributes().getNamedItem("homerseklet").getNodeValue()+" °C ";
            myWeather.city=conditionNode.getAttributes().getNamedItem("allomas").getNodeValue();
            myWeather.conditiondate=conditionNode.getAttributes().getNamedItem("datum").getNodeValue();
            // Keeps the five characters at index 17 to 21 of the datum value. A shorter value
            // throws StringIndexOutOfBoundsException and falls through to the yweather attempt.
            myWeather.conditiondate=myWeather.conditiondate.substring(17, 22);
            // The picture URL is stored for MyTime1.run, which downloads it when service is not
            // "2".
            image=conditionNode.getAttributes().getNamedItem("idokep_img").getNodeValue();

            }catch (Exception e)
            {
            e.printStackTrace();
                Log.d(LOG_TAG, " HTTP download KOPONYEG ERR");
                try{
                     // Builds the yweather result on a separate object, which replaces the one
                     // being returned only after every step has passed. A failure part way through
                     // therefore leaves the earlier object and its partial values.
                     MyWeather myweather = new MyWeather();

                    String code = srcDoc.getElementsByTagName("yweather:condition").item(0).getAttributes().getNamedItem("code").getNodeValue();
                    Log.d(LOG_TAG, code);
                    Node conditionNode = srcDoc.getElementsByTagName("yweather:condition").item(0);
                    // The numeric condition code is stored as image; run turns it into the
                    // drawable name "y" plus the code.
                    image=code;

                    myweather.city=srcDoc.getElementsByTagName("yweather:location").item(0).getAttributes().getNamedItem("city").getNodeValue();
                    myweather.conditiontemp=conditionNode.getAttributes().getNamedItem("temp").getNodeValue();
                    myweather.temperature=srcDoc.getElementsByTagName("yweather:units").item(0).getAttributes().getNamedItem("temperature").getNodeValue();
                    // Joins value and unit, e.g. temp "21" and units "C" give "21 °C ".
                    myweather.conditiontemp=(myweather.conditiontemp+" °"+myweather.temperature+" ");
                    myweather.conditiondate=conditionNode.getAttributes().getNamedItem("date").getNodeValue();


                    // The code is kept on the outer object so that the language switch below can
                    // read it.
                    myWeather.conditiontext=srcDoc.getElementsByTagName("yweather:condition").item(0).getAttributes().getNamedItem("code").getNodeValue();
                    myWeather.conditiontext1=srcDoc.getElementsByTagName("yweather:condition").item(0).getAttributes().getNamedItem("text").getNodeValue();

                    // The feed's own condition text, used as is when the device language is not
                    // Hungarian.
                    myweather.conditiontextangol=srcDoc.getElementsByTagName("yweather:condition").item(0).getAttributes().getNamedItem("text").getNodeValue();
                    Log.d(LOG_TAG, myWeather.conditiontext1);
                    // Map the station name to its Hungarian spelling
                    switch (myweather.city){
                        case "Abadszalok": myweather.city="Abádszalók";break;
                        case "Abaujszanto": myweather.city="Abaújszántó";break;
                        case "Acs": myweather.city="Ács";break;
                        case "Alsozsolca": myweather.city="Alsózsolca";break;
                        case "Aszod": myweather.city="Aszód";break;
                        case "Babolna": myweather.city="Bábolna";break;
                        case "Bacsalmas": myweather.city="Bácsalmás";break;
                        case "Baktaloranthaza": myweather.city="Baktalórántháza";break;
                        case "Balatonalmadi": myweather.city="Balatonalmádi";break;
                        case "Balatonboglar": myweather.city="Balatonboglár";break;
                        case "Balatonfoldvar": myweather.city="Balatonföldvár";break;
                        case "Balatonfured": myweather.city="Balatonfüred";break;
                        case "Balatonfuzfo": myweather.city="Balatonfüzfő";break;
                        case "Balkany": myweather.city="Balkány";break;
                        case "Balmazujvaros": myweather.city="Balmazújváros";break;
                        case "Bataszek": myweather.city="Bátaszék";break;
                        case "Batonyterenye": myweather.city="Bátonyterenye";break;
                        case "Bekes": myweather.city="Békés";break;
                        case "Bekescsaba": myweather.city="Békéscsaba";break;
                        case "Belapatfalva": myweather.city="Bélapátfalva";break;
                        case "Berettyoujfalu": myweather.city="Berettyóújfalu";break;
                        case "Biatorbagy": myweather.city="Biatorbágy";break;
                        case "Boly": myweather.city="Bóly";break;
                        case "Bonyhad": myweather.city="Bonyhád";break;
                        case "Borsodnadasd": myweather.city="Borsodnádasd";break;
                        case "Budakalasz": myweather.city="Budakalász";break;
                        case "Budaors": myweather.city="Budaörs";break;
                        case "Buk": myweather.city="Bük";break;
                        case "Cegled": myweather.city="Cegléd";break;
                        case "Celldomolk": myweather.city="Celldömölk";break;
                        case "Cigand": myweather.city="Cigánd";break;
                        case "Csanadpalota": myweather.city="Csanádpalota";break;
                        case "Csongrad": myweather.city="Csongrád";break;
                        case "Csorvas": myweather.city="Csorvás";break;
                        case "Csurgo": myweather.city="Csurgó";break;
                        case "Devavanya": myweather.city="Dévaványa";break;
                        case "Dombovar": myweather.city="Dombóvár";break;
                        case "Dombrad": myweather.city="Dombrád";break;
                        case "Dunafoldvar": myweather.city="Dunaföldvár";break;
                        case "Dunaujvaros": myweather.city="Dunaújváros";break;
                        case "Dunavarsany": myweather.city="Dunavarsány";break;
                        case "Edeleny": myweather.city="Edelény";break;
                        case "Emod": myweather.city="Emőd";break;
                        case "Erd": myweather.city="Érd";break;
                        case "Fehergyarmat": myweather.city="Fehérgyarmat";break;
                        case "Felsozsolca": myweather.city="Felsőzsolca";break;
                        case "Fertod": myweather.city="Fertőd";break;
                        case "Fertoszentmiklos": myweather.city="Fertőszentmiklós";break;
                        case "Fonyod": myweather.city="Fonyód";break;
                        case "Fot": myweather.city="Fót";break;
                        case "Fuzesabony": myweather.city="Füzesabony";break;
                        case "Fuzesgyarmat": myweather.city="Füzesgyarmat";break;
                        case "Gardony": myweather.city="Gárdony";break;
                        case "God": myweather.city="Göd";break;
                        case "Godollo": myweather.city="Gödöllő";break;
                        case "Gonc": myweather.city="Gönc";break;
                        case "Gyal": myweather.city="Gyál";break;
                        case "Gyomaendrod": myweather.city="Gyomaendrőd";break;
                        case "Gyomro": myweather.city="Gyömrő";break;
                        case "Gyongyos": myweather.city="Gyöngyös";break;
                        case "Gyonk": myweather.city="Gyönk";break;
                        case "Raab": myweather.city="Győr";break;
                        case "Jut": myweather.city="Siójut";break;
                        case "Stalinvaros": myweather.city="Dunaújváros";break;
                        case "MecekSabolc": myweather.city="Miskolc";break;
                        case "Debreczin": myweather.city="Debrecen";break;
                        case "Altenburg": myweather.city="Mosonmagyaróvár";break;
                        case "Hajduboszormeny": myweather.city="Hajdúböszörmény";break;
                        case "Hajdudorog": myweather.city="Hajdúdorog";break;
                        case "Hajduhadhaz": myweather.city="Hajdúhadház";break;
                        case "Hajdunanas": myweather.city="Hajdúnánás";break;
                        case "Hajdusamson": myweather.city="Hajdúsámson";break;
                        case "Hajduszoboszlo": myweather.city="Hajdúszoboszló";break;
                        case "Hajos": myweather.city="Hajós";break;
                        case "Halasztelek": myweather.city="Halásztelek";break;
                        case "Harkany": myweather.city="Harkány";break;
                        case "Heviz": myweather.city="Hévíz";break;
                        case "Hodmezovasarhely": myweather.city="Hódmezővásárhely";break;
                        case "Ibrany": myweather.city="Ibrány";break;
                        case "Izsak": myweather.city="Izsák";break;
                        case "Janoshalma": myweather.city="Jánoshalma";break;
                        case "Janossomorja": myweather.city="Jánossomorja";break;
                        case "Jaszapati": myweather.city="Jászapáti";break;
                        case "Jaszarokszallas": myweather.city="Jászárokszállás";break;
                        case "Jaszbereny": myweather.city="Jászberény";break;
                        case "Jaszfenyszaru": myweather.city="Jászfényszaru";break;
                        case "Jaszkiser": myweather.city="Jászkisér";break;
                        case "Kadarkut": myweather.city="Kadarkút";break;
                        case "Kaposvar": myweather.city="Kaposvár";break;
                        case "Kapuvar": myweather.city="Kapuvár";break;
                        case "Kecskemet": myweather.city="Kecskemét";break;
                        case "Kerekegyhaza": myweather.city="Kerekegyháza";break;
                        case "Kisber": myweather.city="Kisbér";break;
                        case "Kiskore": myweather.city="Kisköre";break;
                        case "Kiskoros": myweather.city="Kiskőrös";break;
                        case "Kiskunfelegyhaza": myweather.city="Kiskunfélegyháza";break;
                        case "Kisujszallas": myweather.city="Kisújszállás";break;
                        case "Kisvarda": myweather.city="Kisvárda";break;
                        case "Komadi": myweather.city="Komádi";break;
                        case "Komarom": myweather.city="Komárom";break;
                        case "Komlo": myweather.city="Komló";break;
                        case "Kozarmisleny": myweather.city="Kozármisleny";break;
                        case "Kormend": myweather.city="Körmend";break;
                        case "Korosladany": myweather.city="Körösladány";break;
                        case "Koszeg": myweather.city="Kőszeg";break;
                        case "Kunszentmarton": myweather.city="Kunszentmárton";break;
                        case "Kunszentmiklos": myweather.city="Kunszentmiklós";break;
                        case "Labatlan": myweather.city="Lábatlan";break;
                        case "Lengyeltoti": myweather.city="Lengyeltóti";break;
                        case "Letavertes": myweather.city="Létavértes";break;
                        case "Lorinci": myweather.city="Lőrinci";break;
                        case "Maglod": myweather.city="Maglód";break;
                        case "Magocs": myweather.city="Mágocs";break;
                        case "Mako": myweather.city="Makó";break;
                        case "Mandok": myweather.city="Mándok";break;
                        case "Mariapocs": myweather.city="Máriapócs";break;
                        case "Martfu": myweather.city="Martfű";break;
                        case "Martonvasar": myweather.city="Martonvásár";break;
                        case "Mateszalka": myweather.city="Mátészalka";break;
                        case "Medgyesegyhaza": myweather.city="Medgyesegyháza";break;
                        case "Melykut": myweather.city="Mélykút";break;
                        case "Mezobereny": myweather.city="Mezőberény";break;
                        case "Mezocsat": myweather.city="Mezőcsát";break;
                        case "Mezohegyes": myweather.city="Mezőhegyes";break;
                        case "Mezokeresztes": myweather.city="Mezőkeresztes";break;
                        case "Mezokovacshaza": myweather.city="Mezőkovácsháza";break;
                        case "Mezokovesd": myweather.city="Mezőkövesd";break;
                        case "Mezotur": myweather.city="Mezőtúr";break;
                        case "Mohacs": myweather.city="Mohács";break;
                        case "Mor": myweather.city="Mór";break;
                        case "Morahalom": myweather.city="Mórahalom";break;
                        case "Mosonmagyarovar": myweather.city="Mosonmagyaróvár";break;
                        case "Nadudvar": myweather.city="Nádudvar";break;
                        case "Nagyatad": myweather.city="Nagyatád";break;
                        case "Nagyhalasz": myweather.city="Nagyhalász";break;
                        case "Nagykallo": myweather.city="Nagykálló";break;
                        case "Nagykata": myweather.city="Nagykáta";break;
                        case "Nagykoros": myweather.city="Nagykőrös";break;
                        case "Nagymanyok": myweather.city="Nagymányok";break;
                        case "Nyekladhaza": myweather.city="Nyékládháza";break;
                        case "Nyergesujfalu": myweather.city="Nyergesújfalu";break;
                        case "Nyiradony": myweather.city="Nyíradony";break;
                        case "Nyirbator": myweather.city="Nyírbátor";break;
                        case "Nyiregyhaza": myweather.city="Nyíregyháza";break;
                        case "Nyirlugos": myweather.city="Nyírlugos";break;
                        case "Nyirmada": myweather.city="Nyírmada";break;
                        case "Nyirtelek": myweather.city="Nyírtelek";break;
                        case "Ocsa": myweather.city="Ócsa";break;
                        case "Oroshaza": myweather.city="Orosháza";break;
                        case "Oroszlany": myweather.city="Oroszlány";break;
                        case "Ozd": myweather.city="Ózd";break;
                        case "Oriszentpeter": myweather.city="Őriszentpéter";break;
                        case "Orkeny": myweather.city="Örkény";break;
                        case "Palhaza": myweather.city="Pálháza";break;
                        case "Papa": myweather.city="Pápa";break;
                        case "Paszto": myweather.city="Pásztó";break;
                        case "Pecel": myweather.city="Pécel";break;
                        case "Pecs": myweather.city="Pécs";break;
                        case "Pecsvarad": myweather.city="Pécsvárad";break;
                        case "Petervasara": myweather.city="Pétervására";break;
                        case "Pilisvorosvar": myweather.city="Pilisvörösvár";break;
                        case "Polgar": myweather.city="Polgár";break;
                        case "Polgardi": myweather.city="Polgárdi";break;
                        case "Pomaz": myweather.city="Pomáz";break;
                        case "Puspokladany": myweather.city="Püspökladány";break;
                        case "Racalmas": myweather.city="Rácalmás";break;
                        case "Rackeve": myweather.city="Ráckeve";break;
                        case "Rakoczifalva": myweather.city="Rákóczifalva";break;
                        case "Repcelak": myweather.city="Répcelak";break;
                        case "Retsag": myweather.city="Rétság";break;
                        case "Rudabanya": myweather.city="Rudabánya";break;
                        case "Sajobabony": myweather.city="Sajóbábony";break;
                        case "Sajoszentpeter": myweather.city="Sajószentpéter";break;
                        case "Salgotarjan": myweather.city="Salgótarján";break;
                        case "Sandorfalva": myweather.city="Sándorfalva";break;
                        case "Sarbogard": myweather.city="Sárbogárd";break;
                        case "Sarospatak": myweather.city="Sárospatak";break;
                        case "Sarvar": myweather.city="Sárvár";break;
                        case "Sasd": myweather.city="Sásd";break;
                        case "Satoraljaujhely": myweather.city="Sátoraljaújhely";break;
                        case "Siklos": myweather.city="Siklós";break;
                        case "Siofok": myweather.city="Siófok";break;
                        case "Sumeg": myweather.city="Sümeg";break;
                        case "Szabadszallas": myweather.city="Szabadszállás";break;
                        case "Szazhalombatta": myweather.city="Százhalombatta";break;
                        case "Szecseny": myweather.city="Szécsény";break;
                        case "Szekesfehervar": myweather.city="Székesfehérvár";break;
                        case "Szekszard": myweather.city="Szekszárd";break;
                        case "Szendro": myweather.city="Szendrő";break;
                        case "Szentgotthard": myweather.city="Szentgotthárd";break;
                        case "Szentlorinc": myweather.city="Szentlőrinc";break;
                        case "Szigetszentmiklos": myweather.city="Szigetszentmiklós";break;
                        case "Szigetvar": myweather.city="Szigetvár";break;
                        case "Szikszo": myweather.city="Szikszó";break;
                        case "Tamasi": myweather.city="Tamási";break;
                        case "Tapioszele": myweather.city="Tápiószele";break;
                        case "Tatabanya": myweather.city="Tatabánya";break;
                        case "Teglas": myweather.city="Téglás";break;
                        case "Tet": myweather.city="Tét";break;
                        case "Tiszafoldvar": myweather.city="Tiszaföldvár";break;
                        case "Tiszafured": myweather.city="Tiszafüred";break;
                        case "Tiszakecske": myweather.city="Tiszakécske";break;
                        case "Tiszalok": myweather.city="Tiszalök";break;
                        case "Tiszaujvaros": myweather.city="Tiszaújváros";break;
                        case "Tiszavasvari": myweather.city="Tiszavasvári";break;
                        case "Totkomlos": myweather.city="Tótkomlós";break;
                        case "Tokol": myweather.city="Tököl";break;
                        case "Torokbalint": myweather.city="Törökbálint";break;
                        case "Torokszentmiklos": myweather.city="Törökszentmiklós";break;
                        case "Turkeve": myweather.city="Túrkeve";break;
                        case "Ujfeherto": myweather.city="Újfehértó";break;
                        case "Ujkigyos": myweather.city="Újkígyós";break;
                        case "Ujszasz": myweather.city="Újszász";break;
                        case "Ullo": myweather.city="Üllő";break;
                        case "Vac": myweather.city="Vác";break;
                        case "Vamospercs": myweather.city="Vámospércs";break;
                        case "Varpalota": myweather.city="Várpalota";break;
                        case "Vasarosnameny": myweather.city="Vásárosnamény";break;
                        case "Vasvar": myweather.city="Vasvár";break;
                        case "Vecses": myweather.city="Vecsés";break;
                        case "Vep": myweather.city="Vép";break;
                        case "Veresegyhaz": myweather.city="Veresegyház";break;
                        case "Veszprem": myweather.city="Veszprém";break;
                        case "Veszto": myweather.city="Vésztő";break;
                        case "Villany": myweather.city="Villány";break;
                        case "Visegrad": myweather.city="Visegrád";break;
                        case "Zahony": myweather.city="Záhony";break;
                        case "Zalalovo": myweather.city="Zalalövő";break;
                        case "Zalaszentgrot": myweather.city="Zalaszentgrót";break;
                        case "Zamardi": myweather.city="Zamárdi";break;
                        case "Zsambek": myweather.city="Zsámbék";break;
                        default: break;
                    }
                    // getDisplayLanguage names the language in that language itself, so a
                    // Hungarian default locale gives "magyar". matches needs the whole string to
                    // equal that pattern.
                    String language=(Locale.getDefault().getDisplayLanguage());
                    Log.v(LOG_TAG, language);
                    if (language.matches("magyar")){
                        // Maps the condition code to a Hungarian text. A code not listed, such as
                        // "0", leaves conditiontext1 at its single-space default.
                        switch (myWeather.conditiontext){
                            case "1": myweather.conditiontext1="trópusi vihar";break;
                            case "2": myweather.conditiontext1="hurrikán";break;
                            case "3": myweather.conditiontext1="súlyos viharok";break;
                            case "4": myweather.conditiontext1="viharok";break;
                            case "5": myweather.conditiontext1="eső és hó";break;
                            case "6": myweather.conditiontext1="eső és ónos eső";break;
                            case "7": myweather.conditiontext1="hó és ónos eső";break;
                            case "8": myweather.conditiontext1="ónos szitálás";break;
                            case "9": myweather.conditiontext1="szitálás";break;
                            case "10": myweather.conditiontext1="ónos eső";break;
                            case "11": myweather.conditiontext1="záporok";break;
                            case "12": myweather.conditiontext1="záporok";break;
                            case "13": myweather.conditiontext1="hófúvás";break;
                            case "14": myweather.conditiontext1="hószállingózás";break;
                            case "15": myweather.conditiontext1="hófúvás";break;
                            case "16": myweather.conditiontext1="hó";break;
                            case "17": myweather.conditiontext1="jégeső";break;
                            case "18": myweather.conditiontext1="ónos eső";break;
                            case "19": myweather.conditiontext1="poros";break;
                            case "20": myweather.conditiontext1="ködös";break;
                            case "21": myweather.conditiontext1="párás";break;
                            case "22": myweather.conditiontext1="füstös";break;
                            case "23": myweather.conditiontext1="viharos";break;
                            case "24": myweather.conditiontext1="szeles";break;
                            case "25": myweather.conditiontext1="hideg";break;
                            case "26": myweather.conditiontext1="felhős";break;
                            case "27": myweather.conditiontext1="többnyire felhős ";break;
                            case "28": myweather.conditiontext1="többnyire felhős";break;
                            case "29": myweather.conditiontext1="részben felhős";break;
                            case "30": myweather.conditiontext1="részben felhős";break;
                            case "31": myweather.conditiontext1="tiszta";break;
                            case "32": myweather.conditiontext1="napos";break;
                            case "33": myweather.conditiontext1="derült";break;
                            case "34": myweather.conditiontext1="derült";break;
                            case "35": myweather.conditiontext1="eső és jégeső";break;
                            case "36": myweather.conditiontext1="forró";break;
                            case "37": myweather.conditiontext1="izolált viharok";break;
                            case "38": myweather.conditiontext1="elszórtan viharok";break;
                            case "39": myweather.conditiontext1="elszórtan viharok";break;
                            case "40": myweather.conditiontext1="elszórtan záporok";break;
                            case "41": myweather.conditiontext1="erős havazás";break;
                            case "42": myweather.conditiontext1="elszórtan havazás";break;
                            case "43": myweather.conditiontext1="erős havazás";break;
                            case "44": myweather.conditiontext1="helyenként felhős";break;
                            case "45": myweather.conditiontext1="felhőszakadás";break;
                            case "46": myweather.conditiontext1="havazás";break;
                            case "47": myweather.conditiontext1="helyenként felhpszakadás";break;
                            case "48": myweather.conditiontext1="Nincs adat";break;
                            default: break;
                        }
                    }
                    else{
                        myweather.conditiontext1=myweather.conditiontextangol;
                    }
                    // Keeps eight characters, index 17 to 24, of the condition date. A shorter
                    // value throws and sends control to the failure branch below.
                    myweather.conditiondate=myweather.conditiondate.substring(17, 25);
                    myweather.zone=" CEST";
                    Log.d(LOG_TAG, myweather.city + " " + myweather.conditiontemp +myWeather.conditiontext1 +" "+ myweather.conditiondate);
                    // Only reached when every yweather step passed, so the returned object then
                    // holds the complete yweather result.
                    myWeather=myweather;
                    }catch (Exception f){
                    f.printStackTrace();
                    Log.d(LOG_TAG, " HTTP both download ERR");
                    // Marks total failure: city keeps its default text, the date shows a dotted
                    // line, and a null image makes run fall back to a default picture.
                    myWeather.conditiondate=".....................................................";
                    image= null;
                    }
        }
        return myWeather;
    }

    /**
     * Parses the fetched text into a DOM and returns null on any parse or configuration failure.
     * That includes the empty string QueryWeather returns when the fetch fails. The text is
     * re-encoded with the platform default charset first.
     */
    private Document convertStringToDocument(String src)
    {
        Document dest = null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Keep the parser from resolving external entities where it supports these features
        try {
            // Both features are set in one try, so if the parser rejects the first, the second is
            // not attempted and parsing goes on with the parser's defaults.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder parser;
        try {

            parser = dbFactory.newDocumentBuilder();
            dest = parser.parse(new ByteArrayInputStream(src.getBytes()));

        } catch (ParserConfigurationException e1) {

            e1.printStackTrace();

        } catch (SAXException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();
        }

        // null whenever building or parsing failed; parseWeather then goes down its failure path.
        return dest;
    }

    /**
     * Holds one weather reading. The defaults let toString give readable text even when nothing
     * was parsed, e.g. the default city text over blank lines.
     */
    class MyWeather {
        /**
         * Default shown as the city line when neither feed could be parsed.
         */
        String city = "Nincs kapcsolat!";

        String country;
        String conditiondate = " ";
        String conditiontemp= " ";
        String windSpeed;
        String windDirection;
        String windChill;
        String description;
        String sunrise;
        String sunset;
        String region;
        String conditiontext = " ";
        String conditiontext1=" ";
        String temperature = " ";
        String conditiontextangol =" ";
        String zone =" ";

        /**
         * Three lines: city, condition text, then temperature and time together, since no newline
         * separates the last two. For example "Pécs", "napos", "21 °C " and "10:30" give
         * "Pécs\nnapos\n21 °C 10:30".
         */
        @Override
        public String toString() {
            return new StringBuilder()
                    .append(city).append("\n")
                    .append(conditiontext1).append("\n")
                    .append(conditiontemp)
                    .append(conditiondate)
                    .toString();
        }
    }


    /**
     * Periodic weather task. It is an inner class, so it uses the provider instance that started
     * it. That means its image field as written by parseWeather, and its service field as read in
     * onReceive before timer_restart.
     */
    public class MyTime1 extends TimerTask {

        /**
         * Set once in the constructor; remoteViews is replaced at the start of every run.
         */
        Context mycontext;
        AppWidgetManager appWidgetManager;
        RemoteViews remoteViews;
        ComponentName thisWidget;


        /**
         * Returns true whenever an active NetworkInfo exists, without checking whether it is
         * connected. Returns false when there is none or when the lookup throws.
         */
        public boolean netConnect(Context ctx) {
            NetworkInfo info = null;

            try {
                ConnectivityManager cm = (ConnectivityManager) ctx
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                info = cm.getActiveNetworkInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (info != null);
        }

        public MyTime1(Context context, AppWidgetManager widgetManager) {
            mycontext = context;
            appWidgetManager = widgetManager;
            // Built for HelloWidget2 itself, so run updates the instances bound to that component.
            thisWidget = new ComponentName(context, HelloWidget2.class);
            Log.d(LOG_TAG, "MyTime1-ban");


        }

        /**
         * Fetch, parse, build views, then push the update only if a network is present. Every step
         * runs on the Timer thread, including the picture download.
         */
        @Override
        public void run() {

            // A new view set each run, so that the runs' actions and pictures don't pile up.
            remoteViews = new RemoteViews(mycontext.getPackageName(),
                    R.layout.main2);
            // Order matters: image is only current after parseWeather, so imageUrl is read after it.
            String weatherString = QueryWeather(mycontext);
            // A failed fetch returns an empty string, which parses to null. parseWeather then
            // returns the default MyWeather.
            Document weatherDoc = convertStringToDocument(weatherString);
            MyWeather weatherResult = parseWeather(weatherDoc);

            // Captured after parseWeather has written image for this run.
            String imageUrl = image;
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(mycontext);
            // Defaults to white when no weather colour is saved.
            int weather_color = prefs.getInt("weather_color", Color.WHITE);

            remoteViews.setTextColor(R.id.TextView01,weather_color);

            try {
                // parseWeather always returns an object, so the catch only covers failures in
                // toString or setTextViewText.
                remoteViews.setTextViewText(R.id.TextView01, weatherResult.toString());
            }catch (Exception e){
                remoteViews.setTextViewText(R.id.TextView01, "Nincs adat!");
                Log.d(LOG_TAG, "nooo");
            }
            Log.d("koponyegORyahoo-kep", service);
            // service "2" uses bundled drawables named after the condition code; any other value
            // downloads the picture URL. service is the outer object's field, read in onReceive.
            if (service.matches("2")) {
                Log.d("--------------", "yahoooba mentem");
                Log.d(LOG_TAG+"_yahoo", "imageURL :" + (imageUrl) + "image :"+ (image));
                try{
                    final Context c = mycontext;
                    // getIdentifier returns 0 when no such drawable exists. For example, code "32"
                    // looks up "y32", and a null image looks up "ynull", which gives 0 and so the
                    // na picture.
                    final int resId = c.getResources().getIdentifier("y"+image , "drawable", c.getPackageName());
                    // No drawable for the code (or no code) gives 0: the na picture then
                    remoteViews.setImageViewResource(R.id.imageView1, resId != 0 ? resId : R.drawable.na);
                    }catch (Exception e) {
                    remoteViews.setImageViewResource(R.id.imageView1, R.drawable.na);
                    Log.d(LOG_TAG, "yahoo");
                    }
            }else {
               Log.d("--------------", "koponyegbe mentem");
                Log.d(LOG_TAG+"_koponyeg", "imageURL :" + (imageUrl) + "image :"+ (image));
                // downloadFile can return null, which is then passed to setImageViewBitmap.
                if (imageUrl!= null){
                    remoteViews.setImageViewBitmap(R.id.imageView1, downloadFile(imageUrl));
                    Log.d(LOG_TAG, "letoltott kep");
                }else{
                    // With no URL, which happens after a failed parse, the bundled icon is shown.
                    remoteViews.setImageViewResource(R.id.imageView1, R.drawable.iconkoponyeg);
                    Log.d(LOG_TAG, "iconkoponyeg");
                    }
            }

            // Adds the weather views to every instance of this provider only while a network is
            // present. Otherwise this run's result isn't shown.
            if (netConnect(mycontext)) {
                try {
                    // One call adds these views to every HelloWidget2 instance, leaving the clock
                    // and calendar views untouched.
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
                    Log.d(LOG_TAG, "időjárás UPDATE");
                } catch (Exception e) {
                    Log.d(LOG_ERROR,"Widget update error");
                }
            } else{
                Log.d(LOG_TAG, "időjárás NO UPDATE");
            }

        }


    }



    /**
     * Only logs the action it receives; it calls nothing else in this class.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(ConnectivityReceiver.class.getSimpleName(), "action: " + intent.getAction());
        }

    }
    /**
     * Builds the feed URL from preferences, runs an HTTP GET with a new client and joins the
     * response lines. It returns "" if the request throws or the response has no entity, and
     * convertStringToDocument turns that into null.
     */
    private static String QueryWeather(Context ctx) {
        ph = new PreferencesHelper(ctx);
        Log.d("wheater region", Integer.toString(ph.WeatherRegion()));
        String qResult = "";
        String queryString = "";

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Log.d("koponyeg or yahoo", sharedpreferences.getString("service", "1"));
        // "service" defaults to "1", which picks the first feed with the region number from
        // PreferencesHelper; any other value picks the yweather feed.
        if (sharedpreferences.getString("service", "1").equals("1")){
            Log.d("koponyeg or yahoo", "KOPONYEGET-t választottam");
            queryString = "http://koponyeg.hu/idojaras_rss.php?regios=" + Integer.toString(ph.WeatherRegion());

        }else{
            Log.d("koponyeg or yahoo", "YAHOOO-t választottam");

            // -1 marks a region that has not been chosen yet.
            int yahooRegion = sharedpreferences.getInt("yahoo_region", -1);
            // No region chosen yet: fall back to the default location id
            if (yahooRegion == -1){
                yahooRegion = 12577915;
            }
            // "celsius" defaults to "1", which asks for Celsius with u=c; any other value gives
            // u=f. parseWeather reads the unit back from yweather:units.
            if (sharedpreferences.getString("celsius", "1").equals("1")) {
                queryString = "http://weather.yahooapis.com/forecastrss?w=" + Integer.toString(yahooRegion) + "&u=c";
                Log.d("koponyeg or yahoo- ez", queryString);
            }else{
                queryString = "http://weather.yahooapis.com/forecastrss?w=" + Integer.toString(yahooRegion) + "&u=f";
                Log.d("koponyeg or yahoo- ez", queryString);
            }


        }
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(queryString);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity= response.getEntity();
            if (httpEntity != null){
                InputStream inputStream = httpEntity.getContent();
                // InputStreamReader without a charset decodes with the platform default.
                Reader in = new InputStreamReader(inputStream);
                BufferedReader bufferedreader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();

                String stringReadLine = null;

                // readLine strips line endings, so the lines are joined with no separator between
                // them.
                while ((stringReadLine = bufferedreader.readLine()) != null) {
                    stringBuilder.append(stringReadLine);
                }
                bufferedreader.close();

                qResult = stringBuilder.toString();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, releasing the connections of this call's client,
            // since a new client is made on every call.
            httpClient.getConnectionManager().shutdown();
        }
        return qResult;
    }

}
