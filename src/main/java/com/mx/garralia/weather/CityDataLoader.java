/*
 * Copies city rows into the given SQLite database from a raw text resource on a separate thread,
 * then reads weather_table back. loadInBackground starts the thread, and importCities runs the
 * resource line by line and then calls queryHistoryData, whose result nothing here keeps. Both
 * steps use the database passed to the constructor, which the caller keeps owning and opening.
 */
package com.mx.garralia.weather;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.mx.garralia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CityDataLoader {
    private Context          context;
    private SQLiteDatabase   database;

    public CityDataLoader (Context context, SQLiteDatabase db) {
        this.context = context;
        this.database = db;
    }

    /**
     * Starts a new thread on every call, so two calls run the import twice, concurrently, on the
     * same database.
     */
    public void loadInBackground() {
        new Thread() {
            @Override
            public void run() {
                importCities();
            }
        }.start();
    }

    // Runs every SQL statement of the bundled city resource against the database.
    private void importCities() {
        InputStream is = context.getResources().openRawResource(R.raw.city);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String insertStmt = null;
            // Each line must hold one complete statement, because execSQL runs a single statement.
            // A failing line ends the loop, and since there is no transaction the lines already
            // run stay applied.
            while ((insertStmt = br.readLine()) != null) {
                database.execSQL(insertStmt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        // Runs even when the import failed, because the catch above only prints the error.
        queryHistoryData();

    }

    /**
     * Walks every row of weather_table and returns the history_data value of the last one. It
     * returns null when the table is empty or the query yields no cursor.
     */
    private String queryHistoryData() {
        String result = null;
        Cursor c = database.query("weather_table", null, null, null, null, null, null);
        if (c != null) {
            try {
                for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
                    String city = c.getString(c.getColumnIndexOrThrow("history_data"));
                    String hisTime = c.getString(c.getColumnIndexOrThrow("city"));
                    result = city;
                }
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return result;

    }
}
