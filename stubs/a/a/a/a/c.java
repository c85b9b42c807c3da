/*
 * Stand-in for the analytics kits' starter, which no registry serves: it only logs the kits started.
 */
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {

    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Analytics", "kit started: " + kit.getClass().getName());
        }
    }
}
