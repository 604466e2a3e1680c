package com.lanralor.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The launcher's and the system's part, for the start and the tests. */
final class Phone {

	private Phone() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/** Clears what the widget keeps between broadcasts, as a new process would have it. */
	static void reset() {
		if (HelloWidget2.timer_weather != null) {
			HelloWidget2.timer_weather.cancel();
			HelloWidget2.timer_weather = null;
		}
		HelloWidget2.nevnap = null;
		HelloWidget2.alh = null;
		HelloWidget2.myOrientationEventListener = null;
	}

	/** Places one HelloWidget2 widget from its manifest entry and provider xml, enables and updates it. */
	static int placeWidget() throws Exception {
		ComponentName provider = new ComponentName(app(), HelloWidget2.class);
		ActivityInfo receiver = app().getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
		XmlResourceParser xml = receiver.loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		info.configure = new ComponentName(app().getPackageName(), configure);
		int id = AppWidgetManager.getInstance(app()).getAppWidgetIds(provider).length + 1;
		// as on a phone, a full update replaces all that the widget showed
		widgets().setAlwaysRecreateViewsDuringUpdate(true);
		widgets().addBoundWidget(id, info);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return id;
	}

	/** Delivers a broadcast, then runs each service that it started. */
	static void send(Intent intent) {
		app().sendBroadcast(intent);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildIntentService(MCWUpdateService.class, started).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The id of a widget view by its name, such as "date00". */
	static int id(String name) {
		return app().getResources().getIdentifier(name, "id", app().getPackageName());
	}

	/** Sends the trigger, waits for the weather timer's run to be shown and returns the weather text. */
	static String weatherAfter(int widgetId, Intent trigger) throws InterruptedException {
		int before = ShadowHostAppWidgetManager.providerUpdates();
		send(trigger);
		ShadowHostAppWidgetManager.awaitProviderUpdate(before);
		return text(widgetId, R.id.TextView01);
	}

	/** What imageView1 shows: the name of a drawable, or the size of a downloaded picture. */
	static String picture(int widgetId) {
		Drawable drawable = ((ImageView) view(widgetId, R.id.imageView1)).getDrawable();
		if (drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() == -1) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			return "downloaded " + bitmap.getWidth() + "x" + bitmap.getHeight();
		}
		return drawable == null ? "none" : app().getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
	}

	static View view(int widgetId, int viewId) {
		return widgets().getViewFor(widgetId).findViewById(viewId);
	}

	static String text(int widgetId, int viewId) {
		return ((TextView) view(widgetId, viewId)).getText().toString();
	}

	static int color(int widgetId, int viewId) {
		return ((TextView) view(widgetId, viewId)).getCurrentTextColor();
	}
}
