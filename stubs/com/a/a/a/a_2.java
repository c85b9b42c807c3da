/*
 * Stand-in for the analytics service's event kit: each event is written to the log, nothing is sent.
 */
package com.a.a.a;

import android.util.Log;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    public static a_2 c() {
        return INSTANCE;
    }

    public void a(Object event) {
        Log.i("Analytics", "event " + event.getClass().getSimpleName() + " " + event);
    }
}
