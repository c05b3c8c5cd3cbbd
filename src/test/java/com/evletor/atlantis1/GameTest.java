/*
 * Drives a started game under Robolectric and checks what reaches the engine, read back from log
 * lines tagged atlantis_engine. setUp counts the calls made during launch, and newEngineCalls
 * skips them, so each test compares only the calls it caused. Other tests check how the lifecycle
 * affects the billing observer and the Market binding, and check URL opening, analytics, the date
 * string and an alarm-driven notification.
 */
package com.evletor.atlantis1;

import static com.evletor.atlantis1.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;

import com.w3i.offerwall.W3iPublisher;
import com.w3i.offerwall.business.Balance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	ActivityController<AtlantisActivity> controller;
	AtlantisActivity activity;
	OpenGLRenderer renderer;
	int startCalls;

	@Before
	public void setUp() throws Exception {
		standIns();
		controller = startGame();
		activity = controller.get();
		renderer = renderer(activity);
		startCalls = engineCalls().size();
	}

	List<String> newEngineCalls() {
		List<String> calls = engineCalls();
		// Returns a view over the list just built, starting after the launch's calls.
		return calls.subList(startCalls, calls.size());
	}

	@Test
	public void touchesReachEngine() {
		// Each y is 20 plus the action's value. ACTION_DOWN is 0 and ACTION_MOVE is 2, so the down
		// event arrives at 20 and the move at 22, as the expected list shows.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			contentView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 20f + action, 0));
		assertEquals(Arrays.asList("nativeTouchDown(10.0, 20.0)", "nativeTouchMove(10.0, 22.0)", "nativeTouchUp()"), newEngineCalls());
	}

	@Test
	public void surfaceCallbacksReachEngine() {
		// A proxy GL10 whose every method does nothing and returns null, so the renderer's
		// callbacks can run without a real GL context.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		assertEquals(Arrays.asList("nativeResume()", "nativeResize(800, 480)", "nativeRender()"), newEngineCalls());
	}

	@Test
	public void lifecyclePausesResumesRedeemsAndUnbinds() {
		W3iPublisher.owe(new Balance("gold", "5"));
		W3iPublisher.owe(new Balance("pearls", "12"));
		controller.pause().resume();
		// The pause and resume come first, then the two owed balances are redeemed in the order
		// they were owed.
		assertEquals(Arrays.asList("nativeMenuPause()", "nativeMenuResume()", "RedeemSuccess(gold, 5)", "RedeemSuccess(pearls, 12)"), newEngineCalls());

		controller.pause().stop();
		// ResponseHandler posts only to a registered observer; idle runs anything already posted
		// before the check.
		ResponseHandler.checkBillingSupportedResponse(false);
		idle();
		assertNull(alert()); // no observer after stop
		controller.restart();
		// After restart an observer is registered again, so the same false answer now brings up
		// the warning dialog.
		ResponseHandler.checkBillingSupportedResponse(false);
		idle();
		assertEquals("Can't make purchases", shadowOf(alert()).getTitle());

		// Back moves the task behind others instead of finishing the activity.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());

		Application app = RuntimeEnvironment.getApplication();
		// The Market binding made at launch lasts through pause and stop and is released only by
		// destroy.
		assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
		controller.stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void openUrlStartsView() {
		renderer.OpenURL("http://example.com/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}

	@Test
	public void analyticsEventsReachApsalar() {
		renderer.apsalar_StateEventSimple("level_up");
		renderer.apsalar_StateEventMultiple("quest", "id", "7");
		assertTrue(logged("Apsalar", "event level_up []"));
		assertTrue(logged("Apsalar", "event quest [id, 7]"));
	}

	@Test
	public void dateIsToday() {
		// The expected text is today's date in the basic ISO form, year, month and day with no
		// separators.
		assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), renderer.GetDateTimeString());
	}

	@Test
	public void localNotificationShowsWhenAlarmFires() throws Exception {
		// Both calls use id 7. The alarm found must lie over 29 minutes ahead, so it comes from
		// the second call, and its message is the one shown.
		renderer.AddLocalNotification(7, "Your fleet sets sail", 10);
		renderer.AddLocalNotification(7, "Your fleet is back", 30);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 29 * 60 * 1000);
		// Sending the alarm's PendingIntent reaches AlarmReceiver, which posts notification 7 with
		// the title and message the alarm carried.
		alarm.operation.send();
		idle();
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
		assertEquals("Atlantis", shadowOf(notification).getContentTitle());
		assertEquals("Your fleet is back", shadowOf(notification).getContentText());
	}
}
