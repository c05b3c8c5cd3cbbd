package com.evletor.atlantis1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app as Android's launcher would, under Robolectric, with the stand-ins in
 * place, and prints the log and what the screen then shows. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Harness.standIns();
		System.out.println("Screen: " + Harness.screen(Harness.launch().get()));
	}
}
