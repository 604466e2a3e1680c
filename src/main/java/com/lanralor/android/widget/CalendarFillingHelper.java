/*
 * Draws one month of a MonthDisplayHelper into RemoteViews. It writes a Hungarian year and month
 * title, then seven weekday headings rotated to the helper's week start, then 6x7 date cells.
 * Cells outside the month are grey, cells inside are white, and today's cell takes the stored
 * today colour. Heading and cell view ids are looked up by name at run time.
 */
package com.lanralor.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.MonthDisplayHelper;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws the month of a MonthDisplayHelper into the widget: the title in monthyear, the week-day
 * names in day1..day7 from the helper's week start, and the 6x7 dates in dateRC (row R, column C).
 */
public class CalendarFillingHelper {

	private static final Locale HU = new Locale("hu");
	private static final int OTHER_MONTH_COLOR = Color.GRAY;
	private static final int THIS_MONTH_COLOR = Color.WHITE;

	private final MonthDisplayHelper mdh;

	public CalendarFillingHelper(MonthDisplayHelper mdh) {
		this.mdh = mdh;
	}

	public void fillCalendar(Context context, RemoteViews views) {
		Calendar month = Calendar.getInstance();
		// clear() drops the current time of day, so the title depends only on the helper's year
		// and month.
		month.clear();
		month.set(mdh.getYear(), mdh.getMonth(), 1);
		views.setTextViewText(R.id.monthyear, new SimpleDateFormat("yyyy. MMMM", HU).format(month.getTime()));

		String[] dayNames = new DateFormatSymbols(HU).getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			// Calendar weekdays run from 1 (Sunday) to 7, and getShortWeekdays fills indexes 1..7.
			// With week start 2 (Monday), i=0 gives (2-1+0)%7+1 = 2 and i=6 gives (1+6)%7+1 = 1,
			// Sunday.
			int weekDay = (mdh.getWeekStartDay() - 1 + i) % 7 + 1;
			views.setTextViewText(viewId(context, "day" + (i + 1)), dayNames[weekDay]);
		}

		Calendar now = Calendar.getInstance();
		boolean currentMonth = now.get(Calendar.YEAR) == mdh.getYear() && now.get(Calendar.MONTH) == mdh.getMonth();
		// -26368 is the default when today_color is unset; the same value appears in
		// ColorPickerDialog's palette.
		int todayColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color", -26368);
		for (int row = 0; row < 6; row++) {
			int[] digits = mdh.getDigitsForRow(row);
			for (int column = 0; column < 7; column++) {
				int id = viewId(context, "date" + row + column);
				int color = OTHER_MONTH_COLOR;
				if (mdh.isWithinCurrentMonth(row, column)) {
					// The highlight needs both the current month and a cell inside it, so a
					// leading or trailing day from a neighbouring month with today's digit stays
					// grey.
					color = currentMonth && digits[column] == now.get(Calendar.DAY_OF_MONTH) ? todayColor : THIS_MONTH_COLOR;
				}
				views.setTextViewText(id, Integer.toString(digits[column]));
				views.setTextColor(id, color);
			}
		}
	}

	/**
	 * getIdentifier returns 0 for a name the package lacks.
	 */
	private static int viewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
