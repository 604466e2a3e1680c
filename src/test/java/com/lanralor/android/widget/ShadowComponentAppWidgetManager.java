package com.lanralor.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part that Robolectric leaves out: updateAppWidget(ComponentName, RemoteViews)
 * applies the views to every placed widget of that provider, as a phone does. It counts these
 * updates, so that a test can wait for the weather timer's run to be shown whole.
 */
@Implements(AppWidgetManager.class)
public class ShadowComponentAppWidgetManager extends ShadowAppWidgetManager {

	private static int providerUpdates;

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
		synchronized (ShadowComponentAppWidgetManager.class) {
			providerUpdates++;
			ShadowComponentAppWidgetManager.class.notifyAll();
		}
	}

	static synchronized int providerUpdates() {
		return providerUpdates;
	}

	/** Waits up to ten seconds for more than the given number of updates by provider. */
	static synchronized void awaitProviderUpdate(int after) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (providerUpdates <= after && System.currentTimeMillis() < end) {
			ShadowComponentAppWidgetManager.class.wait(100);
		}
	}
}
