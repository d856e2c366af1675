// Stand-in for the logger of an obfuscated SDK (not served): only the member MabCore calls.
package com.playhaven.src.b;

import android.util.Log;

public class a_2 {
    /** Logs a message at info level. */
    public static void i(String message) {
        Log.i("Kontagent", message);
    }
}
