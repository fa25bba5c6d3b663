/*
 * Checks the game's bridges to outside services: AdWhirl placement and targeting, Facebook sign-in
 * through an activity started for result, and Google Analytics variables and views. setUp launches
 * the game and discards its launch lines, so Engine.heard returns only lines from the calls under
 * test.
 */
package com.melririx.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melririx.rogue.RogueActivity;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ExternalServicesTest
{
	/**
	 * A default marker accepted in place of any position, size or visibility value.
	 */
	private static final int D = RogueActivity.EXTERNALAD_DEFAULT;
	private HardwoodHearts m_pGame;

	@Before
	public void setUp()
	{
		Engine.listen();
		m_pGame = GameStart.launch().get();
		Engine.heard();
	}

	@Test
	public void adIsPlacedMovedTargetedAndFreedOnlyUnderItsNewestId()
	{
		// The first ad gets id 1; with every value defaulted it sits at 0,0, is 320 by 52 and is
		// visible.
		assertEquals(1, m_pGame.CreateExternalAd(D, D, D, D, D, "ad-key"));
		AbsoluteLayout pLayout = m_pGame.findViewById(R.id.mainLayout);
		// The new ad is the last child added to the main layout.
		AdWhirlLayout pAd = (AdWhirlLayout) pLayout.getChildAt(pLayout.getChildCount() - 1);
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) pAd.getLayoutParams();
		assertEquals(List.of(0, 0, 320, 52, View.VISIBLE), List.of(p.x, p.y, p.width, p.height, pAd.getVisibility()));

		// Creating again with id 1 reuses the same ad under the new id 2; the defaulted height
		// keeps 52.
		assertEquals(2, m_pGame.CreateExternalAd(1, 10, 20, 300, D, "ad-key"));
		assertEquals(List.of(10, 20, 300, 52), List.of(p.x, p.y, p.width, p.height));
		// Id 1 is stale now, so this call changes nothing.
		m_pGame.PositionExternalAd(1, 0, 0, 0, 0, 0);
		assertEquals(List.of(10, 20, View.VISIBLE), List.of(p.x, p.y, pAd.getVisibility()));
		m_pGame.PositionExternalAd(2, 0, D, 400, D, D);
		// After the call under id 2, x stays 10, y becomes 400 and the ad is GONE.
		assertEquals(List.of(10, 400, View.GONE), List.of(p.x, p.y, pAd.getVisibility()));

		// BirthMonth is zero-based like GregorianCalendar's month, as the date assertion below
		// shows.
		m_pGame.SetExternalAdData(2, "{\"Age\": 30, \"BirthYear\": 1990, \"BirthMonth\": 0, \"BirthDay\": 15, \"Gender\": \"Female\","
			+ " \"PostalCode\": \"02139\", \"KeyWords\": \"cards hearts\", \"TestMode\": true, \"GoogleAdSenseAppName\": \"Hearts\","
			+ " \"GoogleAdSenseCompanyName\": \"Melririx\", \"GoogleAdSenseChannel\": \"7\", \"GoogleAdSenseExpandDirection\": \"TOP\"}");
		assertEquals(30, AdWhirlTargeting.getAge());
		assertEquals(new GregorianCalendar(1990, 0, 15), AdWhirlTargeting.getBirthDate());
		assertEquals(AdWhirlTargeting.Gender.FEMALE, AdWhirlTargeting.getGender());
		assertEquals(List.of("02139", "cards hearts", true), List.of(AdWhirlTargeting.getPostalCode(), AdWhirlTargeting.getKeywords(), AdWhirlTargeting.getTestMode()));
		assertEquals(List.of("Hearts", "Melririx", "7", "TOP"), List.of(AdWhirlAdapter.s_sGoogleAdSenseAppName,
			AdWhirlAdapter.s_sGoogleAdSenseCompanyName, AdWhirlAdapter.s_sGoogleAdSenseChannel, AdWhirlAdapter.s_sGoogleAdSenseExpandDirection));
		// A birth date without a day leaves the stored date unchanged, while the gender "m" and
		// the new age still apply.
		m_pGame.SetExternalAdData(2, "{\"BirthYear\": 2001, \"BirthMonth\": 5, \"Gender\": \"m\", \"Age\": 31}");
		assertEquals(new GregorianCalendar(1990, 0, 15), AdWhirlTargeting.getBirthDate());
		assertEquals(AdWhirlTargeting.Gender.MALE, AdWhirlTargeting.getGender());
		assertEquals(31, AdWhirlTargeting.getAge());

		// Freeing the stale id 1 leaves the ad in the layout; only id 2 removes it.
		m_pGame.FreeExternalAd(1);
		assertEquals(pLayout, pAd.getParent());
		m_pGame.FreeExternalAd(2);
		assertNull(pAd.getParent());
	}

	@Test
	public void facebookSignInReportsTokenCancelAndUnknownService()
	{
		// Starts the sign-in activity for result with the app id as client_id and the permissions
		// as scope.
		m_pGame.BeginAuthServiceConnect("facebook", "1234", "email,publish_stream");
		ShadowActivity.IntentForResult pSignIn = shadowOf(m_pGame).getNextStartedActivityForResult();
		assertEquals(List.of("1234", "email,publish_stream"), List.of(pSignIn.intent.getStringExtra("client_id"), pSignIn.intent.getStringExtra("scope")));
		// RESULT_OK with an access_token is reported as connected, together with that token.
		shadowOf(m_pGame).receiveResult(pSignIn.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "token-from-host"));
		assertEquals(List.of("OnAuthServiceConnectEvent true  facebook token-from-host"), Engine.heard());

		m_pGame.BeginAuthServiceConnect("facebook", "1234", "email");
		pSignIn = shadowOf(m_pGame).getNextStartedActivityForResult();
		// A cancelled result reports false with the reason "cancelled".
		shadowOf(m_pGame).receiveResult(pSignIn.intent, Activity.RESULT_CANCELED, null);
		// An unknown service fails at once, naming the service in the reason.
		m_pGame.BeginAuthServiceConnect("twitter", "1234", "email");
		assertEquals(List.of("OnAuthServiceConnectEvent false cancelled facebook ",
			"OnAuthServiceConnectEvent false unknown auth service requested: twitter twitter "), Engine.heard());
	}

	@Test
	public void analyticsKeepsVarsAndDispatchesViewsOnlyWhenAsked()
	{
		GoogleAnalyticsTracker pTracker = GoogleAnalyticsTracker.getInstance();
		// After launch the tracker holds this account id and a dispatch period of 20.
		assertEquals(List.of("UA-0000000-0", 20), List.of(pTracker.getAccountId(), pTracker.getDispatchPeriod()));
		// The four values fill custom vars 1 to 4 under fixed names.
		m_pGame.AnalyticsSetVars("hearts", "free", "1.2", "store");
		assertEquals(List.of("App=hearts", "Config=free", "Build=1.2", "Partner=store"),
			List.of(pTracker.getCustomVar(1), pTracker.getCustomVar(2), pTracker.getCustomVar(3), pTracker.getCustomVar(4)));
		// false only queues the view; true dispatches and empties the queue.
		m_pGame.AnalyticsTrackView("/menu", false);
		assertEquals(List.of("/menu"), pTracker.getQueuedViews());
		m_pGame.AnalyticsTrackView("/game", true);
		assertEquals(List.of(), pTracker.getQueuedViews());
	}
}
