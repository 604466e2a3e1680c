/*
 * Redraws every home-screen widget of a given provider class on the worker thread of an
 * IntentService. onHandleIntent first resets a shared month helper to the current date. Then
 * updateCalendar builds, for each widget id, a calendar view and several small main2 views that
 * attach tap actions, and pushes them one after another as partial updates. The month state lives
 * in static fields, so nextMonth and previousMonth change what the next buildUpdate draws, and
 * initMonthDisplayHelper returns it to today's month. Installed calendar and alarm apps are found
 * by probing fixed tables of package and activity names.
 */
package com.lanralor.android.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.widget.RemoteViews;

import java.util.Calendar;

public class MCWUpdateService extends IntentService {
				
	private static final String LOG_TAG = "KIVA WIDGET";
	
	private static PreferencesHelper ph;
	/**
	 * Filled only by initMonthDisplayHelper. monthNow is zero-based, as Calendar gives it.
	 */
	public static int today, monthNow, yearNow, sunday;

	/**
	 * Shared month grid. It stays null until initMonthDisplayHelper runs, so nextMonth,
	 * previousMonth and buildUpdate must come after it.
	 */
	private static MonthDisplayHelper mdh;
	private static CalendarFillingHelper cfh;

	
	/**
	 * Must run before buildUpdate. The firstday resource must hold a Calendar day constant as
	 * text, for example 2 for Calendar.MONDAY; text that is not a number makes parseInt throw.
	 */
	public static void initMonthDisplayHelper(Context ctx) {
		
		// determine year, month and today
		Calendar cal = Calendar.getInstance();
		yearNow = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts January as 0, which is the form MonthDisplayHelper takes, so no
		// offset is applied.
		monthNow = cal.get(Calendar.MONTH);
		today = cal.get(Calendar.DAY_OF_MONTH);
		sunday = cal.get(Calendar.YEAR);

		ph = new PreferencesHelper(ctx);
		
		// first day of the week comes from the resources
		mdh = new MonthDisplayHelper(yearNow, monthNow, Integer.parseInt(ctx.getResources().getString(R.string.firstday)));
	}

	/**
	 * Moves the shared grid one month on; the widget shows it only after the next buildUpdate.
	 */
	public static void nextMonth() {
		mdh.nextMonth();
	}
	
	public static void previousMonth() {
		mdh.previousMonth();
	}
	
	public MCWUpdateService() {
		super("MCWUpdateService");
	}
	
	public static String UPD_AFTER_SETTINGS = "com.lanralor.android.widget.APPWIDGET_UPDATE_AFTER_SETTINGS";

	/* Default calendar app, checked against some known implementations */
	static public Intent getCalendarPackage(Context context) {
	PackageManager packageManager = context.getPackageManager();
	Intent calendarIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	String[][] calendarImpls=new String[][] {
			{"HTC Calendar", "com.htc.calendar",  "com.htc.calendar.CalendarActivityMain"},
			{"Standar Calendar", "com.android.calendar", "com.android.calendar.LaunchActivity" },
			{"Froyo Nexus Calendar", "com.google.android.calendar", "com.android.calendar.LaunchActivity" },
			{"Moto Blur Calendar", "com.motorola.blur.calendar",  "com.motorola.blur.calendar.LaunchActivity"},
			{"Samsung Galaxy S", "com.android.calendar", "com.android.calendar.LaunchActivity" }
	};
	boolean foundCalendarImpl = false;
	// Every row is probed without stopping at a hit, so when several listed activities exist the
	// intent targets the last one found.
	for(int i=0; i < calendarImpls.length; i++) {
		String packageName = calendarImpls[i][1];
		String className = calendarImpls[i][2];
		try {
		ComponentName cn = new ComponentName(packageName, className);
		// Serves only as an existence test: a missing activity throws NameNotFoundException, which
		// skips that row.
		packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
		calendarIntent.setComponent(cn);
		foundCalendarImpl = true;
		} catch (NameNotFoundException e) { }
		}
		// Null means no row matched, and updateCalendar then leaves the dates without a tap.
		if (!foundCalendarImpl) calendarIntent = null;
		return calendarIntent;
	}
	
	
	
