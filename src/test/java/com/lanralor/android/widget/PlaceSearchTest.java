/*
 * Drives the place-search activity against the local servers that WeatherServers starts. A search
 * fills woeidlist with one country|id|town row per place. A tap stores the place's id under
 * yahoo_region and finishes the activity, and a placed widget then shows that place's weather. An
 * empty or unknown name shows a toast and leaves the list without an adapter. Phone.reset runs
 * before and after each test to clear the widget's static state.
 */
package com.lanralor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Yahoo place search. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

	private AndroidSearchWOEIDActivity activity;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		WeatherServers.start();
		activity = Robolectric.buildActivity(AndroidSearchWOEIDActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * Each search reuses the same EditText and ListView, so a later search replaces the adapter
	 * that an earlier one set.
	 */
	private ListView search(String town) {
		((EditText) activity.findViewById(R.id.place)).setText(town);
		activity.findViewById(R.id.search).performClick();
		return (ListView) activity.findViewById(R.id.woeidlist);
	}

	/**
	 * Passing null as convertView makes the adapter build a fresh row, which is read as
	 * country|woeid|town.
	 */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.country)).getText() + "|" + ((TextView) row.findViewById(R.id.woeid)).getText()
				+ "|" + ((TextView) row.findViewById(R.id.town)).getText();
	}

	@Test
	public void searchListsThePlacesAndATapChoosesOne() throws Exception {
		ListView list = search("buk");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Hungary|802331|Vas  Koszegi  9737", row(list, 0));
		assertEquals("Poland|514235|Wielkopolskie  Poznanski  64-320", row(list, 1));

		// a place that lacks an element lists its own data
		list = search("tata");
		// For a place missing an element, its part is empty but the two-space separators stay,
		// hence the trailing spaces.
		assertEquals("Hungary|803014|Komarom-Esztergom    ", row(list, 0));
		assertEquals("Hungary|803015|Komarom-Esztergom  Tatai  2890", row(list, 1));

		list = search("buk");
		ListAdapter adapter = list.getAdapter();
		// A null view is enough here, because the activity takes the chosen place from the
		// position and id.
		list.performItemClick(null, 0, adapter.getItemId(0));
		assertEquals(802331, PreferenceManager.getDefaultSharedPreferences(activity).getInt("yahoo_region", 0));
		assertTrue(activity.isFinishing());

		// Service "2" makes the widget use the stored yahoo_region, so the weather text must start
		// with the chosen town.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("service", "2").commit();
		int id = Phone.placeWidget();
		assertTrue(Phone.weatherAfter(id, new Intent(HelloWidget2.UPD_AFTER_SETTINGS)).startsWith("Bük\n"));
	}

	@Test
	public void emptyFieldOrUnknownTownIsToldAndListsNothing() {
		// An empty name and a name the server does not know each show their own toast and set no
		// adapter.
		ListView list = search("");
		assertEquals(activity.getString(R.string.get_town), ShadowToast.getTextOfLatestToast());
		assertNull(list.getAdapter());

		list = search("Atlantisz");
		assertEquals(activity.getString(R.string.no_town), ShadowToast.getTextOfLatestToast());
		assertNull(list.getAdapter());
	}
}
