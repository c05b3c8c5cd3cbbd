/*
 * Puts the game's two data files in the test server's android folder and launches with no local
 * data. The tests check the first-run prompt, the download on OK with the game starting after it,
 * and that a data id that differs forces a new download. They also check that a file missing on
 * the server ends in an error dialog and that Quit finishes.
 */
package com.evletor.atlantis1;

import static com.evletor.atlantis1.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
	/**
	 * After download the files are compared byte for byte with these arrays, so each must arrive
	 * unchanged.
	 */
	static final byte[] INDEX = "index".getBytes(), DATA = new byte[5000];

	static {
		Arrays.fill(DATA, (byte) 7);
	}

	@Before
	public void setUp() throws Exception {
		standIns();
		new File(serverFolder, "android").mkdirs();
		Files.write(new File(serverFolder, "android/atlantis_android.vpi").toPath(), INDEX);
		Files.write(new File(serverFolder, "android/atlantis_android.vpb").toPath(), DATA);
	}

	@Test
	public void launchChecksBillingAndAsksToDownload() {
		AtlantisActivity activity = launch().get();
		assertTrue(logged("Apsalar", "startSession"));
		assertTrue(logged("atlantis", "onBillingSupported: true"));
		assertTrue(logged("W3iConnect", "appWasRun"));
		assertTrue(new File(dataPath()).isDirectory());
		assertEquals("dialog: Legends of Atlantis: Exodus\nGame data needs to be downloaded\nContinue?\n[OK]\n[Quit]", screen(activity));
	}

	@Test
	public void noBillingWarnsThenLoads() {
		// When the Market's bind action cannot be bound, checkBillingSupported returns false. The
		// warning then comes first, and the download prompt appears only after its OK.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		launch();
		assertEquals("Can't make purchases", shadowOf(alert()).getTitle());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Game data needs to be downloaded\nContinue?", shadowOf(alert()).getMessage());
	}

	@Test
	public void okDownloadsDataAndStartsGame() throws Exception {
		AtlantisActivity activity = launch().get();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download runs off the main thread, so the looper is polled until the game has
		// initialised.
		idleUntil(() -> activity.m_bInitialized);
		assertArrayEquals(INDEX, Files.readAllBytes(new File(dataPath(), "atlantis_android.vpi").toPath()));
		assertArrayEquals(DATA, Files.readAllBytes(new File(dataPath(), "atlantis_android.vpb").toPath()));
		// The same id is what startGame writes, so data written by startGame counts as current on
		// launch.
		assertEquals("20120618", Files.readString(new File(dataPath(), "atlantis_data_id").toPath()));
		assertTrue(screen(activity).startsWith("content view: com.evletor.atlantis1.OpenGLSurfaceView"));
		assertEquals("nativeInit(" + dataPath() + ")", engineCalls().get(0));
	}

	@Test
	public void dataInPlaceStartsGameUnlessItsIdDiffers() throws Exception {
		assertTrue(startGame().get().m_bInitialized);
		assertEquals("nativeInit(" + dataPath() + ")", engineCalls().get(0));

		File id = new File(dataPath(), "atlantis_data_id");
		// A different id makes launch delete the id file and ask to download again instead of
		// starting the game.
		Files.writeString(id.toPath(), "20110101");
		assertFalse(launch().get().m_bInitialized);
		assertFalse(id.exists());
		assertEquals("Game data needs to be downloaded\nContinue?", shadowOf(alert()).getMessage());
	}

	@Test
	public void missingFileEndsInError() throws Exception {
		// With this file gone from the server the download fails, and the error dialog's message
		// is the URL that failed.
		new File(serverFolder, "android/atlantis_android.vpb").delete();
		AtlantisActivity activity = launch().get();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> alert() != null && "Error".equals(shadowOf(alert()).getTitle()));
		assertEquals("https://data.example/android/atlantis_android.vpb", shadowOf(alert()).getMessage());
		assertFalse(activity.m_bInitialized);
	}

	@Test
	public void quitFinishes() {
		AtlantisActivity activity = launch().get();
		// The negative button of the first-run prompt is Quit, as the screen text checked in the
		// first test shows.
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
