/*
 * Lays out a fixed palette as buttons in rows of four. The button whose colour equals the initial
 * colour gets a check mark. A tap passes that colour to the listener and closes the dialog.
 */
package com.lanralor.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows a grid of colours to pick from, the initial colour marked with a check, and hands the
 * picked colour to the listener.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * There are twelve entries, so the grid is three rows of four; -26368 is the same value the
	 * widget uses as its default today colour.
	 */
	private static final int[] COLORS = {
			Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK,
			Color.RED, -26368, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, 0xFF8B4513 };
	private static final int COLUMNS = 4;

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose);
		LinearLayout grid = new LinearLayout(getContext());
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A row starts at indexes 0, 4 and 8; index 0 creates the first row, so row is set
			// before it is used below.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			final int color = COLORS[i];
			Button swatch = new Button(getContext());
			swatch.setBackgroundColor(color);
			// This is an exact int comparison, so an initial colour that is not in the palette
			// marks no button.
			if (color == mInitialColor) {
				swatch.setText("\u2713");
				// dark check on light colours, light check on dark ones
				swatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
			}
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The colour is reported before dismiss, while the dialog is still showing.
					mListener.colorChanged(color);
					dismiss();
				}
			});
			// Width 0 with weight 1 shares each row equally among its buttons; the height is 120
			// pixels.
			row.addView(swatch, new LinearLayout.LayoutParams(0, 120, 1));
		}
		setContentView(grid);
	}
}
