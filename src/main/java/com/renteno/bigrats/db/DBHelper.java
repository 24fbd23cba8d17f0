/*
 * Creates and migrates the SQLite database that stores download tasks in the single table mytask.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is below
 * DATABASE_VERSION.
 */
package com.renteno.bigrats.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Raising this triggers onUpgrade on existing databases, so any new column must go into both
	 * the CREATE statement and onUpgrade.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "renteno_download_datas.db";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	public void onCreate(SQLiteDatabase db) {
		String renteno_download_items = "CREATE TABLE "
				+ "mytask"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, org_url VARCHAR, website VARCHAR,complete INTEGER,mid LONG,down_url VARCHAR,filesize VARCHAR,watch VARCHAR,run VARCHAR)";
		db.execSQL(renteno_download_items);
	}

	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only one branch runs, since oldVersion has a single value, and each branch adds exactly
		// the columns missing to reach version 4. Version 1 gains down_url, filesize, watch and
		// run, version 2 gains the last three, and version 3 gains only run.
		if (oldVersion  == 1) {
			db.execSQL("ALTER TABLE mytask ADD COLUMN down_url VARCHAR");
			db.execSQL("ALTER TABLE mytask ADD COLUMN filesize VARCHAR");
			db.execSQL("ALTER TABLE mytask ADD COLUMN watch VARCHAR");
			db.execSQL("ALTER TABLE mytask ADD COLUMN run VARCHAR");
		} 
		if (oldVersion  == 2) {
			db.execSQL("ALTER TABLE mytask ADD COLUMN filesize VARCHAR");
			db.execSQL("ALTER TABLE mytask ADD COLUMN watch VARCHAR");
			db.execSQL("ALTER TABLE mytask ADD COLUMN run VARCHAR");
		}
		if (oldVersion  == 3) {
			db.execSQL("ALTER TABLE mytask ADD COLUMN run VARCHAR");
		}
	}

}
