package com.melririx.hearts;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: launches the game as Android would, with Robolectric as the host, on an 800x480
 * landscape screen, writes what the screen shows to target/screen.png, then closes it.
 * Run it with: mvn test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameStart
{
	/** Binds the Market stand-in for the Market's bind intent, as the Market app would answer it. */
	public static MarketBillingService bindMarket()
	{
		MarketBillingService pMarket = Robolectric.setupService(MarketBillingService.class);
		// The action and package are the same as Consts.MARKET_BILLING_SERVICE_ACTION and
		// MARKET_PACKAGE, which BillingService binds with.
		Intent pBind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(pBind,
			new ComponentName("com.android.vending", MarketBillingService.class.getName()), pMarket.onBind(pBind));
		return pMarket;
	}

	/** Creates, starts, resumes and shows the game, and creates its surface. */
	public static ActivityController<HardwoodHearts> launch()
	{
		// The window is given focus, as on a device once the window shows.
		ActivityController<HardwoodHearts> pController = Robolectric.buildActivity(HardwoodHearts.class).setup().windowFocusChanged(true);
		SurfaceView pSurface = surface(pController.get());
		ShadowSurfaceView.FakeSurfaceHolder pHolder = shadowOf(pSurface).getFakeSurfaceHolder();
		// surfaceCreated is sent to each registered callback, as the system would do when the
		// surface appears.
		for (SurfaceHolder.Callback pCallback : pHolder.getCallbacks())
			pCallback.surfaceCreated(pHolder);
		// This runs what the start posted to the main looper before the controller is returned.
		ShadowLooper.idleMainLooper();
		return pController;
	}

	/** The splash stays deleted for every later activity of the process; a new test is a new process. */
	public static void resetSplash()
	{
		try
		{
			// Reflection is needed because the field is private and static, so its value outlives
			// one activity.
			java.lang.reflect.Field pField = com.melririx.rogue.RogueActivity.class.getDeclaredField("s_bSplashDeleted");
			pField.setAccessible(true);
			pField.setBoolean(null, false);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static SurfaceView surface(HardwoodHearts pGame)
	{
		// The surface view is the layout's first child, which HardwoodHeartsTest checks.
		return (SurfaceView) ((ViewGroup) pGame.findViewById(R.id.mainLayout)).getChildAt(0);
	}

	@Test
	public void start() throws Exception
	{
		Engine.listen();
		bindMarket();
		ActivityController<HardwoodHearts> pController = launch();
		View pScreen = pController.get().getWindow().getDecorView();
		// The bitmap takes the size of the decor view as laid out under this class's qualifiers.
		Bitmap pShot = Bitmap.createBitmap(pScreen.getWidth(), pScreen.getHeight(), Bitmap.Config.ARGB_8888);
		pScreen.draw(new Canvas(pShot));
		try (FileOutputStream pFile = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality value 100 has no effect.
			pShot.compress(Bitmap.CompressFormat.PNG, 100, pFile);
		}
		pController.pause().stop().destroy();
		System.out.println("start: screen " + pShot.getWidth() + "x" + pShot.getHeight() + " written to target/screen.png");
	}
}
