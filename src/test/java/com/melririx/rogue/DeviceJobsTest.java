/*
 * Exercises RogueActivity's device-facing helpers under Robolectric: packing glyphs into a font
 * page, the audio thread, shared files on external storage, asset lookup and copying, and the
 * device values the game reports. Most tests launch the game through GameStart, then change
 * shadowed device state between calls to see how each helper reacts.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.melririx.hearts.GameStart;
import com.melririx.hearts.HardwoodHearts;
import com.nvidia.devtech.NvGLES2Activity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DeviceJobsTest
{
	/**
	 * Matches the packaged deck.txt asset and also serves as save data in the shared-file test.
	 */
	private static final byte[] DECK = "hearts deck: 2 3 4 5 6 7 8 9 10 J Q K A\n".getBytes(StandardCharsets.UTF_8);

	@Test
	public void fontBuilderPacksGlyphsIntoThePageAndWraps()
	{
		// A 64 by 48 page with one byte per pixel.
		ByteBuffer pBytes = ByteBuffer.allocate(64 * 48);
		FontBuilder pFont = new FontBuilder(16, 64, 48, 32, pBytes);
		// Only bounded, since exact font metrics depend on the runtime.
		assertTrue(pFont.m_nFontHeight > 10 && pFont.m_nFontHeight < 24);
		String sText = "WWWWWWWWWWWWWWWWWWWW";
		int nPlaced = pFont.RenderGlyphs(sText, 0, 0);
		// The page fills before all 20 characters fit, so RenderGlyphs returns how many it placed.
		assertTrue(nPlaced > 4 && nPlaced < sText.length());
		int[] m = pFont.m_naGlyphMetrics;
		int nWidth = m[2];
		// Each glyph has five ints, starting with x and y. The first glyph is at 0,0 with its
		// width at index 2 and index 4 at least that width. The second glyph starts at x equal to
		// that width.
		assertTrue(nWidth > 8 && m[4] >= nWidth);
		assertEquals(List.of(0, 0, nWidth), List.of(m[0], m[1], m[5]));
		// For example, a width of 12 gives 64 / 12 = 5 glyphs per row.
		int nPerRow = 64 / nWidth;
		// Glyph nPerRow starts the second row at x 0, one font height down; with 5 per row its x
		// is m[25] and its y is m[26].
		assertEquals(List.of(0, pFont.m_nFontHeight), List.of(m[nPerRow * 5], m[nPerRow * 5 + 1]));
		// Rows that fit times glyphs per row; for example, a height of 16 gives 48 / 16 = 3 rows
		// of 5, so 15 placed.
		assertEquals(48 / pFont.m_nFontHeight * nPerRow, nPlaced);
		byte[] pPage = pBytes.array();
		int nInked = 0;
		for (byte b : pPage)
			nInked += b != 0 ? 1 : 0;
		assertTrue(nInked > 100);

		// Starting one pixel too low for a full glyph places nothing, and the cursor stays where
		// the call put it.
		assertEquals(0, pFont.RenderGlyphs("W", 0, 48 - pFont.m_nFontHeight + 1));
		assertEquals(List.of(0, 48 - pFont.m_nFontHeight + 1), List.of(pFont.m_nCursorX, pFont.m_nCursorY));

		ByteBuffer pNew = ByteBuffer.allocate(32 * 32);
		Arrays.fill(pNew.array(), (byte) 0x80);
		// Swaps in a 32 by 32 buffer filled with 0x80; the bitmap takes the new width and shows
		// that byte as alpha.
		pFont.UpdateImage(pNew, 32, 32);
		assertEquals(List.of(32, 0x80), List.of(pFont.m_pBmp.getWidth(), Color.alpha(pFont.m_pBmp.getPixel(5, 5))));
		assertEquals(1, pFont.RenderGlyphs("i", 0, 0));
		// Later glyphs draw into the new buffer.
		assertEquals(pNew, pFont.m_pBmpBytes);
	}

	@Test
	public void audioRunsOneThreadUntilStopped() throws Exception
	{
		RogueAudioTrack.Start();
		// A second Start while running must not add a thread.
		RogueAudioTrack.Start();
		Thread.sleep(100);
		assertTrue(RogueAudioTrack.s_bRunning);
		// Audio threads are counted by a class name ending in RogueAudioTrackTask.
		assertEquals(1, audioThreads());
		RogueAudioTrack.Stop();
		// Stop clears the flag at once; the thread is gone within the following wait.
		assertFalse(RogueAudioTrack.s_bRunning);
		Thread.sleep(100);
		assertEquals(0, audioThreads());

		// When play fails, the thread must leave s_bRunning false.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		RogueAudioTrack.Start();
		Thread.sleep(100);
		assertFalse(RogueAudioTrack.s_bRunning);
	}

	private static long audioThreads()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("RogueAudioTrackTask")).count();
	}

	@Test
	public void sharedFilesNeedMountedStorage()
	{
		HardwoodHearts pGame = GameStart.launch().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(pGame.WriteSharedFile("progress.sav", DECK));
		assertArrayEquals(DECK, pGame.ReadSharedFile("progress.sav"));
		// The file is stored under SHARED_DIR in external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), RogueActivity.SHARED_DIR + "progress.sav").isFile());
		// A missing file reads as null, not as an empty array.
		assertNull(pGame.ReadSharedFile("missing.sav"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage refuses the write but still reads, so the earlier content survives.
		assertFalse(pGame.WriteSharedFile("progress.sav", new byte[] { 1 }));
		assertArrayEquals(DECK, pGame.ReadSharedFile("progress.sav"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(pGame.WriteSharedFile("progress.sav", DECK));
		// With storage removed, even an existing file reads as null.
		assertNull(pGame.ReadSharedFile("progress.sav"));
	}

	@Test
	public void assetsAreFoundInThePackageAndCopied() throws Exception
	{
		HardwoodHearts pGame = GameStart.launch().get();
		// The asset is found inside the package file: reading nLength bytes at nOffset of
		// strPackagePath gives its content.
		RogueActivity.AssetData pData = pGame.GetAssetData("deck.txt");
		assertEquals(DECK.length, pData.nLength);
		byte[] pRead = new byte[DECK.length];
		try (RandomAccessFile pPackage = new RandomAccessFile(pData.strPackagePath, "r"))
		{
			pPackage.seek(pData.nOffset);
			pPackage.readFully(pRead);
		}
		assertArrayEquals(DECK, pRead);
		// An unknown asset gives null here, while CopyAssetToFilesystem throws IOException for the
		// same name.
		assertNull(pGame.GetAssetData("no-such-asset"));

		File pCopy = new File(pGame.getFilesDir(), "deck-copy.txt");
		assertTrue(pGame.CopyAssetToFilesystem("deck.txt", pCopy.getPath()));
		assertArrayEquals(DECK, Files.readAllBytes(pCopy.toPath()));
		try
		{
			pGame.CopyAssetToFilesystem("no-such-asset", pCopy.getPath());
			fail("a missing asset must throw");
		}
		catch (IOException e)
		{
			// expected
		}
	}

	@Test
	public void systemInfoAndConfigDescribeTheDevice() throws Exception
	{
		// Set before launch so that the launched game reports these values.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ShadowBuild.setManufacturer("Melririx");
		ShadowBuild.setProduct("table");
		ShadowBuild.setModel("Droid");
		HardwoodHearts pGame = GameStart.launch().get();
		// The model string joins manufacturer, product and model with spaces.
		assertEquals(List.of(pGame.getFilesDir().getCanonicalPath(), Environment.getExternalStorageDirectory().getAbsolutePath(),
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.melririx.hearts/files/", "a1b2c3", "Melririx table Droid"),
			List.of(pGame.m_sFilesDir, pGame.m_sExternalFilesDir, pGame.m_sPrivateExternalFilesDir, pGame.m_sAndroidID, pGame.m_sAndroidModel));
		// The mdpi qualifier gives medium density, 800 by 480 pixels and 160 dpi on both axes.
		assertEquals(List.of(RogueActivity.RPR_ANDROID_SCREEN_DENSITY_MEDIUM, 800, 480, 160f, 160f), List.of(pGame.m_nAndroidScreenDensity,
			pGame.m_nAndroidDisplayWidth, pGame.m_nAndroidDisplayHeight, pGame.GetDisplayXDpi(), pGame.GetDisplayYDpi()));
		JSONObject pConfig = new JSONObject(pGame.GetConfig());
		// On this generic device every flag is false and no texture sizes appear.
		assertEquals("{\"AndroidRequireTegra\":false,\"AndroidPromoteTegra\":false,\"AndroidHasCamera\":false,\"ShadowsOffScreen\":false,\"Force32BitHardware\":false}",
			pConfig.toString());

		ShadowBuild.setModel("Nexus S");
		java.lang.reflect.Field pRenderer = NvGLES2Activity.class.getDeclaredField("m_sGL_RENDERER");
		pRenderer.setAccessible(true);
		// Changes the private renderer name by reflection; GetConfig reads the model and renderer
		// again on each call.
		pRenderer.set(pGame, "PowerVR SGX 540");
		pConfig = new JSONObject(pGame.GetConfig());
		// With this model and renderer, both texture sizes are 512 and the Force32BitHardware key
		// is absent.
		assertEquals(List.of(false, 512, 512, false), List.of(pConfig.getBoolean("ShadowsOffScreen"), pConfig.getInt("CardTextureSize"),
			pConfig.getInt("GameTextureSize"), pConfig.has("Force32BitHardware")));

		String[][] pDensities = { { "ldpi", "0" }, { "hdpi", "2" } };
		for (String[] pDensity : pDensities)
		{
			// "+" adds the density to the current qualifiers; ldpi reports 0 and hdpi reports 2.
			RuntimeEnvironment.setQualifiers("+" + pDensity[0]);
			assertEquals(pDensity[0], Integer.parseInt(pDensity[1]), GameStart.launch().get().m_nAndroidScreenDensity);
		}
	}

	@Test
	public void localeCameraAndNetworkAreReported()
	{
		HardwoodHearts pGame = GameStart.launch().get();
		// With the shadowed defaults, the game reports the three-letter codes eng and USA, no
		// camera, and a connected network.
		assertEquals(List.of("eng", "USA", false, true, true), List.of(pGame.GetLanguageCode(), pGame.GetCountryCode(), pGame.HasCamera(),
			pGame.IsNetworkConnected(), pGame.HasNetworkStatePermission()));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
		ConnectivityManager pConnectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the game reports not connected, but still has the permission to
		// check.
		shadowOf(pConnectivity).setActiveNetworkInfo(null);
		assertEquals(List.of(true, false, true), List.of(pGame.HasCamera(), pGame.IsNetworkConnected(), pGame.HasNetworkStatePermission()));
	}
}
