/*
 * Bridges a GLSurfaceView render loop to native code and offers helpers for UI, purchases, offers,
 * analytics, links and notifications. The three renderer callbacks forward surface creation,
 * resizing and each frame to native methods after setting or clearing the GL colour state.
 * SetContext and SetActivity must be called before any helper runs, because every helper reads
 * act_context and the UI-bound ones cast it to Activity and AtlantisActivity. Those UI-bound
 * helpers post their work to the UI thread. OpenURL, the analytics calls, date formatting and
 * AddLocalNotification run on the calling thread.
 */
package com.evletor.atlantis1;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.apsalar.sdk.Apsalar;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// A wrapper to native calls
// Implements the GLSurfaceView.Renderer interface that includes the following callbacks onSurfaceCreated, onSurfaceChanged and onDrawFrame 
class OpenGLRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Used for UI-thread posting, starting activities and system services; the purchase and offer
	 * helpers need it to be an AtlantisActivity.
	 */
	Context act_context;
	Activity act_activity;

	public void SetContext(Context c) {
		act_context = c;
	}
	
	public void SetActivity(Activity a) {
		act_activity = a;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i("atlantis_loader", "OnSurfaceCreated");
		// Mid-grey with full alpha is the colour that glClear fills in onDrawFrame before native
		// drawing.
		gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
		// This runs on each new surface, including after the GL context is recreated, so native GL
		// resources can be rebuilt here.
		nativeResume();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		nativeResize(w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		nativeRender();
	}

	
	/**
	 * The dialog must be created on the UI thread, so the work is posted there instead of running
	 * on the calling thread.
	 */
	public void mailchimp_SignupNewsLetter() {

		
		((Activity)act_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("atlantis", "Signup for news letter");
				SignupDialog signupDialog = new SignupDialog(act_context);
				// The owner is the separately supplied activity, which may differ from
				// act_context.
				signupDialog.setOwnerActivity(act_activity);
				signupDialog.show();
			}
		});
	}

	
	/**
	 * item_id is final so the posted Runnable can capture it; the purchase runs later on the UI
	 * thread, so this method returns before the purchase starts.
	 */
	public void iab_PurchaseItem(final String item_id) {
		
		((Activity)act_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("atlantis", "Purchase item: " + item_id);
				((AtlantisActivity)act_context).PurchaseItem(item_id);				
			}
		});
	}

	
	public void w3i_ShowOfferWall() {
		
		((Activity)act_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("atlantis","Show offer wall java");
				((AtlantisActivity)act_context).ShowOfferWall();
			}
		});
	}
	
	
	public void w3i_ShowFeaturedOffer() {
		
		((Activity)act_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("atlantis","Show featured offer java");
				((AtlantisActivity)act_context).ShowFeaturedOffer();
			}
		});
	}
	

	public void w3i_RedeemCurrency() {
		
		((Activity)act_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((AtlantisActivity)act_context).RedeemCurrency();
			}
		});
	}
	
	
	public void OpenURL(String url) {
		Log.i("atlantis", "OpenURL: " + url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		act_context.startActivity(browserIntent);
	}
	
	public void apsalar_StateEventSimple(String event) {
		Log.i("atlantis", "StatEventReceived "+event);
		// Analytics failures are logged and caught here, so they never reach the caller.
		try {
			Apsalar.event(event);
		}
		catch(Exception e) {
			Log.e("atlantis_loader", "Apsalar StateEvent error");
			
			// This check is needed because an exception message can be null.
			if(e.getMessage() != null) {
				Log.e("atlantis_loader", e.getMessage());
			}
		}
		
	}

	public void apsalar_StateEventMultiple(String event, String arg1, String arg2) {
		Log.i("atlantis", "StatEventReceived "+event+" - "+arg1+" - "+arg2);
		try {
			Apsalar.event(event, arg1, arg2);
		}
		catch(Exception e) {
			Log.e("atlantis_loader", "Apsalar StateEvent error");
			
			if(e.getMessage() != null) {
				Log.e("atlantis_loader", e.getMessage());
			}
		}
		
	}

	/**
	 * Returns eight digits for year, month and day in the default time zone, with no time part.
	 */
	public String GetDateTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date());
	}

	/**
	 * The delay uses long arithmetic: 90 minutes gives 90*60*1000 = 5,400,000 ms past the current
	 * wall-clock time, and RTC_WAKEUP wakes the device when the alarm fires.
	 */
	public void AddLocalNotification(int iID, String sText, int delay_in_minutes) {

		//Now we need a AlarmManager variable
		AlarmManager am=(AlarmManager) act_context.getSystemService(Context.ALARM_SERVICE);
		
		//Setup the intent which should be fired
		Intent intent = new Intent("com.evletor.atlantis1.TIME_ALARM");
		intent.putExtra("TITLE", "Atlantis");
		intent.putExtra("MESSAGE", sText);
		// iID is also the PendingIntent request code. A later call with the same id updates this
		// intent's extras, and its alarm replaces the earlier one; distinct ids schedule
		// independent alarms.
		intent.putExtra("MSG_ID", iID);
		
		//the PendingIntent will be fired if the alarm is triggered
		PendingIntent pendingIntent = PendingIntent.getBroadcast(act_context, iID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		//sets an alarm - note this alarm will be lost if the phone is turned off and on again
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(delay_in_minutes*60L*1000), pendingIntent);
	}


	/**
	 * These are implemented in native code bound to this class, and their signatures must match
	 * it.
	 */
	private native void nativeResize(int w, int h);
	private native void nativeRender();
	private native void nativeDone();
	private native void nativeResume();

}
