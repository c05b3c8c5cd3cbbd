/* Stand-in for the W3i advertiser SDK: logs that the app was run, tag "W3iConnect". */
package com.w3i.advertiser;

import android.content.Context;
import android.util.Log;

public class W3iConnect {

	public W3iConnect(Context context, boolean logging) {
	}

	public void appWasRun(int appId) {
		Log.i("W3iConnect", "appWasRun " + appId);
	}
}
