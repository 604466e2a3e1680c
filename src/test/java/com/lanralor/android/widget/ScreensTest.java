/*
 * Tests the settings screen, the colour screen, the widget's tap targets and the redraw on
 * rotation, using Robolectric activities and the Phone helpers. prefs is the app's default
 * preference store, which the activities and the widget read, so each test writes it before it
 * builds or places anything. Phone.reset runs before and after each test because the widget keeps
 * state in static fields. Activities started by a tap are read in order from Robolectric's
 * started-activity queue.
 */
package com.lanralor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The widget's taps, the settings and colour screens, and the redraw on rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The reset runs before as well as after, in case an earlier test class left a timer or
		// listener behind.
		Phone.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
	}

	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * setup() takes the activity through create, start and resume; idle then runs queued
	 * main-thread work and any services this started.
	 */
	private static MCWSettings settings(Intent intent) {
		MCWSettings activity = Robolectric.buildActivity(MCWSettings.class, intent).setup().get();
		Phone.idle();
		return activity;
	}

	/** Taps the preference's row in the settings list, as a user does. */
	private static void tap(MCWSettings activity, String key) {
		// The adapter's items are the Preference objects, so the row is found by identity and
		// clicked by position, which goes through the activity's own click handling. A key with no
		// row clicks nothing, and the next started() returns null.
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
			}
		}
	}

	/**
	 * Each call removes and returns the oldest started activity, or null once the queue is empty.
	 */
	private static Intent started() {
		return shadowOf(Phone.app()).getNextStartedActivity();
	}

	@Test
	public void settingsShowChosenEntriesAndEnableTheServicesOptions() {
		// The values are stored before the activity is built, so the summaries checked below come
		// from stored values at creation.
		prefs.edit().putString("WeatherRegion", "3").putString("call_or_nameday", "2").commit();
		MCWSettings activity = settings(new Intent());
		ListPreference service = (ListPreference) activity.findPreference("service");
		Preference region = activity.findPreference("WeatherRegion");

		assertEquals("Szeged", region.getSummary().toString());
		assertEquals("koponyeg.hu", service.getSummary().toString());
		assertEquals("KIVA TEAM felirat", activity.findPreference("call_or_nameday").getSummary().toString());
		assertTrue(region.isEnabled());
		// With the service summary showing koponyeg.hu, the Yahoo-only options begin disabled.
		assertFalse(activity.findPreference("yahooregion").isEnabled());
		assertFalse(activity.findPreference("celsius").isEnabled());

		// setValue alone, with no dialog, updates the summary and switches which options are
		// enabled.
		service.setValue("2");
		assertEquals("Yahoo", service.getSummary().toString());
		assertFalse(region.isEnabled());
		assertTrue(activity.findPreference("yahooregion").isEnabled());
		assertTrue(activity.findPreference("celsius").isEnabled());
		tap(activity, "yahooregion");
		assertEquals(AndroidSearchWOEIDActivity.class.getName(), started().getComponent().getClassName());

		service.setValue("1");
		assertTrue(region.isEnabled());
		assertFalse(activity.findPreference("celsius").isEnabled());
	}

	@Test
	public void backOnTheConfigureScreenReturnsTheWidgetIdAndRefreshes() {
		// Widget id 7 is only carried through the intent; no widget is placed, and the result must
		// echo it back.
		MCWSettings activity = settings(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

		// The key is sent down and then up, as a real press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The refresh is the most recent broadcast, so it is read from the end of the list.
		List<Intent> broadcasts = shadowOf(Phone.app()).getBroadcastIntents();
		assertEquals(HelloWidget2.UPD_AFTER_SETTINGS, broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void linksStartMailAndWebPages() {
		MCWSettings activity = settings(new Intent());

		// Each tap is followed by started() straight away, so each intent read is the one that tap
		// started.
		tap(activity, "email_developer");
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@widgetteam.example", mail.getDataString());
		assertEquals("Időjárás és naptár widget visszejelzés", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		tap(activity, "donate");
		Intent donate = started();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertTrue(donate.getDataString().startsWith("https://www.paypal.com/"));
		tap(activity, "website");
		assertTrue(started().getDataString().startsWith("https://play.google.com/store/apps/developer"));
		tap(activity, "color");
		assertEquals(ColorPreferences.class.getName(), started().getComponent().getClassName());
	}

	/**
	 * A breadth-first walk from the decor view that collects every Button at any depth and skips
	 * other leaf views.
	 */
	private static List<Button> swatches(Dialog dialog) {
		List<Button> found = new ArrayList<>();
		List<View> views = new ArrayList<>();
		views.add(dialog.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.remove(0);
			if (view instanceof Button) {
				found.add((Button) view);
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					views.add(((ViewGroup) view).getChildAt(i));
				}
			}
		}
		return found;
	}

	/**
	 * This reads the colour of the PorterDuffColorFilter on the button's background; a background
	 * with no such filter throws instead of returning a colour.
	 */
	private static int tint(Activity activity, int buttonId) {
		return ((PorterDuffColorFilter) activity.findViewById(buttonId).getBackground().getColorFilter()).getColor();
	}

	@Test
	public void pickedColourIsStoredAndDrawnAndCancelRestoresDefaults() throws Exception {
		// Only clock_color is stored, so button2 shows blue while button1 shows -26368, the value
		// later checked as today_color's default.
		prefs.edit().putInt("clock_color", Color.BLUE).commit();
		ColorPreferences colors = Robolectric.buildActivity(ColorPreferences.class).setup().get();
		assertEquals(-26368, tint(colors, R.id.button1));
		assertEquals(Color.BLUE, tint(colors, R.id.button2));

		colors.findViewById(R.id.button2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button red = null;
		// Every swatch is checked: only the blue one, the stored clock colour, carries the check
		// mark.
		for (Button swatch : swatches(dialog)) {
			int color = ((ColorDrawable) swatch.getBackground()).getColor();
			assertEquals(color == Color.BLUE ? "\u2713" : "", swatch.getText().toString());
			if (color == Color.RED) {
				red = swatch;
			}
		}
		// red stays null if no swatch has Color.RED; the palette contains it, so this click is
		// reached.
		red.performClick();
		assertEquals(Color.RED, prefs.getInt("clock_color", 0));
		assertFalse(dialog.isShowing());
		// Picking a colour closes the dialog and finishes the screen, which starts a new
		// ColorPreferences.
		assertTrue(colors.isFinishing());
		assertEquals(ColorPreferences.class.getName(), started().getComponent().getClassName());
		// The widget is placed after the pick, so its first drawing must already use the stored
		// red clock colour.
		int id = Phone.placeWidget();
		assertEquals(Color.RED, Phone.color(id, R.id.widget_textview));

		colors = Robolectric.buildActivity(ColorPreferences.class).setup().get();
		// Back alone does not leave the screen; cancel below does, and it writes the defaults.
		colors.onBackPressed();
		assertFalse(colors.isFinishing());
		colors.findViewById(R.id.cancel).performClick();
		assertEquals(-26368, prefs.getInt("today_color", 0));
		for (String key : new String[] { "clock_color", "nevnap_color", "weather_color", "year_month_color" }) {
			assertEquals(key, Color.WHITE, prefs.getInt(key, 0));
		}
		colors = Robolectric.buildActivity(ColorPreferences.class).setup().get();
		// A fresh screen is needed because the one before was finished by cancel.
		colors.findViewById(R.id.ok).performClick();
		assertTrue(colors.isFinishing());
	}

	@Test
	public void widgetTapsOpenSettingsWeatherSiteAlarmAndCalendar() throws Exception {
		prefs.edit().putString("service", "2").commit();
		int id = Phone.placeWidget();
		// with no alarm or calendar app, the clock and the dates have no tap
		assertFalse(Phone.view(id, R.id.widget_textview).hasOnClickListeners());
		// The dates area also stays without a tap while no calendar activity is installed.
		assertFalse(Phone.view(id, R.id.datesll).hasOnClickListeners());

		// The activities are added after placing, and DATE_CHANGED makes the provider redraw so
		// that the taps now find their targets.
		shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"));
		shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"));
		Phone.send(new Intent(Intent.ACTION_DATE_CHANGED));

		Phone.view(id, R.id.TextView01).performClick();
		assertEquals(MCWSettings.class.getName(), started().getComponent().getClassName());
		// With service "2" the source label reads weather.yahoo.com, and both it and the picture
		// open that page.
		assertEquals("weather.yahoo.com", Phone.text(id, R.id.TextView02));
		Phone.view(id, R.id.TextView02).performClick();
		assertEquals("http://weather.yahoo.com/", started().getDataString());
		Phone.view(id, R.id.imageView1).performClick();
		assertEquals("http://weather.yahoo.com/", started().getDataString());
		Phone.view(id, R.id.widget_textview).performClick();
		assertEquals("com.android.deskclock.AlarmClock", started().getComponent().getClassName());
		Phone.view(id, R.id.datesll).performClick();
		assertEquals("com.android.calendar.LaunchActivity", started().getComponent().getClassName());
	}

	@Test
	public void turningTheDeviceRedrawsTheWidgetButLyingFlatDoesNot() throws Exception {
		SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		int id = Phone.placeWidget();
		// The accelerometer is added after placing, so only the two broadcasts below can register
		// listeners.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		// each broadcast to the provider starts a listener where the device reports orientation,
		// in place of the one before
		Phone.send(new Intent(Intent.ACTION_DATE_CHANGED));
		Phone.send(new Intent(Intent.ACTION_DATE_CHANGED));
		// Two broadcasts and one listener show that the second listener replaced the first.
		assertEquals(1, shadowSensors.getListeners().size());
		// The name-day colour is changed without a redraw, so its colour shows whether a sensor
		// event redrew the widget.
		prefs.edit().putInt("nevnap_color", Color.GREEN).commit();

		// Gravity on the z axis is the device lying flat; the text keeps the old white.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		Phone.idle();
		assertEquals(Color.WHITE, Phone.color(id, R.id.widget_textview1));

		// Gravity on the x axis is the device turned on its side, which redraws with the new green
		// and removes the listener.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0, 0 }).build());
		Phone.idle();
		assertEquals(Color.GREEN, Phone.color(id, R.id.widget_textview1));
		assertTrue(shadowSensors.getListeners().isEmpty());
	}
}
