/*
 * Tests the weather line for both services against local test servers: its text, colour and
 * picture, what keeps it, and which broadcasts refresh it. Each weather check sends a trigger and
 * waits for the weather timer's multi-widget update before it reads TextView01. The default locale
 * is restored after each test because two tests change it.
 */
package com.lanralor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather from koponyeg.hu and Yahoo, and what refreshes it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	/**
	 * The default locale is captured when the test instance is created, before any test changes
	 * it.
	 */
	private final Locale locale = Locale.getDefault();
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		WeatherServers.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
	}

	@After
	public void tearDown() {
		Phone.reset();
		Locale.setDefault(locale);
	}

	/**
	 * The "from" extra marks the broadcast as sent by this test.
	 */
	private static String weatherAfter(int id, String action) throws Exception {
		return Phone.weatherAfter(id, new Intent(action).putExtra("from", "test"));
	}

	@Test
	public void koponyegShowsStationConditionTemperatureTimeAndPicture() throws Exception {
		// The colour is stored before placing, so the first drawing already uses it.
		prefs.edit().putInt("weather_color", Color.CYAN).commit();
		int id = Phone.placeWidget();

		String weather = weatherAfter(id, Intent.ACTION_USER_PRESENT);
		// Expected lines are station, condition, then temperature and a 24-hour HH:mm time.
		assertTrue(weather, weather.matches("Budapest\nDerült\n3 °C \\d\\d:\\d\\d"));
		assertEquals(Color.CYAN, Phone.color(id, R.id.TextView01));
		assertEquals("downloaded 40x40", Phone.picture(id));

		// the minute tick and a month turn leave the weather shown
		Phone.send(new Intent(HelloWidget2.CLOCK_WIDGET_UPDATE));
		// Turning to the next month redraws the calendar only; the weather text and the downloaded
		// picture must stay.
		Phone.view(id, R.id.nextmonth).performClick();
		Phone.idle();
		assertEquals(weather, Phone.text(id, R.id.TextView01));
		assertEquals("downloaded 40x40", Phone.picture(id));
	}

	/**
	 * The parcel size of RemoteViews grows with each action it holds, which makes two runs
	 * comparable.
	 */
	private static int size(RemoteViews views) {
		Parcel parcel = Parcel.obtain();
		views.writeToParcel(parcel, 0);
		int size = parcel.dataSize();
		parcel.recycle();
		return size;
	}

	@Test
	public void everyRunOfTheWeatherTimerSendsAnUpdateOfTheSameSize() {
		// The timer task is built and run directly, with no placed widget or broadcast.
		HelloWidget2 provider = new HelloWidget2();
		provider.service = "1";
		HelloWidget2.MyTime1 task = provider.new MyTime1(Phone.app(), AppWidgetManager.getInstance(Phone.app()));
		task.run();
		int first = size(task.remoteViews);
		task.run();
		// An equal size shows that the second run did not add actions on top of the first run's.
		assertEquals(first, size(task.remoteViews));
	}

	@Test
	public void yahooShowsTheChosenPlaceInTheChosenUnitAndLanguage() throws Exception {
		prefs.edit().putString("service", "2").putInt("yahoo_region", 804365).commit();
		int id = Phone.placeWidget();
		// The locale is set after placing and before the refresh, and the time then ends in am or
		// pm.
		Locale.setDefault(new Locale("hu", "HU"));

		String weather = weatherAfter(id, HelloWidget2.UPD_AFTER_SETTINGS);
		assertTrue(weather, weather.matches("Kecskemét\nnapos\n5 °C \\d\\d:\\d\\d [ap]m"));
		assertEquals("y32", Phone.picture(id));

		// celsius "2" switches the reading to Fahrenheit; the UK locale gives English condition
		// text.
		prefs.edit().putString("celsius", "2").commit();
		Locale.setDefault(Locale.UK);
		weather = weatherAfter(id, HelloWidget2.UPD_AFTER_SETTINGS);
		assertTrue(weather, weather.startsWith("Kecskemét\nSunny\n41 °F "));

		// Without yahoo_region the weather falls back to Budapest with its own icon.
		prefs.edit().remove("yahoo_region").commit();
		weather = weatherAfter(id, HelloWidget2.UPD_AFTER_SETTINGS);
		assertTrue(weather, weather.startsWith("Budapest\nCloudy\n37 °F "));
		assertEquals("y26", Phone.picture(id));
	}

	@Test
	public void unlockNetworkAndSettingsEachRefreshWeatherAndNameDay() throws Exception {
		int id = Phone.placeWidget();
		// The name-day string is captured right after placing; each trigger must rebuild it over
		// the "régi " placeholder set below.
		String names = HelloWidget2.nevnap;
		// Each row holds the trigger action, the WeatherRegion value stored first, and the town
		// expected on the first weather line.
		String[][] triggers = { { Intent.ACTION_USER_PRESENT, "2", "Debrecen" },
				{ ConnectivityManager.CONNECTIVITY_ACTION, "3", "Szeged" },
				{ HelloWidget2.UPD_AFTER_SETTINGS, "4", "Miskolc" } };
		for (String[] trigger : triggers) {
			prefs.edit().putString("WeatherRegion", trigger[1]).commit();
			HelloWidget2.nevnap = "régi ";
			assertTrue(trigger[0], weatherAfter(id, trigger[0]).startsWith(trigger[2]));
			assertEquals(trigger[0], names, HelloWidget2.nevnap);
		}
	}

	@Test
	public void unknownRegionShowsNoConnectionAndTheKoponyegIcon() throws Exception {
		int id = Phone.placeWidget();
		// Region "99" is not known to the test server, so the widget shows the no-connection text
		// and its default icon.
		prefs.edit().putString("WeatherRegion", "99").commit();

		String weather = weatherAfter(id, Intent.ACTION_USER_PRESENT);
		assertTrue(weather, weather.startsWith("Nincs kapcsolat!\n"));
		assertEquals("iconkoponyeg", Phone.picture(id));
	}
}