	/* Default Alarm Clock with some more */
	static public Intent getAlarmPackage(Context context) {
	PackageManager packageManager = context.getPackageManager();
	Intent AlarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	String[][] clockImpls=new String[][] {
			{"Standard Alarm", "com.android.alarmclock",  "com.android.alarmclock.AlarmClock" },
			{"HTC Alarm ClockDT", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
			{"Standard Alarm ClockDT", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
			{"Froyo Nexus Alarm ClockDT", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
			{"Moto Blur Alarm ClockDT", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
			{"Samsung Galaxy S", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
			{"LG ", "com.lge.clock", "com.lge.clock.AlarmClockActivity"}
			};
	boolean foundClockImpl = false;
	// Same probe as the calendar lookup: all rows are tried and the last installed one wins.
	for(int i=0; i < clockImpls.length; i++) {
		String packageName = clockImpls[i][1];
		String className = clockImpls[i][2];
		try {
		ComponentName cn = new ComponentName(packageName, className);
		packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
		AlarmClockIntent.setComponent(cn);
		foundClockImpl = true;
		} catch (NameNotFoundException e) { }
		}
		if (!foundClockImpl) AlarmClockIntent = null;
		return AlarmClockIntent;
	}
	
	
	/**
	 * Builds the calendar from the widget's own layout: month/year colour, three tap broadcasts
	 * back to the provider class, then the day grid from the shared helper.
	 */
	private static RemoteViews buildUpdate(Context context, int layoutId, String providerClassName) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

		// read color setting for monthyear
		SharedPreferences prefsColors = PreferenceManager.getDefaultSharedPreferences(context);
		// White is used when the colour was never set.
		views.setTextColor(R.id.monthyear, prefsColors.getInt("year_month_color", Color.WHITE));
		
		// Set up click intents for the "next month", "previous month" and
		// month/year views.
		try {
			// If providerClassName names no loadable class, the first call throws and none of the
			// three taps is set, but the grid is still filled.
			setViewAction(context, views, HelloWidget2.WIDGET_CLICK_NEXT, R.id.nextmonth, providerClassName);
				setViewAction(context, views, HelloWidget2.WIDGET_CLICK_PREV, R.id.prevmonth, providerClassName);
				setViewAction(context, views, HelloWidget2.WIDGET_CLICK_MYTV, R.id.monthyear, providerClassName);
		} catch (ClassNotFoundException e) {
		}				
	
		// Now fill in the calendar
		cfh = new CalendarFillingHelper(mdh);
		cfh.fillCalendar(context, views);	
		return views;
	}
		
	/*
	 * Sets the on click intent for the action named on the correct button.
	 */
	private static void setViewAction(Context context, RemoteViews views, String action, int viewId, String providerClassName) throws ClassNotFoundException {
		Intent intent;
		
		// The broadcast goes to the provider class itself. All buttons use request code 0, but
		// their actions differ, so the system keeps a separate PendingIntent for each.
		intent = new Intent(context, Class.forName(providerClassName));
		intent.setAction(action);
		views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 0, intent, 0));
	}
	
	public static void updateCalendar(Context context, String providerClassName) {
		ComponentName thisAppWidget = new ComponentName(context, providerClassName); 
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// With no placed instances this array is empty and nothing is pushed.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

		for ( int i = 0; i < appWidgetIds.length; i++ ) { 
			int appWidgetId = appWidgetIds[i];
			// The calendar uses each instance's own initial layout, while the extra views below
			// always use main2.
			int layoutId = appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
			RemoteViews views = buildUpdate(context, layoutId, providerClassName);

			RemoteViews views1 = null;
			RemoteViews views2 = null;
			RemoteViews views3 = null;
			RemoteViews views4 = null;
			RemoteViews views5 = null; 
			String appName = null;
			Intent intent = null;
			PendingIntent pendingIntent = null;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// An unset "service" preference counts as "1"; any other value picks the second pair
			// of web targets.
			if (prefs.getString("service", "1").equals("1"))  {
				
				appName = context.getPackageName();
				views1 = new RemoteViews(appName, R.layout.main2);
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://koponyeg.hu"));
				views1.setTextViewText(R.id.TextView02, "koponyeg.hu");
				pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				views1.setOnClickPendingIntent(R.id.TextView02, pendingIntent);
		
				// The image view gets the same web target as the text view above it.
				appName = context.getPackageName();
				views2 = new RemoteViews(appName, R.layout.main2);
				pendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("http://koponyeg.hu")), 0);
								   views2.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
		
			} else {
				
				appName = context.getPackageName();
				views1 = new RemoteViews(appName, R.layout.main2);
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://weather.yahoo.com/"));
				views1.setTextViewText(R.id.TextView02, "weather.yahoo.com");
				pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				views1.setOnClickPendingIntent(R.id.TextView02, pendingIntent);
		
				appName = context.getPackageName();
				views2 = new RemoteViews(appName, R.layout.main2);
				pendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("http://weather.yahoo.com/")), 0);
								   views2.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
			}		
			
			views3 = new RemoteViews(context.getPackageName(), R.layout.main2);
			// Without any listed alarm app the clock gets no tap.
			Intent alarmApp = getAlarmPackage(context);
			if (alarmApp != null)
			views3.setOnClickPendingIntent(R.id.widget_textview, PendingIntent.getActivity(context, 0, alarmApp, 0));
			
			views4 = new RemoteViews(context.getPackageName(), R.layout.main2);
			// Without any listed calendar app the dates get no tap.
			Intent calendarApp = getCalendarPackage(context);
			if (calendarApp != null)
			views4.setOnClickPendingIntent(R.id.datesll, PendingIntent.getActivity(context, 0, calendarApp, 0));
	
			views5 = new RemoteViews(context.getPackageName(), R.layout.main2);
			// The TextView01 tap opens the settings screen.
			views5.setOnClickPendingIntent(R.id.TextView01, PendingIntent.getActivity(context, 0, new Intent(context, MCWSettings.class), 0));

			// The views are pushed in a fixed order: the calendar first, then the link, clock,
			// calendar-app and settings views. Each is added to what the widget shows, so the
			// weather and the views pushed before stay.
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views1);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views2);
			// Only the clock and calendar-app pushes are guarded; a failure is logged at verbose
			// level and the later pushes still run.
			try {
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views3);
			} catch (Exception e) {
				  Log.v("notfoundclock", e.toString());
				 };
			try {
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views4);
			} catch (Exception e) {
				  Log.v("notfoundcalendar", e.toString());
				 };
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views5);

			// Runs after all partial pushes for this id.
			HelloWidget2.updateAppWidget(context, appWidgetManager, appWidgetId);
		  }
	}

	/* As this is an IntentService, this method gets called to do the work */
	@Override
	public void onHandleIntent(Intent intent) {
		// Resets the grid to the current month before drawing, because buildUpdate reads it.
		initMonthDisplayHelper(this);
		// The intent must carry the provider class name under CALLING_CLASS_NAME; it picks which
		// widgets are redrawn and where taps are sent.
		updateCalendar(this, intent.getExtras().getString(HelloWidget2.CALLING_CLASS_NAME));		
	}
	
}
