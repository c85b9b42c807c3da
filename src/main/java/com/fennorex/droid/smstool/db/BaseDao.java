package com.fennorex.droid.smstool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base for DAOs. Subclasses must call open() before using db, and close() when done.
 */
public abstract class BaseDao {

    private SmsToolDbHelper helper;
    protected SQLiteDatabase db;

    protected BaseDao(Context context){
        helper = new SmsToolDbHelper(context);
    }

    protected void open(){
        db = helper.getWritableDatabase();
    }

    protected void close(){
        // Closes the helper and, with it, the database that open() returned.
        helper.close();
    }
}
