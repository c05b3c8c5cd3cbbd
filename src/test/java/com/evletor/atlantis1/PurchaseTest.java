/*
 * Starts the game with the Market test service bound and buys items through the renderer. On both
 * store paths, only items marked paid produce PurchasedSuccess for the engine and a buy event for
 * analytics. The offer calls are checked through their log lines.
 */
package com.evletor.atlantis1;

import static com.evletor.atlantis1.Harness.*;
import static org.junit.Assert.*;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	MarketStandIn market;
	ActivityController<AtlantisActivity> controller;
	OpenGLRenderer renderer;

	@Before
	public void setUp() throws Exception {
		market = standIns();
		controller = startGame();
		renderer = renderer(controller.get());
	}

	@Test
	public void marketPurchaseSucceedsOnlyWhenPaid() {
		// An unpaid item is answered with RESULT_USER_CANCELED, and nothing reaches the engine as
		// a success.
		renderer.iab_PurchaseItem("lt10_atlantis");
		idle();
		assertTrue(logged("atlantis", "onRequestPurchaseResponse lt10_atlantis: RESULT_USER_CANCELED"));
		assertFalse(engineCalls().stream().anyMatch(call -> call.startsWith("PurchasedSuccess")));

		market.markPaid("lt25_atlantis");
		renderer.iab_PurchaseItem("lt25_atlantis");
		idle();
		assertTrue(logged("atlantis", "onRequestPurchaseResponse lt25_atlantis: RESULT_OK"));
		assertTrue(engineCalls().contains("PurchasedSuccess(lt25_atlantis)"));
		assertTrue(logged("Apsalar", "event buy [storeitem, lt25_atlantis]"));
	}

	@Test
	public void amazonPurchaseSucceedsOnlyWhenPaid() {
		AtlantisActivity activity = controller.get();
		activity.m_bUseAmazon = true;
		// After the flag is set, the activity is stopped, restarted and resumed before any
		// purchase is made.
		controller.pause().stop().restart().resume();
		// On this path the item is marked paid under its package-prefixed name, while the renderer
		// is given the bare name.
		PurchasingManager.markPaid("com.draleto.atlantisFree.lt100_atlantis");
		renderer.iab_PurchaseItem("lt100_atlantis");
		renderer.iab_PurchaseItem("rp2000_atlantis");
		idle();
		assertTrue(engineCalls().contains("PurchasedSuccess(lt100_atlantis)"));
		// On this path the buy event names the store item differently from the item id.
		assertTrue(logged("Apsalar", "event buy [storeitem, 100LT]"));
		assertFalse(engineCalls().contains("PurchasedSuccess(rp2000_atlantis)"));
	}

	@Test
	public void offersAreShown() {
		renderer.w3i_ShowOfferWall();
		renderer.w3i_ShowFeaturedOffer();
		assertTrue(logged("W3iPublisher", "showOfferWall com.draleto.atlantisFree"));
		assertTrue(logged("W3iPublisher", "showFeaturedOffer com.draleto.atlantisFree"));
	}
}
