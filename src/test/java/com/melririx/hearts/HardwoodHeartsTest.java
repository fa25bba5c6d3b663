/*
 * Checks the game activity's startup layout, the lifecycle lines it sends to the engine, and the
 * warning shown on screens smaller than 800 by 480.
 */
package com.melririx.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HardwoodHeartsTest
{
	@Before
	public void setUp()
	{
		// The splash-deleted flag is static, so an earlier test could otherwise leave the splash
		// hidden here.
		GameStart.resetSplash();
		Engine.listen();
	}

	@Test
	public void gameStartsWithItsLayoutAndTellsTheEngineOfTheLifecycle()
	{
		ActivityController<HardwoodHearts> pController = GameStart.launch();
		ViewGroup pLayout = pController.get().findViewById(R.id.mainLayout);
		assertTrue(pLayout.getChildAt(0) instanceof SurfaceView);
		View pSplash = pLayout.findViewWithTag("SplashView");
		// The splash sits above the game surface, which is child 0.
		assertTrue(pLayout.indexOfChild(pSplash) > 0);
		assertEquals(View.GONE, pLayout.findViewWithTag("SplashNvidiaLogo").getVisibility());
		EditText pEditBox = pController.get().m_EditTextBox;
		assertEquals(pLayout, pEditBox.getParent());
		assertEquals(View.INVISIBLE, pEditBox.getVisibility());
		pController.pause().stop().destroy();
		List<String> pHeard = Engine.heard();
		// containsAll checks presence only; the next assertion checks the one order that matters
		// here.
		assertTrue(pHeard.toString(), pHeard.containsAll(List.of("OtherEvent onResume", "init", "OtherEvent surfaceCreated",
			"OtherEvent onPause", "OtherEvent onStop", "cleanup")));
		assertTrue(pHeard.indexOf("OtherEvent onPause") < pHeard.indexOf("OtherEvent onStop"));
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void smallScreenWarnsAndCloseEndsTheGame()
	{
		HardwoodHearts pGame = Robolectric.buildActivity(HardwoodHearts.class).setup().get();
		ShadowLooper.idleMainLooper();
		AlertDialog pDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("An 800 x 480 minimum display size is required.", shadowOf(pDialog).getMessage().toString());
		// The negative button closes the game, so the activity is finishing once the looper has
		// run.
		pDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(pGame.isFinishing());
	}
}
