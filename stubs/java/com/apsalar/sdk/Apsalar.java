/* Stand-in for the Apsalar analytics SDK: logs the session and each event it is given, tag "Apsalar". */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Apsalar {

	public static void startSession(Context context, String apiKey, String secret) {
		Log.i("Apsalar", "startSession " + apiKey);
	}

	public static void event(String name, Object... args) {
		Log.i("Apsalar", "event " + name + " " + Arrays.toString(args));
	}
}
