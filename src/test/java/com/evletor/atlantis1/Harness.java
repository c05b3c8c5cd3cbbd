package com.evletor.atlantis1;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.MarketStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

/** Android's part, for the start and the tests: the stand-ins in place, the launcher's start, the looper. */
class Harness {
	static File serverFolder;
	static StandInServer server;

	/** Starts the stand-in server (once) with the proxy settings and trust pointing at it, and binds the stand-in Market. */
	static MarketStandIn standIns() throws Exception {
		if (server == null) {
			serverFolder = Files.createTempDirectory("data-server").toFile();
			server = new StandInServer(serverFolder);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSockets());
		Application app = RuntimeEnvironment.getApplication();
		MarketStandIn market = new MarketStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
		return market;
	}

	/** Launches AtlantisActivity as the launcher does and runs the main looper. */
	static ActivityController<AtlantisActivity> launch() {
		ActivityController<AtlantisActivity> controller = Robolectric.buildActivity(AtlantisActivity.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work on other threads. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
		}
	}

	/** Launches with the game's data in place, as after a download, so that it goes straight to the game. */
	static ActivityController<AtlantisActivity> startGame() throws Exception {
		new File(dataPath()).mkdirs();
		Files.writeString(new File(dataPath(), "atlantis_android.vpi").toPath(), "index");
		Files.writeString(new File(dataPath(), "atlantis_android.vpb").toPath(), "data");
		Files.writeString(new File(dataPath(), "atlantis_data_id").toPath(), "20120618");
		return launch();
	}

	/** The view the activity set as its content. */
	static View contentView(AtlantisActivity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static OpenGLRenderer renderer(AtlantisActivity activity) {
		return ((OpenGLSurfaceView) contentView(activity)).mRenderer;
	}

	static String dataPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.draleto.atlantisFree/files/";
	}

	/** What reached the engine stand-in, call by call. */
	static List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("atlantis_engine"))
			calls.add(item.msg);
		return calls;
	}

	static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}

	static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** What the screen shows: the open dialog's title, message and buttons, or the content view. */
	static String screen(AtlantisActivity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return "content view: " + contentView(activity);
		StringBuilder text = new StringBuilder("dialog: " + shadowOf(dialog).getTitle());
		if (dialog instanceof AlertDialog) {
			text.append("\n").append(shadowOf((AlertDialog) dialog).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == Button.VISIBLE)
					text.append("\n[").append(button.getText()).append("]");
			}
		}
		return text.toString();
	}
}
