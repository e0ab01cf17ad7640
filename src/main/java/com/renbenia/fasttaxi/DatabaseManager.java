/*
 * Copies the bundled database resource into the app's database folder the first time it is opened,
 * then opens that file. The constructor must run first because it sets the shared DB_PATH that
 * openDatabase reads.
 */
package com.renbenia.fasttaxi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the shipped place database (res/raw/taxi, table location) into the app's database folder,
 * DB_PATH, where the region pickers open it as taxi.db.
 */
public class DatabaseManager {
	public static String DB_PATH;
	private static final String DB_NAME = "taxi.db";

	private Context mContext;
	private SQLiteDatabase mDatabase;

	public DatabaseManager(Context context) {
		mContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent();
	}

	public SQLiteDatabase openDatabase() {
		File dbFile = new File(DB_PATH, DB_NAME);
		// The copy happens only when no file is there yet, so an existing database, with any rows
		// changed in it, is kept as it is.
		if (!dbFile.exists()) {
			try {
				dbFile.getParentFile().mkdirs();
				InputStream in = mContext.getResources().openRawResource(R.raw.taxi);
				OutputStream out = new FileOutputStream(dbFile);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mDatabase = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		return mDatabase;
	}

	public void closeDatabase() {
		if (mDatabase != null) {
			// Clearing the field lets closeDatabase be called again without closing twice.
			mDatabase.close();
			mDatabase = null;
		}
	}
}
