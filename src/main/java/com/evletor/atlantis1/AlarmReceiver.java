package com.evletor.atlantis1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draleto.atlantisFree.R;

/**
 * Receives the TIME_ALARM broadcast of AddLocalNotification's alarm and shows its TITLE and MESSAGE
 * as a notification under MSG_ID, which opens the game when tapped.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("MSG_ID", 0);
		PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, AtlantisActivity.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(intent.getStringExtra("TITLE"))
				.setContentText(intent.getStringExtra("MESSAGE"))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
