package com.lanralor.android.widget;

import static com.lanralor.android.widget.Phone.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: places the widget on a Robolectric home screen and prints it as a phone shows it.
 * Run with: mvn -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void show() throws Exception {
		WeatherServers.start();
		int id = Phone.placeWidget();
		// the launcher opens the configure screen for the new widget; the user presses back
		MCWSettings settings = Robolectric.buildActivity(MCWSettings.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Phone.idle();
		int result = shadowOf(settings).getResultCode();
		// the screen is unlocked: the weather timer starts and its first run fetches the weather
		Phone.weatherAfter(id, new Intent(Intent.ACTION_USER_PRESENT).putExtra("from", "HomeScreen"));
		StringBuilder out = new StringBuilder("\nBeállítások: " + (result == Activity.RESULT_OK ? "OK" : "mégse")
				+ ", widget " + shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) + "\n");
		out.append("   <   ").append(text(id, R.id.monthyear)).append("   >\n");
		for (int i = 1; i <= 7; i++) {
			out.append(String.format("%4s", text(id, Phone.id("day" + i))));
		}
		out.append('\n');
		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 7; column++) {
				int viewId = Phone.id("date" + row + column);
				boolean today = Phone.color(id, viewId) == -26368;
				out.append(String.format("%4s", (today ? "[" : "") + text(id, viewId) + (today ? "]" : "")));
			}
			out.append('\n');
		}
		out.append("Óra: ").append(text(id, R.id.widget_textview)).append('\n');
		out.append("Névnap: ").append(text(id, R.id.widget_textview1)).append('\n');
		out.append("Időjárás (").append(text(id, R.id.TextView02)).append(", kép: ").append(Phone.picture(id)).append("):\n")
				.append(text(id, R.id.TextView01)).append('\n');
		System.out.println(out);
		Phone.reset();
	}
}
