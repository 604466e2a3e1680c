package com.lanralor.android.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part that Robolectric leaves out: partiallyUpdateAppWidget adds the views to what
 * the widget shows, as a phone's widget service merges them into the widget's last views (the
 * first update of a widget is taken whole). Phone has a full update rebuild the widget from its
 * layout, as the service keeps only the newest full one. Partial updates of several widgets at
 * once, the weather timer's, are counted, so that a test can wait for that run to be shown whole.
 */
@Implements(AppWidgetManager.class)
public class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {

	private static int providerUpdates;

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		View shown = getViewFor(appWidgetId);
		if (shown == null) {
			updateAppWidget(appWidgetId, views);
		} else {
			views.reapply(RuntimeEnvironment.getApplication(), shown);
		}
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		for (int appWidgetId : appWidgetIds) {
			partiallyUpdateAppWidget(appWidgetId, views);
		}
		synchronized (ShadowHostAppWidgetManager.class) {
			providerUpdates++;
			ShadowHostAppWidgetManager.class.notifyAll();
		}
	}

	static synchronized int providerUpdates() {
		return providerUpdates;
	}

	/** Waits up to ten seconds for more than the given number of updates of several widgets. */
	static synchronized void awaitProviderUpdate(int after) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (providerUpdates <= after && System.currentTimeMillis() < end) {
			ShadowHostAppWidgetManager.class.wait(100);
		}
	}
}
