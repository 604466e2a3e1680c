package com.lanralor.android.widget;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The name-day database: table nevnap with the day's first name, its second name (or ""), the
 * month (honap) and the day (nap). createDataBase fills it once from the text asset nevnap.txt,
 * one tab-separated line a day: month, day, "Name" or "Name, Name".
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "nevnap.db";
	private static final String DB_ASSET = "nevnap.txt";

	private final Context myContext;
	private SQLiteDatabase myDataBase;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.myContext = context;
	}

	/**
	 * Loads the asset into an empty table; a table that already holds the days is left alone.
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		if (DatabaseUtils.queryNumEntries(db, "nevnap") > 0) {
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(myContext.getAssets().open(DB_ASSET), "UTF-8"));
		db.beginTransaction();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("\t");
				String[] names = fields[2].split(", ", 2);
				db.execSQL("INSERT INTO nevnap VALUES (?, ?, ?, ?)", new Object[] {
						names[0], names.length > 1 ? names[1] : "",
						Integer.valueOf(fields[0]), Integer.valueOf(fields[1]) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			in.close();
		}
	}

	public void openDataBase() throws SQLException {
		myDataBase = getReadableDatabase();
	}

	@Override
	public synchronized void close() {
		if (myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE nevnap (nev1 TEXT, nev2 TEXT, honap INTEGER, nap INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
