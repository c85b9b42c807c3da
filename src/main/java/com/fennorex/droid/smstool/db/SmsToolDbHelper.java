/*
 * Opens the app's SQLite database through SQLiteOpenHelper and defines its schema of three tables:
 * forward filters, scheduled messages and per-type statistic counters. Android calls onCreate when
 * no database file exists yet; it creates the tables and seeds one zero-count statistic row for
 * each of the two types. onUpgrade runs when the stored version is lower than DATABASE_VERSION. It
 * drops every table and calls onCreate again, so any version bump erases all saved filters,
 * schedules and counts.
 */
package com.fennorex.droid.smstool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fennorex.droid.smstool.model.SmsStatistic;

public class SmsToolDbHelper extends SQLiteOpenHelper {

    private static final String TAG = SmsToolDbHelper.class.getName();

    /**
     * Raising this number makes the helper call onUpgrade on the next open, which rebuilds every
     * table empty.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "smstool.db";

    private static final String CREATE_FORWARD_FILTER = "create table forwardFilter( "
            + "_id integer primary key autoincrement, "
            + "name text not null, "
            + "phonesFrom text null, "
            + "phonesTo text not null, "
            + "wordFromPattern text null, "
            + "patternType integer not null, "
            + "active integer not null );";

    private static final String CREATE_SCHEDULE = "create table schedule( "
            + "_id integer primary key autoincrement, "
            + "name text not null, "
            + "dateScheduled integer not null, "
            + "phonesTo text not null, "
            + "message text not null, "
            + "occurrence integer null, "
            + "occurrenceNumber integer null, "
            + "dateEndSchedule integer null, "
            + "occurrenceEndSchedule integer null, "
            + "status integer not null, "
            + "preview text not null, "
            + "nextSchedule integer null, "
            + "identifierToCancelSchedule text null );";

    /**
     * The statistic _id is not autoincrement; rows are keyed by the statistic type value itself,
     * and the primary key allows at most one row per value.
     */
    private static final String CREATE_STATISTIC = "create table statistic( "
            + "_id integer not null primary key, "
            + "type integer not null, "
            + "qtd integer not null );";

    /**
     * Uses the FORWARD type value as both _id and type with a count of 0, so the counter row can
     * be looked up by primary key. The numbers are concatenated at class load, so the SQL is a
     * fixed literal.
     */
    private static final String insertForwardStatistic
            = "insert into statistic( _id, type, qtd"
            + " ) VALUES ( " + SmsStatistic.StatisticType.FORWARD.getValue()
            + ", " + SmsStatistic.StatisticType.FORWARD.getValue() + ", " + 0 + " );";

    private static final String insertScheduleStatistic
            = "insert into statistic( _id, type, qtd"
            + " ) VALUES ( " + SmsStatistic.StatisticType.SCHEDULE.getValue()
            + ", " + SmsStatistic.StatisticType.SCHEDULE.getValue() + ", " + 0 + " );";

    public SmsToolDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FORWARD_FILTER);
        db.execSQL(CREATE_SCHEDULE);
        db.execSQL(CREATE_STATISTIC);

        // These inserts must come after CREATE_STATISTIC. Because _id is the primary key, running
        // them a second time on the same table would fail with a constraint error.
        db.execSQL(insertForwardStatistic);
        db.execSQL(insertScheduleStatistic);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        // Tables are dropped before onCreate so its create statements and seed inserts do not
        // collide with existing tables or rows.
        db.execSQL("DROP TABLE IF EXISTS forwardFilter");
        db.execSQL("DROP TABLE IF EXISTS schedule");
        db.execSQL("DROP TABLE IF EXISTS statistic");

        onCreate(db);
    }
}
