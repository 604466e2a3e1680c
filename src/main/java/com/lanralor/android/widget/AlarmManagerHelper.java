/*
 * Schedules a repeating broadcast of WIDGET_NEWDAY_ALARM to the provider class named in the
 * constructor, first at the coming local midnight and then every day, and can cancel it. Setting
 * and cancelling both build the same PendingIntent, so cancel matches the alarm that set
 * registered.
 */
package com.lanralor.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The new-day alarm: it delivers WIDGET_NEWDAY_ALARM to the given provider at every local
 * midnight.
 */
public class AlarmManagerHelper {

	public static String WIDGET_NEWDAY_ALARM = "com.lanralor.android.widget.WIDGET_NEWDAY_ALARM";

	private final String providerClassName;

	public AlarmManagerHelper(String providerClassName) {
		this.providerClassName = providerClassName;
	}

	/**
	 * The intent names the provider class explicitly and uses request code 0 each time, so each
	 * call yields a matching PendingIntent: a second set replaces the earlier alarm and cancel
	 * finds it.
	 */
	private PendingIntent createNewDayIntent(Context context) {
		Intent intent = new Intent(WIDGET_NEWDAY_ALARM);
		intent.setClassName(context, providerClassName);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void setNewDayAlarm(Context context) {
		Calendar midnight = Calendar.getInstance();
		// The day is added before the time fields are zeroed, so the first trigger is always ahead
		// of now: at 23:30 on the 14th this gives the 15th 23:30, then the 15th 00:00:00.000.
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC fires on wall-clock time without waking the device, and repeats every INTERVAL_DAY
		// from that first midnight.
		alarmManager.setRepeating(AlarmManager.RTC, midnight.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, createNewDayIntent(context));
	}

	public void cancelNewDayAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createNewDayIntent(context));
	}
}
