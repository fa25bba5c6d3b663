package com.melririx.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.melririx.rogue.BillingService;
import com.melririx.rogue.Consts;
import com.melririx.rogue.ResponseHandler;
import com.melririx.rogue.WebKitActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BillingTest
{
	/**
	 * Kept so tearDown closes whichever activity the test launched last.
	 */
	private ActivityController<HardwoodHearts> m_pController;

	@Before
	public void setUp()
	{
		// Clears earlier engine lines before each test.
		Engine.listen();
	}

	@After
	public void tearDown()
	{
		if (m_pController != null)
			m_pController.pause().stop().destroy();
	}

	private HardwoodHearts launch()
	{
		m_pController = GameStart.launch();
		// Discards the launch's own engine lines so assertions see only billing events.
		Engine.heard();
		return m_pController.get();
	}

	/** The host's part: runs each service that was started, then lets the main looper run. */
	private static void runStartedServices()
	{
		Application pApp = RuntimeEnvironment.getApplication();
		// Idling first lets posted work run and start its services before the queue is read.
		ShadowLooper.idleMainLooper();
		// A command can start further services, so the loop idles after each one and reads the
		// queue again until it is empty.
		for (Intent pIntent; (pIntent = shadowOf(pApp).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
			Robolectric.buildService(BillingService.class, pIntent).create().startCommand(0, 1);
	}

	/** Follows the store page's purchase link in the in-game browser and hands its result back. */
	private static void buyFromStorePage(HardwoodHearts pGame, String sItem)
	{
		pGame.LaunchBrowser("http://store.example/", "Game", "Back");
		ShadowActivity.IntentForResult pBrowse = shadowOf(pGame).getNextStartedActivityForResult();
		WebKitActivity pPage = Robolectric.buildActivity(WebKitActivity.class, pBrowse.intent).setup().get();
		WebView pView = pPage.findViewById(R.id.webview);
		// Feeds the WebView client the purchase link as if the page had navigated to it; item,
		// user and edition travel as query parameters.
		shadowOf(pView).getWebViewClient().shouldOverrideUrlLoading(pView,
			"rogue://InAppPurchase?payment_method=android_market&catalog_item_offer_name=" + sItem + "&user_id=u7&catalog_edition=e2");
		assertTrue(pPage.isFinishing());
		assertEquals(WebKitActivity.RESULT_BUY_ITEM, shadowOf(pPage).getResultCode());
		// Hands the page's result back to the game the way Android does when an activity started
		// for result finishes.
		shadowOf(pGame).receiveResult(pBrowse.intent, shadowOf(pPage).getResultCode(), shadowOf(pPage).getResultIntent());
		// After this post-render step, the engine reports PaymentRequested, as both purchase tests
		// assert.
		pGame.OnPostRender();
	}

	@Test
	public void unpaidPurchaseFromTheStorePageIsCancelled()
	{
		GameStart.bindMarket();
		HardwoodHearts pGame = launch();
		buyFromStorePage(pGame, "deck_gold");
		assertEquals(List.of("PaymentEvent android_market PaymentRequested  "), Engine.heard());
		shadowOf(pGame).getLastIntentSenderRequest().send();
		Intent pBuyPage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MarketBillingService.BUY_PAGE_ACTION, pBuyPage.getAction());
		assertEquals("deck_gold", pBuyPage.getStringExtra("ITEM_ID"));
		runStartedServices();
		assertEquals(List.of("PaymentEvent android_market PaymentCancelled  "), Engine.heard());
	}

	@Test
	public void paidPurchaseIsReceivedAndConfirmed()
	{
		GameStart.bindMarket().setPays(true);
		HardwoodHearts pGame = launch();
		buyFromStorePage(pGame, "deck_gold");
		runStartedServices();
		// The queued notification is handled in this render step, which asks the engine for a
		// nonce for notification-1.
		pGame.OnPostRender();
		assertEquals(List.of("PaymentEvent android_market PaymentRequested  ", "RequestNonce android_market notification-1"), Engine.heard());

		// Answers with nonce 4242, which comes back with the purchase information.
		pGame.OnNonceReceived("{\"nonce\": 4242, \"notify_id\": \"notification-1\"}");
		runStartedServices();
		List<String> pHeard = Engine.heard();
		assertEquals(1, pHeard.size());
		// The pattern allows other order fields in between; the user id u7 from the purchase link
		// appears inside an escaped JSON string.
		assertTrue(pHeard.get(0), pHeard.get(0).matches("PaymentEvent android_market PaymentReceived \\{\"nonce\":4242,\"orders\":\\[\\{"
			+ "\"notificationId\":\"notification-1\",\"orderId\":\"order-1\",\"productId\":\"deck_gold\",.*\"UserID\\\\\": \\\\\"u7\\\\\".*\\}\\]\\} "));

		// Once notification-1 is confirmed, a new information request for it returns no orders, as
		// the assertion with nonce 4243 checks.
		pGame.ConfirmPurchases("{\"response\": \"ok\", \"orders\": [{\"notificationId\": \"notification-1\"}]}");
		runStartedServices();
		pGame.OnNonceReceived("{\"nonce\": 4243, \"notify_id\": \"notification-1\"}");
		runStartedServices();
		assertEquals(List.of("PaymentEvent android_market PaymentReceived {\"nonce\":4243,\"orders\":[]} "), Engine.heard());
	}

	@Test
	public void otherMarketAnswersAndFailuresAreErrors()
	{
		GameStart.bindMarket();
		HardwoodHearts pGame = launch();
		// Code 4 is RESULT_ITEM_UNAVAILABLE, which the engine hears as PaymentError.
		ResponseHandler.responseCodeReceived(pGame, new BillingService().new RequestPurchase("deck", null), Consts.ResponseCode.valueOf(4));
		assertEquals(List.of("PaymentEvent android_market PaymentError  "), Engine.heard());
		// Closed by hand so the second launch starts fresh; tearDown then closes that one.
		m_pController.pause().stop().destroy();

		// Throws on every request so the purchase takes the remote-exception path.
		IMarketBillingService.Stub pBroken = new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle pRequest) throws RemoteException
			{
				throw new RemoteException("Market died");
			}
		};
		// Replaces the earlier binding for the same bind intent, with no component name.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE), null, pBroken);
		pGame = launch();
		buyFromStorePage(pGame, "deck");
		// The purchase runs once the bind is delivered on the main looper, and its RemoteException
		// shows up as PaymentError.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("PaymentEvent android_market PaymentRequested  ", "PaymentEvent android_market PaymentError  "), Engine.heard());
	}

	@Test
	public void supportedPaymentMethodsNeedTheMarket()
	{
		GameStart.bindMarket();
		assertEquals("android_market", launch().GetSupportedPaymentMethods());
		m_pController.pause().stop().destroy();

		// With the Market unbindable, the game reports an empty list of payment methods.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		assertEquals("", launch().GetSupportedPaymentMethods());
	}
}
