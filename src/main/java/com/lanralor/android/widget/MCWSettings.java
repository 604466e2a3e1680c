/*
 * Settings screen built from the mcw_settings preference XML. It fills list summaries with their
 * current entries and opens mail, web, color-picker and place-search screens from click handlers.
 * It also switches which weather options are usable according to the selected service. While
 * resumed, it listens to shared-preference changes to keep summaries and enabled states current.
 * On back, when launched to configure a widget, it returns RESULT_OK with the widget id; in every
 * case it then broadcasts the MCWUpdateService.UPD_AFTER_SETTINGS intent and closes.
 */
package com.lanralor.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

public class MCWSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys of preferences declared in the XML resource. findPreference returns null for a key
	 * missing there, and the setup calls that follow would then fail.
	 */
	private static String SERVICE_PREFERENCE = "service";
	private static String REGION_PREFERENCE = "WeatherRegion";
	private static String YAHOO_REGION_PREFERENCE = "yahooregion";
	private static String CELSIUS_PREFERENCE = "celsius";
	private static String INFOR_SOURCE = "call_or_nameday";
	private static String EMAIL_PREFERENCE = "email_developer";
	private static String DONATE_PREFERENCE = "donate";
	private static String WEBSITE_PREFERENCE = "website";
	private static String MAILTO_DEVELOPER = "mailto:feedback@widgetteam.example";
	private static String DONATIONS_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
	private static String SUBJECT_MAILDEV = "Időjárás és naptár widget visszejelzés";
	private static String WEBSITE_URL = "https://play.google.com/store/apps/developer?id=YOUR_DEVELOPER_ID";
	private static String COLOR_PREFERENCE = "color";
	/**
	 * Action the launcher uses to open a widget's configuration activity; onBackPressed compares
	 * it with the launch intent.
	 */
	private static String CONFIGURE_ACTION = "android.appwidget.action.APPWIDGET_CONFIGURE";

	private ListPreference mRegionListPreference;
	private ListPreference mServiceListPreference;
	private ListPreference mInfoSource;
	private Preference mEmailDevPreference;
	private Preference mDonationsPreference;
	private Preference mWebsitePreference;
	private Preference mColorPreference;
	private Preference mYahooregion;
	private Preference mCelsius;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.mcw_settings);

		mRegionListPreference = (ListPreference) getPreferenceScreen()
				.findPreference(REGION_PREFERENCE);
		mEmailDevPreference = getPreferenceScreen().findPreference(
				EMAIL_PREFERENCE);
		mDonationsPreference = getPreferenceScreen().findPreference(
				DONATE_PREFERENCE);
		mWebsitePreference = getPreferenceScreen().findPreference(
				WEBSITE_PREFERENCE);
		mColorPreference = getPreferenceScreen().findPreference(
				COLOR_PREFERENCE);
		mYahooregion = getPreferenceScreen().findPreference(YAHOO_REGION_PREFERENCE);
		mCelsius = getPreferenceScreen().findPreference(CELSIUS_PREFERENCE);

		mServiceListPreference = (ListPreference) getPreferenceScreen()
				.findPreference(SERVICE_PREFERENCE);
		mInfoSource = (ListPreference) getPreferenceScreen().findPreference(
				INFOR_SOURCE);

		mEmailDevPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_SENDTO with a mailto URI targets mail apps, with the subject prefilled.
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(MAILTO_DEVELOPER));
				intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT_MAILDEV);
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}

		});

		mDonationsPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(DONATIONS_URL)));
						return true;
					}

				});
		mWebsitePreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(WEBSITE_URL)));
						return true;
					}

				});

		mColorPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent dialogIntent = new Intent(getBaseContext(),
								ColorPreferences.class);
						// The activity is started from the application context, which is not an
						// activity, so FLAG_ACTIVITY_NEW_TASK is required.
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(dialogIntent);

						return true;
					}

				});

		mYahooregion
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Opens the place search, which stores the picked WOEID itself and then
						// finishes.
						Intent dialogIntent = new Intent(getBaseContext(),
								AndroidSearchWOEIDActivity.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(dialogIntent);

						return true;
					}

				});

		// Service value "2" enables the place search and the celsius option and disables the
		// region list; any other value does the reverse. onSharedPreferenceChanged reapplies the
		// same rule, so both copies must change together.
		if (mServiceListPreference.getValue().equals("2")) {
			mRegionListPreference.setEnabled(false);
			mYahooregion.setEnabled(true);
			mCelsius.setEnabled(true);
		} else {
			mRegionListPreference.setEnabled(true);
			mYahooregion.setEnabled(false);
			mCelsius.setEnabled(false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// getEntry gives the visible label of the stored value, which is shown as the summary.
		mRegionListPreference.setSummary(mRegionListPreference.getEntry());
		mServiceListPreference.setSummary(mServiceListPreference.getEntry());
		mInfoSource.setSummary(mInfoSource.getEntry());
		// Registered here and unregistered in onPause, so changes are only handled while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the preference whose key changed gets its summary refreshed.
		if (key.equals(REGION_PREFERENCE)) {
			mRegionListPreference.setSummary(mRegionListPreference.getEntry());
		}
		if (key.equals(SERVICE_PREFERENCE)) {
			mServiceListPreference.setSummary(mServiceListPreference.getEntry());
		}
		if (key.equals(INFOR_SOURCE)) {
			mInfoSource.setSummary(mInfoSource.getEntry());
		}
		// Reapplied on every change, not just service changes, which keeps the enabled states
		// consistent whichever key fired.
		if (mServiceListPreference.getValue().equals("2")) {
			mRegionListPreference.setEnabled(false);
			mYahooregion.setEnabled(true);
			mCelsius.setEnabled(true);
		} else {
			mRegionListPreference.setEnabled(true);
			mYahooregion.setEnabled(false);
			mCelsius.setEnabled(false);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The framework only dispatches onBackPressed from Eclair on, so on older versions the key
		// press calls it here. The event still goes to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		Log.v("settingsben: ", "onBackPressed");
		if (CONFIGURE_ACTION.equals(getIntent().getAction())) {
			final Intent intent = getIntent();
			final Bundle extras = intent.getExtras();
			// With no extras, no result is set and the activity's default result stays.
			if (extras != null) {
				// Falls back to INVALID_APPWIDGET_ID when the extra is absent.
				final int appWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				final Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				// The configuring host reads RESULT_OK with this id to accept the widget.
				setResult(RESULT_OK, resultValue);
				getApplicationContext().sendBroadcast(
						new Intent(MCWUpdateService.UPD_AFTER_SETTINGS));
			}
		}

		// Sent on every back press, whether or not this was a configure launch.
		getApplicationContext().sendBroadcast(
				new Intent(MCWUpdateService.UPD_AFTER_SETTINGS));

		finish();
	}

}
