package com.melbetro.saferi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database "saferi" at version 1, which holds the CONFIG name/value table.
 */
public class ConfigDbHelper extends SQLiteOpenHelper {

    ConfigDbHelper(Context context)
    {
        super(context, "saferi", null, 1);
    }

	/**
	 * The table is created only when starting below version 1.
	 */
	private void createConfigTable(SQLiteDatabase sdb, int oldVersion, int newVersion)
	{
		if(oldVersion < 1)
			sdb.execSQL("CREATE TABLE CONFIG (_id INTEGER PRIMARY KEY AUTOINCREMENT, CNAME TEXT NOT NULL UNIQUE, CVALUE TEXT);");
	}

    @Override
    public void onCreate(SQLiteDatabase sdb)
    {
		createConfigTable(sdb, 0, 1);
	}

	@Override
	public void onDowngrade(SQLiteDatabase sdb, int oldVersion, int newVersion)
	{
		// The base implementation throws, so a database with a newer version cannot be opened.
		super.onDowngrade(sdb, oldVersion, newVersion);
	}

    @Override
    public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion)
    {
		createConfigTable(sdb, oldVersion, newVersion);
    }
}
