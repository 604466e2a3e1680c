/*
 * Lets the user pick colors for five widget elements, each stored as an int in the default shared
 * preferences. On creation it reads the five stored colors and tints one button per element with
 * its color. Each button opens a ColorPickerDialog seeded with that element's stored color. The
 * number field remembers which button opened the dialog, so colorChanged knows which key to write;
 * it then finishes and restarts this activity so onCreate re-reads the preferences and re-tints
 * the buttons. Cancel resets all five keys to their defaults and restarts the same way, OK simply
 * closes, and the back key is ignored.
 */
package com.lanralor.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class ColorPreferences extends Activity implements ColorPickerDialog.OnColorChangedListener   {

	Button today_color_button;
	Button ok_button, cancel_button;
	Button nevnap_color_button;
	Button clock_color_button;
	Button weather_color_button;
	Button year_month_color_button;
	/**
	 * Loaded from preferences in onCreate and used only to tint the buttons. These fields are
	 * static, so all instances share them.
	 */
	static int today_color;
	static int clock_color;
	static int nevnap_color;
	static int weather_color;
	static int year_month_color;
	/**
	 * Which element the open picker edits: 1 today, 2 clock, 3 nevnap, 4 weather, 5 year-month. It
	 * stays 0 until a button is pressed, and 0 matches no case in colorChanged.
	 */
	int number;
	private static int color;
	private static final String TODAY_COLOR_KEY = "today_color";
	private static final String CLOCK_COLOR_KEY = "clock_color";
	private static final String NEVNAP_COLOR_KEY = "nevnap_color";
	private static final String WEATHER_COLOR_KEY = "weather_color";
	private static final String YEAR_MONTH_COLOR_KEY = "year_month_color";

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.color_main);
			
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	            	
				// The today default -26368 also appears in the button handler and in the Cancel
				// reset. All three must match, or a fresh install and a reset show different
				// colors.
				today_color = prefs.getInt(TODAY_COLOR_KEY, -26368);
				clock_color = prefs.getInt(CLOCK_COLOR_KEY, Color.WHITE);
				nevnap_color = prefs.getInt(NEVNAP_COLOR_KEY, Color.WHITE);
				weather_color = prefs.getInt(WEATHER_COLOR_KEY, Color.WHITE);
				year_month_color = prefs.getInt(YEAR_MONTH_COLOR_KEY, Color.WHITE);
				today_color_button = (Button) findViewById(R.id.button1);
				Drawable d_today_color_button = findViewById(R.id.button1).getBackground();
				// MULTIPLY blends the stored color into the button's existing background drawable
				// instead of replacing it.
				d_today_color_button.setColorFilter(today_color, PorterDuff.Mode.MULTIPLY);
				today_color_button.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
									// Reads the stored value again rather than the static field,
									// so the dialog opens with the latest saved color.
									int color = PreferenceManager.getDefaultSharedPreferences(ColorPreferences.this).
										getInt(TODAY_COLOR_KEY, -26368);
									new ColorPickerDialog(ColorPreferences.this, ColorPreferences.this, color).show();
									// Set after show() returns. The picker's callback only comes
									// on a later user action, so colorChanged sees this value.
									number = 1;
								}
								
							});
				
				clock_color_button = (Button) findViewById(R.id.button2);
				Drawable d_clock_color_button = findViewById(R.id.button2).getBackground();
				d_clock_color_button.setColorFilter(clock_color, PorterDuff.Mode.MULTIPLY);
				clock_color_button.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
									int color = PreferenceManager.getDefaultSharedPreferences(ColorPreferences.this).
										getInt(CLOCK_COLOR_KEY, Color.WHITE);
									new ColorPickerDialog(ColorPreferences.this, ColorPreferences.this, color).show();
									number = 2;
								}
								
							});

				nevnap_color_button = (Button) findViewById(R.id.button3);
				Drawable d_nevnap_color_button = findViewById(R.id.button3).getBackground();
				d_nevnap_color_button.setColorFilter(nevnap_color, PorterDuff.Mode.MULTIPLY);
				nevnap_color_button.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
									int color = PreferenceManager.getDefaultSharedPreferences(ColorPreferences.this).
										getInt(NEVNAP_COLOR_KEY, Color.WHITE);
									new ColorPickerDialog(ColorPreferences.this, ColorPreferences.this, color).show();
									number = 3;
								}
								
							});
				
				weather_color_button = (Button) findViewById(R.id.button4);
				Drawable d_weather_color_button = findViewById(R.id.button4).getBackground();
				d_weather_color_button.setColorFilter(weather_color, PorterDuff.Mode.MULTIPLY);
				weather_color_button.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
									int color = PreferenceManager.getDefaultSharedPreferences(ColorPreferences.this).
										getInt(WEATHER_COLOR_KEY, Color.WHITE);
									new ColorPickerDialog(ColorPreferences.this, ColorPreferences.this, color).show();
									number = 4;
								}
								
							});
				
				year_month_color_button = (Button) findViewById(R.id.button5);
				Drawable d_year_month_color_button = findViewById(R.id.button5).getBackground();
				d_year_month_color_button.setColorFilter(year_month_color, PorterDuff.Mode.MULTIPLY);
				year_month_color_button.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
									int color = PreferenceManager.getDefaultSharedPreferences(ColorPreferences.this).
										getInt(YEAR_MONTH_COLOR_KEY, Color.WHITE);
									new ColorPickerDialog(ColorPreferences.this, ColorPreferences.this, color).show();
									number = 5;
								}
								
							});
				
				// OK only closes, because every pick was already committed in colorChanged.
				ok_button = (Button) findViewById(R.id.ok);
				ok_button.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								finish();
							}
						});
				
				cancel_button = (Button) findViewById(R.id.cancel);
				cancel_button.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// Each key is committed in its own edit, restoring the same
								// defaults that onCreate reads with.
								prefs.edit().putInt(TODAY_COLOR_KEY, -26368).commit();
								prefs.edit().putInt(CLOCK_COLOR_KEY, Color.WHITE).commit();
								prefs.edit().putInt(NEVNAP_COLOR_KEY, Color.WHITE).commit();
								prefs.edit().putInt(WEATHER_COLOR_KEY, Color.WHITE).commit();
								prefs.edit().putInt(YEAR_MONTH_COLOR_KEY, Color.WHITE).commit();
								// Finishing and then starting this class again reloads the screen,
								// so the buttons show the restored defaults.
								finish();
								Intent i = new Intent(ColorPreferences.this, ColorPreferences.class);
								startActivity(i);
							}
						});
			}

		/**
		 * Called by ColorPickerDialog with the chosen color, and number selects the key. With 0 or
		 * any value outside 1 to 5, nothing is written but the screen still reloads.
		 */
		public void colorChanged(int cl_color) {
			switch (number) {			
				case 1:
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(TODAY_COLOR_KEY, cl_color).commit();
					break;
				case 2:
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(CLOCK_COLOR_KEY, cl_color).commit();
					break;
				case 3:
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(NEVNAP_COLOR_KEY, cl_color).commit();
					break;
				case 4:
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(WEATHER_COLOR_KEY, cl_color).commit();
					break;
				case 5:
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(YEAR_MONTH_COLOR_KEY, cl_color).commit();
					break;
			}
			// Same reload as Cancel: the new instance's onCreate reads the freshly committed color
			// and re-tints its button.
			finish();
			Intent i = new Intent(ColorPreferences.this, ColorPreferences.class);
			startActivity(i);
		}
		
		/**
		 * The empty body swallows the back key, leaving OK and Cancel as the only ways out.
		 */
		@Override
		public void onBackPressed() {
		}
		
}
