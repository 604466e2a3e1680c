/*
 * Robolectric tests that place the home-screen widget through the Phone helper and check what it
 * draws. The month grid, the navigation clicks, the minute clock, the name-day line, the midnight
 * alarm and the name-day database are each covered. Each test computes its expected values from
 * the current Calendar, so results depend on the day the suite runs. Scheduled alarms are found
 * through ShadowAlarmManager and fired by sending their PendingIntent. Phone.reset runs both
 * before and after every test.
 */
package com.lanralor.android.widget;

import static com.lanralor.android.widget.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The month calendar, month navigation, the clock, the name day and the new day. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Hungarian locale, so month names come out as the widget shows them, e.g. "2024. február".
	 */
	private static final Locale HU = new Locale("hu");

	@Before
	public void setUp() {
		Phone.reset();
	}

	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * Expected title for the month monthsFromNow away; Calendar.add carries into the year, so in
	 * December, 1 gives January of the next year.
	 */
	private static String title(int monthsFromNow) {
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, monthsFromNow);
		return new SimpleDateFormat("yyyy. MMMM", HU).format(month.getTime());
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Finds the first scheduled alarm whose PendingIntent carries this action, or null when there
	 * is none; the tests rely on that null to check an alarm was cancelled.
	 */
	private static ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Sends the alarm's PendingIntent, then idles so the resulting broadcast is handled before the
	 * caller asserts.
	 */
	private static void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		Phone.idle();
	}

	@Test
	public void placingTheWidgetDrawsTheCurrentMonthFromMonday() throws Exception {
		int id = Phone.placeWidget();

		assertEquals(title(0), text(id, R.id.monthyear));
		assertEquals("H", text(id, R.id.day1));
		assertEquals("V", text(id, R.id.day7));
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Turns DAY_OF_WEEK (Sunday 1 to Saturday 7) into a Monday-first column: Monday 2 gives
		// (2+5)%7 = 0, Sunday 1 gives 6.
		int column = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		assertEquals("1", text(id, Phone.id("date0" + column)));
		assertEquals(Color.WHITE, Phone.color(id, Phone.id("date0" + column)));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Cells run row by row from the first-row column of day 1; e.g. a month starting on
		// Wednesday (column 2) with today the 15th gives cell 16, i.e. row 2, column 2, "date22".
		int cell = column + today - 1;
		int todayId = Phone.id("date" + cell / 7 + cell % 7);
		assertEquals(Integer.toString(today), text(id, todayId));
		assertEquals(-26368, Phone.color(id, todayId));
	}

	@Test
	public void arrowsAndTitleMoveTheMonth() throws Exception {
		int id = Phone.placeWidget();

		Phone.view(id, R.id.nextmonth).performClick();
		Phone.idle();
		assertEquals(title(1), text(id, R.id.monthyear));

		// One click on the previous arrow only returns to the current month, so a second click is
		// needed to reach last month.
		Phone.view(id, R.id.prevmonth).performClick();
		Phone.idle();
		Phone.view(id, R.id.prevmonth).performClick();
		Phone.idle();
		assertEquals(title(-1), text(id, R.id.monthyear));

		// Clicking the title goes back to the current month from any shown month.
		Phone.view(id, R.id.monthyear).performClick();
		Phone.idle();
		assertEquals(title(0), text(id, R.id.monthyear));
	}

	@Test
	public void minuteTickDrawsTheClockAndDisablingStopsIt() throws Exception {
		int id = Phone.placeWidget();
		ScheduledAlarm tick = alarm(HelloWidget2.CLOCK_WIDGET_UPDATE);
		assertNotNull(tick);
		// The clock alarm repeats every minute, and its trigger time has a zero seconds part, so
		// it starts on a whole minute.
		assertEquals(60 * 1000, tick.getIntervalMs());
		assertEquals(0, tick.getTriggerAtMs() / 1000 % 60);

		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putInt("clock_color", Color.GREEN).commit();
		// The time is read before and after firing, and either is accepted, because the minute can
		// change in between.
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		fire(tick);
		String clock = text(id, R.id.widget_textview);
		assertTrue(clock, clock.equals(before) || clock.equals(new SimpleDateFormat("HH:mm").format(new Date())));
		assertEquals(Color.GREEN, Phone.color(id, R.id.widget_textview));

		// After the disabled broadcast, the clock alarm, the new-day alarm and timer_weather must
		// all be gone.
		Phone.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(Phone.app(), HelloWidget2.class)));
		assertNull(alarm(HelloWidget2.CLOCK_WIDGET_UPDATE));
		assertNull(alarm(AlarmManagerHelper.WIDGET_NEWDAY_ALARM));
		assertNull(HelloWidget2.timer_weather);
	}

	@Test
	public void showsTodaysNamesOrTheTeamName() throws Exception {
		int id = Phone.placeWidget();
		Calendar now = Calendar.getInstance();
		// Key for today's line in the asset: month (Calendar.MONTH is 0-based, hence +1), a tab,
		// the day, a tab; e.g. 3 March gives "3\t3\t".
		String day = (now.get(Calendar.MONTH) + 1) + "\t" + now.get(Calendar.DAY_OF_MONTH) + "\t";
		BufferedReader asset = new BufferedReader(new InputStreamReader(Phone.app().getAssets().open("nevnap.txt"), "UTF-8"));
		String line;
		// Skips lines until today's key; if no line matches, readLine returns null and the test
		// fails on a NullPointerException.
		while (!(line = asset.readLine()).startsWith(day)) {
		}
		assertEquals(line.substring(day.length()) + " ", text(id, R.id.widget_textview1));

		// With call_or_nameday set to "2", an update sent for this widget id must replace the
		// names with the team name.
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("call_or_nameday", "2").commit();
		Phone.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(Phone.app(), HelloWidget2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		assertEquals("KIVA TEAM", text(id, R.id.widget_textview1));
	}

	@Test
	public void newDayAlarmAtMidnightReturnsToTheCurrentMonth() throws Exception {
		int id = Phone.placeWidget();
		ScheduledAlarm newDay = alarm(AlarmManagerHelper.WIDGET_NEWDAY_ALARM);
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(newDay.getTriggerAtMs());
		// The time-of-day fields summed in milliseconds must be 0, so the new-day alarm is at
		// local midnight, strictly after now and at most one day ahead.
		assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) * 3600000 + midnight.get(Calendar.MINUTE) * 60000
				+ midnight.get(Calendar.SECOND) * 1000 + midnight.get(Calendar.MILLISECOND));
		assertTrue(newDay.getTriggerAtMs() > System.currentTimeMillis());
		assertTrue(newDay.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

		// Moving to the next month and planting a stale name first lets the test see that the
		// alarm resets both.
		Phone.view(id, R.id.nextmonth).performClick();
		Phone.idle();
		HelloWidget2.nevnap = "tegnapi ";
		fire(newDay);
		assertEquals(title(0), text(id, R.id.monthyear));
		assertTrue(text(id, R.id.widget_textview1).length() > 1);
		assertNotEquals("tegnapi ", HelloWidget2.nevnap);
		assertNotNull(HelloWidget2.timer_weather);
	}

	@Test
	public void databaseHoldsEveryDayOnceWithLeapDay() throws Exception {
		DataBaseHelper db = new DataBaseHelper(Phone.app());
		// Called twice: the second call must not fail or add rows, since the count below must
		// still be 366.
		db.createDataBase();
		db.createDataBase();
		db.openDataBase();
		// honap=02 is a numeric literal equal to 2, so this selects 29 February.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM nevnap WHERE honap=02 and nap=29", null);
		c.moveToFirst();
		assertEquals("Elemér", c.getString(0));
		assertEquals("", c.getString(1));
		c.close();
		c = db.getReadableDatabase().rawQuery("SELECT * FROM nevnap WHERE honap=01 and nap=03", null);
		c.moveToFirst();
		assertEquals("Genovéva", c.getString(0));
		assertEquals("Benjámin", c.getString(1));
		c.close();
		c = db.getReadableDatabase().rawQuery("SELECT count(*) FROM nevnap", null);
		c.moveToFirst();
		// 366 rows: one for each date of a leap year, 29 February included.
		assertEquals(366, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void otherMonthShowsNeighbourDaysGreyAndNoToday() {
		Context context = Phone.app();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main2);
		// In February 2024 the 1st is a Thursday (column 3), so 29 to 31 January fill the first
		// three cells in gray; the 29th falls in cell 3 + 28 = 31, i.e. date43, and date44 holds 1
		// March in gray.
		new CalendarFillingHelper(new MonthDisplayHelper(2024, Calendar.FEBRUARY, Calendar.MONDAY)).fillCalendar(context, views);
		// Inflating the RemoteViews with no parent gives real views whose text and colour can be
		// read.
		View widget = views.apply(context, null);

		String[] firstRow = { "29", "30", "31", "1", "2", "3", "4" };
		for (int column = 0; column < 7; column++) {
			TextView date = widget.findViewById(Phone.id("date0" + column));
			assertEquals(firstRow[column], date.getText().toString());
			assertEquals(column < 3 ? Color.GRAY : Color.WHITE, date.getCurrentTextColor());
		}
		TextView leapDay = widget.findViewById(R.id.date43);
		assertEquals("29", leapDay.getText().toString());
		assertEquals(Color.WHITE, leapDay.getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) widget.findViewById(R.id.date44)).getCurrentTextColor());
		assertEquals("2024. február", ((TextView) widget.findViewById(R.id.monthyear)).getText().toString());
	}
}
