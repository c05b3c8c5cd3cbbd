/*
 * Opens the newsletter dialog from a started game and drives Subscribe against the test server,
 * which records subscribers per list id. One test checks that an address is added and the dialog
 * closes. The other checks that an empty address is rejected and leaves the list unchanged, and
 * that Cancel closes the dialog.
 */
package com.evletor.atlantis1;

import static com.evletor.atlantis1.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.draleto.atlantisFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
	Dialog signup;

	@Before
	public void setUp() throws Exception {
		standIns();
		renderer(startGame().get()).mailchimp_SignupNewsLetter();
		signup = ShadowDialog.getLatestDialog();
		assertEquals("Sign up for our newsletter", shadowOf(signup).getTitle());
	}

	void subscribe(String email) throws InterruptedException {
		((EditText) signup.findViewById(R.id.EMailField)).setText(email);
		signup.findViewById(R.id.SubscribeButton).performClick();
		assertEquals("Subscribing", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// The request runs on a background thread, so the looper is run until a result dialog
		// replaces the progress dialog.
		idleUntil(() -> alert() != null && !"Subscribing".equals(shadowOf(alert()).getTitle()));
	}

	@Test
	public void subscribedAddressLandsOnList() throws Exception {
		subscribe("player@example.com");
		assertTrue(server.subscribers("PLACEHOLDER_LIST_ID").contains("player@example.com"));
		assertEquals("Subscribed", shadowOf(alert()).getTitle());
		assertFalse(signup.isShowing());
	}

	@Test
	public void emptyAddressShowsErrorAndCancelCloses() throws Exception {
		int before = server.subscribers("PLACEHOLDER_LIST_ID").size();
		subscribe("");
		// The server's error text ends with the address sent, which here is empty.
		assertEquals("Invalid Email Address: ", shadowOf(alert()).getMessage());
		assertEquals(before, server.subscribers("PLACEHOLDER_LIST_ID").size());
		assertTrue(signup.isShowing());
		signup.findViewById(R.id.CancelButton).performClick();
		assertFalse(signup.isShowing());
	}
}
