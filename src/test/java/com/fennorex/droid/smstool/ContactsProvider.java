/*
 * Serves the contacts authority in tests so the contact-picker flow can run. pick registers this
 * provider, then delivers RESULT_OK with a data URI for the activity's latest
 * startActivityForResult. The activity's query on that URI is answered with one row holding the
 * number pick stored. The number is kept in a static field shared with query, so pick sets it
 * before delivering the result, and each pick replaces the number the previous one stored.
 */
package com.fennorex.droid.smstool;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts app for the tests: answers the contact pickers' request with one phone row.
 */
public class ContactsProvider extends ContentProvider {

    private static String number;

    /** Answers the activity's pending pick request with a contact whose number is given. */
    static void pick(Activity activity, String phoneNumber) {
        number = phoneNumber;
        // Registering under the com.android.contacts authority sends the activity's queries on
        // that URI to this class.
        Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result is delivered against the request's own intent, so the activity receives it as
        // the answer to that request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every query gets the same row whatever its URI, projection or selection; data1 is the
        // column where contacts phone rows keep the number.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "data1" });
        cursor.addRow(new Object[] { 7, "Ann", number });
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
