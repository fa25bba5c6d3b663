/*
 * Robolectric tests that drive a HardwoodHearts activity through the methods the engine calls on
 * it and through Android input, intents and lifecycle. Each test checks the resulting views,
 * windows and started intents, and it checks the event strings that the Engine test helper
 * records. setUp clears the splash state, starts Engine listening before the launch, then calls
 * heard() to drain what the launch produced, so each test starts with an empty record. Tests use
 * Engine.heard() in the same way, as a drain between steps.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.melririx.hearts.Engine;
import com.melririx.hearts.GameStart;
import com.melririx.hearts.HardwoodHearts;
import com.nvidia.devtech.NvGLES2Activity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreenJobsTest
{
	private ActivityController<HardwoodHearts> m_pController;
	private HardwoodHearts m_pGame;
	private OurEditTextBox m_pBox;

	@Before
	public void setUp()
	{
		// DeleteSplash state outlives a single activity, so it is reset here; otherwise one test's
		// deleted splash would carry into the next.
		GameStart.resetSplash();
		Engine.listen();
		m_pController = GameStart.launch();
		m_pGame = m_pController.get();
		m_pBox = m_pGame.m_EditTextBox;
		Engine.heard();
	}

	@Test
	public void softKeyboardShowsTheBoxAsAskedAndOnlyWhenNotFocused()
	{
		// The arguments are text, hint, action label, input kind, maximum length, a flag, y
		// position and height. 129 is text class plus the password variation, and 6 is
		// IME_ACTION_DONE.
		assertTrue(m_pGame.ShowSoftKeyboard("abc", "Your name", "Done", "Password", 0, false, -1, 30));
		assertEquals(List.of(View.VISIBLE, "abc", "Your name", 129, 6, true), List.of(m_pBox.getVisibility(),
			m_pBox.getText().toString(), m_pBox.getHint().toString(), m_pBox.getInputType(), m_pBox.getImeOptions(), m_pBox.hasFocus()));
		// A maximum length of 0 turns into a 4096-character filter.
		assertEquals(4096, ((InputFilter.LengthFilter) m_pBox.getFilters()[0]).getMax());
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) m_pBox.getLayoutParams();
		// A y of -1 puts the box at the bottom: surface height minus the height of 30.
		assertEquals(List.of(0, GameStart.surface(m_pGame).getHeight() - 30, 10, 30), List.of(p.x, p.y, p.width, p.height));
		// Refused while the box has focus with the flag false, and the text stays "abc".
		assertFalse(m_pGame.ShowSoftKeyboard("other", "", "Send", "Email", 5, false, 40, 5));
		assertEquals("abc", m_pBox.getText().toString());

		// Expected input types: Email is text plus the email variation (1|0x20). MultiLine is text
		// plus long message plus both multi-line flags (1|0x50|0x20000|0x40000). Number is the
		// number class. Any unknown name falls back to plain text.
		String[][] pCases = { { "Email", "33" }, { "MultiLine", "393297" }, { "Number", "2" }, { "Anything", "1" } };
		for (String[] pCase : pCases)
		{
			// With the flag true, each call succeeds even though the box was focused by the first
			// call.
			assertTrue(m_pGame.ShowSoftKeyboard("", "", "Send", pCase[0], 8, true, 40, 5));
			assertEquals(pCase[0], Integer.parseInt(pCase[1]), m_pBox.getInputType());
		}
		// 4 is IME_ACTION_SEND. An asked height of 5 comes out as 10, while 30 earlier stayed 30.
		assertEquals(List.of(4, 8, 40, 10), List.of(m_pBox.getImeOptions(), ((InputFilter.LengthFilter) m_pBox.getFilters()[0]).getMax(),
			((AbsoluteLayout.LayoutParams) m_pBox.getLayoutParams()).y, m_pBox.getLayoutParams().height));
		// Apart from selection changes, showing the box sends nothing to the engine.
		assertEquals(List.of(), Engine.heardExcept("onSelectionChanged"));
	}

	@Test
	public void typingAndSubmittingTheBoxReachTheEngine()
	{
		m_pGame.ShowSoftKeyboard("ab", "", "Done", "Text", 0, false, 0, 20);
		// Putting the cursor at the end and then draining means only the append's events are
		// checked next.
		m_pBox.setSelection(2);
		Engine.heard();
		// Each edit is expected to report the whole text, followed by the new selection, 3,3 after
		// "abc".
		m_pBox.getText().append("c");
		assertEquals(List.of("OtherEvent OnSofttextUpdate:abc", "OtherEvent onSelectionChanged:3,3"), Engine.heard().subList(0, 2));

		// Enter submits the text, then the box is hidden, emptied and unfocused.
		m_pBox.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(List.of("OtherEvent OnSofttext:abc", "OtherEvent onSelectionChanged:3,3"), Engine.heard().subList(0, 2));
		assertEquals(List.of(View.INVISIBLE, "", false), List.of(m_pBox.getVisibility(), m_pBox.getText().toString(), m_pBox.hasFocus()));

		m_pGame.ShowSoftKeyboard("xy", "", "Send", "Text", 0, false, 0, 20);
		// 4 is IME_ACTION_SEND, and it is expected to submit "xy" just as Enter does.
		m_pBox.onEditorAction(4);
		m_pGame.ShowSoftKeyboard("hello", "", "Done", "Text", 0, false, 0, 20);
		m_pGame.SetSoftKeyboardTextSelection(1, 4);
		m_pBox.clearFocus();
		m_pGame.ShowSoftKeyboard("abc", "", "Done", "Text", 0, false, 0, 20);
		// A selection from 5 to 99 on "abc" is expected to be clamped to 3,3.
		m_pGame.SetSoftKeyboardTextSelection(5, 99);
		List<String> pHeard = Engine.heard();
		// containsAll is used because other events may arrive among these.
		assertTrue(pHeard.toString(), pHeard.containsAll(List.of("OtherEvent OnSofttext:xy", "OtherEvent OnSofttext:hello",
			"OtherEvent onSelectionChanged:1,4", "OtherEvent OnSofttextLostFocus", "OtherEvent onSelectionChanged:3,3")));
		assertEquals(List.of(3, 3), List.of(m_pBox.getSelectionStart(), m_pBox.getSelectionEnd()));

		m_pGame.HideSoftKeyboard();
		assertEquals(List.of(View.INVISIBLE, ""), List.of(m_pBox.getVisibility(), m_pBox.getText().toString()));
		// Hiding the box sends neither submit nor lost-focus text events.
		assertFalse(Engine.heard().toString().contains("OnSofttext"));
	}

	@Test
	public void inGameBrowserLoadsShowsLabelsAndReturnsToTheGame()
	{
		assertTrue(m_pGame.LaunchBrowser("http://news.example/", "Play", "Previous"));
		// The browser is started for a result, and the page is then built from that same intent.
		ShadowActivity.IntentForResult pStarted = shadowOf(m_pGame).getNextStartedActivityForResult();
		assertEquals(WebKitActivity.class.getName(), pStarted.intent.getComponent().getClassName());
		WebKitActivity pPage = Robolectric.buildActivity(WebKitActivity.class, pStarted.intent).setup().get();
		WebView pView = pPage.findViewById(R.id.webview);
		assertEquals("http://news.example/", shadowOf(pView).getLastLoadedUrl());
		assertEquals("Play", ((Button) pPage.findViewById(R.id.ReturnToGameButton)).getText().toString());
		assertEquals("Previous", ((Button) pPage.findViewById(R.id.BackButton)).getText().toString());

		// Returning true means the WebView client loads the link in the same view rather than
		// leaving the app.
		assertTrue(shadowOf(pView).getWebViewClient().shouldOverrideUrlLoading(pView, "http://news.example/2"));
		assertEquals("http://news.example/2", shadowOf(pView).getLastLoadedUrl());
		// With history, Back goes back in the page and does not close it.
		shadowOf(pView).setCanGoBack(true);
		pPage.findViewById(R.id.BackButton).performClick();
		assertEquals(1, shadowOf(pView).getGoBackInvocations());
		assertFalse(pPage.isFinishing());

		// Without history, Back closes the page with RESULT_OK.
		shadowOf(pView).setCanGoBack(false);
		pPage.findViewById(R.id.BackButton).performClick();
		assertTrue(pPage.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pPage).getResultCode());

		// Both the return button and the hardware Back key are expected to close the page with
		// RESULT_OK.
		for (int nWay = 0; nWay < 2; nWay++)
		{
			pPage = Robolectric.buildActivity(WebKitActivity.class, pStarted.intent).setup().get();
			if (nWay == 0)
				pPage.findViewById(R.id.ReturnToGameButton).performClick();
			else
				pPage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(pPage.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(pPage).getResultCode());
		}
	}

	@Test
	public void screenControlTakesEffectWhenTheEngineSaysSo()
	{
		m_pGame.SetFullScreen(true);
		int nFlags = m_pGame.getWindow().getAttributes().flags;
		m_pGame.OnPostRender();
		assertEquals(nFlags | WindowManager.LayoutParams.FLAG_FULLSCREEN, m_pGame.getWindow().getAttributes().flags);
		m_pGame.SetFullScreen(false);
		m_pGame.OnPostRender();
		int nNewFlags = m_pGame.getWindow().getAttributes().flags;
		// Masking both bits checks that leaving full screen sets FORCE_NOT_FULLSCREEN and clears
		// FULLSCREEN.
		assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, nNewFlags & (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN));

		AbsoluteLayout pLayout = m_pGame.findViewById(R.id.mainLayout);
		// After the device events, the logo splash is gone and the engine has heard both events in
		// order.
		m_pGame.OnDeviceCreated();
		m_pGame.OnDeviceLost();
		assertEquals(View.GONE, pLayout.findViewWithTag("SplashNvidiaLogo").getVisibility());
		assertEquals(List.of("OtherEvent OnDeviceCreated", "OtherEvent OnDeviceLost"), Engine.heard());

		RogueActivity.WindowData pData = m_pGame.GetWindowData();
		SurfaceView pSurface = GameStart.surface(m_pGame);
		// 800 by 480 follows from the w800dp-h480dp mdpi qualifiers at one pixel per dp; there is
		// no GL under Robolectric.
		assertEquals(List.of(0, 0, 800, 480, false), List.of(pData.x, pData.y, pData.w, pData.h, pData.bHasGL));
		assertEquals(List.of(800, 480), List.of(pSurface.getWidth(), pSurface.getHeight()));

		m_pGame.DeleteSplash();
		assertNull(pLayout.findViewWithTag("SplashView"));
		// A fresh launch must not bring back a splash that was already deleted.
		HardwoodHearts pNext = GameStart.launch().get();
		assertNull(pNext.findViewById(R.id.mainLayout).findViewWithTag("SplashView"));
	}

	@Test
	public void touchesKeysAndLifecycleReachTheEngine() throws Exception
	{
		m_pGame.onTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 100, 200, 0));
		m_pGame.onTouchEvent(MotionEvent.obtain(1000, 1100, MotionEvent.ACTION_MOVE, 160, 260, 0));
		// The move from 100,200 to 160,260 gives a scroll of -60,-60 (old minus new), and the move
		// is then reported twice.
		assertEquals(List.of("inputEvent 0 100 200", "OnTouchScroll -60 -60", "inputEvent 2 160 260", "inputEvent 2 160 260"), Engine.heard());

		// The private multitouch switch in NvGLES2Activity is set by reflection, after which
		// touches are expected in the multitouch form.
		java.lang.reflect.Field pMultitouch = NvGLES2Activity.class.getDeclaredField("wantsMultitouch");
		pMultitouch.setAccessible(true);
		pMultitouch.setBoolean(m_pGame, true);
		m_pGame.onTouchEvent(MotionEvent.obtain(1000, 1234, MotionEvent.ACTION_DOWN, 30, 40, 0));
		// 0 is ACTION_DOWN and 29 is KEYCODE_A.
		m_pGame.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertNull(m_pGame.onRetainNonConfigurationInstance());
		// Surface callbacks are fired by hand, since Robolectric never destroys the surface
		// itself.
		ShadowSurfaceView.FakeSurfaceHolder pHolder = shadowOf(GameStart.surface(m_pGame)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback pCallback : pHolder.getCallbacks())
			pCallback.surfaceDestroyed(pHolder);
		m_pController.windowFocusChanged(false).pause().stop().restart().start().resume();
		// No onStart event is expected, and selection events at 0,0 are filtered out.
		assertEquals(List.of("ourmultitouchEvent 0 0 1 30 40 2 1234", "keyEvent 0 29", "KeepApi", "OtherEvent surfaceDestroyed",
			"OtherEvent onWindowFocusChanged:FALSE", "OtherEvent onPause", "OtherEvent onStop", "OtherEvent onRestart", "OtherEvent onResume"), Engine.heardExcept("onSelectionChanged:0,0"));
	}

	@Test
	public void outsideIntentsAreStartedAsAsked()
	{
		m_pGame.ViewURI("http://hearts.example/help");
		Intent pIntent = shadowOf(m_pGame).getNextStartedActivity();
		assertEquals(List.of(Intent.ACTION_VIEW, Uri.parse("http://hearts.example/help")), List.of(pIntent.getAction(), pIntent.getData()));

		assertTrue(m_pGame.ShareMessage("My score", "I won at hearts", "Share with"));
		pIntent = shadowOf(m_pGame).getNextStartedActivity();
		Intent pSend = pIntent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(List.of(Intent.ACTION_CHOOSER, "Share with", Intent.ACTION_SEND, "text/plain", "My score", "I won at hearts"),
			List.of(pIntent.getAction(), pIntent.getCharSequenceExtra(Intent.EXTRA_TITLE), pSend.getAction(), pSend.getType(),
				pSend.getStringExtra(Intent.EXTRA_SUBJECT), pSend.getStringExtra(Intent.EXTRA_TEXT)));

		assertTrue(m_pGame.LaunchIntent("android.settings.WIFI_SETTINGS", Intent.CATEGORY_DEFAULT));
		pIntent = shadowOf(m_pGame).getNextStartedActivity();
		assertEquals("android.settings.WIFI_SETTINGS", pIntent.getAction());
		assertTrue(pIntent.hasCategory(Intent.CATEGORY_DEFAULT));

		m_pGame.InstallApk("file:///sdcard/hearts.apk");
		pIntent = shadowOf(m_pGame).getNextStartedActivity();
		assertEquals(List.of(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "file:///sdcard/hearts.apk"),
			List.of(pIntent.getAction(), pIntent.getType(), pIntent.getDataString()));

		// Without the camera feature no picture is attempted; the feature is then switched on in
		// the shadow package manager.
		assertFalse(m_pGame.TakePicture());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
		assertTrue(m_pGame.TakePicture());
		ShadowActivity.IntentForResult pCamera = shadowOf(m_pGame).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", pCamera.intent.getAction());
		assertEquals(Uri.fromFile(new java.io.File(m_pGame.m_sPrivateExternalFilesDir, "NewCameraPicture.jpg")), pCamera.intent.getParcelableExtra("output"));
		// RESULT_OK and RESULT_CANCELED map to the engine's success and failure events.
		shadowOf(m_pGame).receiveResult(pCamera.intent, Activity.RESULT_OK, null);
		shadowOf(m_pGame).receiveResult(pCamera.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("OtherEvent OnTakePictureOk", "OtherEvent OnTakePictureFailed"), Engine.heard());

		m_pGame.EmulateBackButton();
		assertTrue(m_pGame.isFinishing());
		// A second activity is launched because the first one is already finishing.
		HardwoodHearts pOther = GameStart.launch().get();
		pOther.Abort();
		pIntent = shadowOf(pOther).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, pIntent.getAction());
		assertTrue(pIntent.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(pOther.isFinishing());
	}

	@Test
	public void messageBoxShowsAndFatalErrorEndsTheGame()
	{
		assertTrue(m_pGame.ShowMessageBox("Connection lost", "Network"));
		// Robolectric keeps the last dialog shown, so it can be inspected and clicked.
		AlertDialog pDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(List.of("Network", "Connection lost", "OK"), List.of(shadowOf(pDialog).getTitle().toString(),
			shadowOf(pDialog).getMessage().toString(), pDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
		pDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work runs only once the main looper is idled.
		ShadowLooper.idleMainLooper();
		assertFalse(pDialog.isShowing());

		// The title "Fatal Error" changes what OK does.
		m_pGame.ShowMessageBox("Out of memory", "Fatal Error");
		pDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		try
		{
			pDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// fail throws an AssertionError, which the catch below also takes, but its message
			// then fails the check, so the test still fails if OK does not throw.
			fail("OK under Fatal Error must end the game");
		}
		catch (Error e)
		{
			assertEquals("Finish_Please!", e.getMessage());
		}
	}
}
