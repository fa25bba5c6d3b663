/*
 * Tests RogueHttpClient against a JDK HttpServer on a free loopback port. Each test performs a
 * request, polls the client's status fields until it ends in success or error, then compares those
 * fields with what the server's handler recorded. The handler records into a map keyed by path and
 * header name, and it picks its reply by path: a bodiless 404, a gzip-packed body, a long slow
 * stream, or a plain body that also sets cookies on /login. setUp launches the game before
 * anything else so the cookie store's file path can be built.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melririx.hearts.GameStart;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HttpJobsTest
{
	private HttpServer m_pServer;
	private String m_sBase;
	/**
	 * Written on server threads and read on the test thread. A header the client did not send is
	 * stored as the string "null", because of String.valueOf.
	 */
	private final Map<String, String> m_pSeen = new ConcurrentHashMap<String, String>();

	@Before
	public void setUp() throws IOException
	{
		// The game sets the package name that the shared cookie store's file path is made from.
		GameStart.launch();
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		m_pServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context at the root catches every path the tests use.
		m_pServer.createContext("/", this::serve);
		m_pServer.start();
		m_sBase = "http://127.0.0.1:" + m_pServer.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		m_pServer.stop(0);
	}

	private void serve(HttpExchange pExchange) throws IOException
	{
		// Headers and body are recorded before the reply is sent, so a test can read them as soon
		// as the client finishes.
		String sPath = pExchange.getRequestURI().getPath();
		for (String sName : List.of("User-Agent", "X-Game", "Content-Type", "Cookie", "Accept-Encoding"))
			m_pSeen.put(sPath + " " + sName, String.valueOf(pExchange.getRequestHeaders().getFirst(sName)));
		// This key appears only when a request actually reached the server; the PUT check relies
		// on its absence.
		m_pSeen.put(sPath + " body", new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] pBody = ("reply to " + sPath).getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().add("X-Server", "hearts");
		if (sPath.equals("/missing"))
		{
			// A length of -1 tells HttpServer that no body follows.
			pExchange.sendResponseHeaders(404, -1);
		}
		else if (sPath.equals("/gzip"))
		{
			ByteArrayOutputStream pPacked = new ByteArrayOutputStream();
			// Closing the GZIP stream writes its trailer, so the size read on the next lines is
			// the full packed length.
			try (GZIPOutputStream pZip = new GZIPOutputStream(pPacked)) { pZip.write(pBody); }
			pExchange.getResponseHeaders().add("Content-Encoding", "gzip");
			pExchange.sendResponseHeaders(200, pPacked.size());
			pExchange.getResponseBody().write(pPacked.toByteArray());
		}
		else if (sPath.equals("/slow"))
		{
			// A length of 0 makes HttpServer send a chunked reply of unknown total size.
			pExchange.sendResponseHeaders(200, 0);
			OutputStream pOut = pExchange.getResponseBody();
			try
			{
				// 300 chunks of 4096 bytes is 1,228,800 bytes at 20 ms apiece, at least six
				// seconds, so the abort test stops it midway.
				for (int i = 0; i < 300; i++)
				{
					pOut.write(new byte[4096]);
					pOut.flush();
					Thread.sleep(20);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// The client went away.
			}
		}
		else
		{
			// The US locale keeps day and month names in English whatever the default locale is.
			// The expiry is one day ahead, so these cookies are persistent.
			String sExpires = DateTimeFormatter.ofPattern("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1));
			// Thirty cookies, c0 to c29, each with a value of 40 'v' characters.
			for (int i = 0; sPath.equals("/login") && i < 30; i++)
				pExchange.getResponseHeaders().add("Set-Cookie", "c" + i + "=" + "v".repeat(40) + "; Path=/; Expires=" + sExpires);
			// tmp has no Expires, so it is a session cookie: it is expected back on the next
			// request but not among the stored cookies.
			if (sPath.equals("/login"))
				pExchange.getResponseHeaders().add("Set-Cookie", "tmp=1; Path=/");
			pExchange.sendResponseHeaders(200, pBody.length);
			pExchange.getResponseBody().write(pBody);
		}
		pExchange.close();
	}

	/** Performs as the engine would, then waits for the background task, idling the main looper. */
	private static RogueHttpClient perform(String sUrl, String sMethod, String sFile, boolean bSave, byte[] pPost, String sHeaders)
		throws InterruptedException
	{
		RogueHttpClient pClient = new RogueHttpClient();
		// "B0undary" is the multipart boundary that the client is expected to put into
		// Content-Type for POST.
		assertTrue(pClient.Perform(sUrl, sMethod, sFile, "B0undary", bSave, pPost, sHeaders, "HeartsAgent/2.1"));
		waitFor(pClient);
		return pClient;
	}

	private static void waitFor(RogueHttpClient pClient) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about ten seconds. Idling the main looper lets work posted
		// to the main thread run under Robolectric. A timeout does not fail here; the asserts that
		// follow catch it.
		for (int i = 0; i < 1000 && pClient.m_nStatus != RogueHttpClient.STATUS_ERROR && pClient.m_nStatus != RogueHttpClient.STATUS_SUCCESSFUL; i++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String data(RogueHttpClient pClient)
	{
		// Only the first m_nDataLen bytes are reply data.
		return new String(pClient.m_pData, 0, pClient.m_nDataLen, StandardCharsets.UTF_8);
	}

	@Test
	public void getAndPostLeaveTheReplyInTheClient() throws Exception
	{
		RogueHttpClient pClient = perform(m_sBase + "/scores", "GET", "", false, null, "{\"X-Game\": \"hearts\"}");
		// "reply to /scores" is 16 bytes, so the total size equals the data length.
		assertEquals(List.of(RogueHttpClient.STATUS_SUCCESSFUL, 200, "reply to /scores", 16), List.of(pClient.m_nStatus, pClient.m_nHttpStatus, data(pClient), pClient.m_nTotalSize));
		assertTrue(pClient.m_strHeaders, pClient.m_strHeaders.toLowerCase().contains("x-server: hearts"));
		// gzip is expected in Accept-Encoding even though the caller did not ask for it.
		assertEquals(List.of("HeartsAgent/2.1", "hearts", "gzip"), List.of(m_pSeen.get("/scores User-Agent"), m_pSeen.get("/scores X-Game"), m_pSeen.get("/scores Accept-Encoding")));

		// The method is given in lower case and the header string is not JSON; the request is
		// still expected to succeed.
		pClient = perform(m_sBase + "/submit", "post", "", false, "--B0undary\r\nscore=12\r\n--B0undary--".getBytes(StandardCharsets.UTF_8), "not json");
		assertEquals(List.of(RogueHttpClient.STATUS_SUCCESSFUL, "reply to /submit"), List.of(pClient.m_nStatus, data(pClient)));
		assertEquals("multipart/form-data; boundary=B0undary", m_pSeen.get("/submit Content-Type"));
		assertEquals("--B0undary\r\nscore=12\r\n--B0undary--", m_pSeen.get("/submit body"));

		pClient = perform(m_sBase + "/gzip", "GET", "", false, null, null);
		assertEquals("reply to /gzip", data(pClient));
	}

	@Test
	public void replyGoesToTheFileAndToMemoryOnlyWhenAsked() throws Exception
	{
		File pFile = File.createTempFile("reply", ".bin");
		RogueHttpClient pClient = perform(m_sBase + "/file", "GET", pFile.getPath(), false, null, null);
		// 14 is the length of "reply to /file": the length is counted even when the data goes only
		// to the file and m_pData stays null.
		assertEquals(List.of(RogueHttpClient.STATUS_SUCCESSFUL, 14), List.of(pClient.m_nStatus, pClient.m_nDataLen));
		assertNull(pClient.m_pData);
		assertEquals("reply to /file", Files.readString(pFile.toPath()));

		// With bSave true the same reply is expected both in memory and in the file.
		pClient = perform(m_sBase + "/both", "GET", pFile.getPath(), true, null, null);
		assertEquals("reply to /both", data(pClient));
		assertEquals("reply to /both", Files.readString(pFile.toPath()));
	}

	@Test
	public void failuresEndInStatusError() throws Exception
	{
		RogueHttpClient pClient = perform(m_sBase + "/missing", "GET", "", false, null, null);
		assertEquals(List.of(RogueHttpClient.STATUS_ERROR, 404, "HTTP 404"), List.of(pClient.m_nStatus, pClient.m_nHttpStatus, pClient.m_strError));

		// An unsupported method ends in error, and the absent body key shows that nothing reached
		// the server.
		pClient = perform(m_sBase + "/scores", "PUT", "", false, null, null);
		assertEquals(RogueHttpClient.STATUS_ERROR, pClient.m_nStatus);
		assertFalse(m_pSeen.containsKey("/scores body"));

		int nClosedPort;
		// The socket is opened only to learn a free port and is closed at once, so connecting to
		// that port is expected to fail with HTTP status 0.
		try (ServerSocket pSocket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			nClosedPort = pSocket.getLocalPort();
		}
		pClient = perform("http://127.0.0.1:" + nClosedPort + "/", "GET", "", false, null, null);
		assertEquals(List.of(RogueHttpClient.STATUS_ERROR, 0), List.of(pClient.m_nStatus, pClient.m_nHttpStatus));

		pClient = new RogueHttpClient();
		// Called directly rather than through perform, so the test can abort while data is still
		// arriving.
		pClient.Perform(m_sBase + "/slow", "GET", "", "", false, null, null, "HeartsAgent/2.1");
		// Waits up to about five seconds for the first bytes, so Shutdown hits a transfer in
		// progress.
		for (int i = 0; i < 500 && pClient.m_nDataLen == 0; i++)
			Thread.sleep(10);
		pClient.Shutdown();
		waitFor(pClient);
		assertEquals(List.of(RogueHttpClient.STATUS_ERROR, "Aborted"), List.of(pClient.m_nStatus, pClient.m_strError));
		assertNull(pClient.m_pData);
	}

	@Test
	public void cookiesAreSentBackAndKeptInTheirFile() throws Exception
	{
		File pDir = new File(String.format("/data/data/%s/Data", RogueActivity.m_sPackageName));
		// bMade is true only when this test created the folder, so the cleanup removes only
		// folders it made.
		boolean bMade = !pDir.isDirectory() && pDir.mkdirs();
		try
		{
			perform(m_sBase + "/login", "GET", "", false, null, null);
			perform(m_sBase + "/play", "GET", "", false, null, null);
			// One or more of the thirty persistent cookies come first, and the session cookie tmp
			// comes last.
			assertTrue(m_pSeen.get("/play Cookie"), m_pSeen.get("/play Cookie").matches("(c\\d+=v{40}; )+tmp=1"));

			// A new store reads the cookies back from the file.
			List<Cookie> pCookies = new RogueCookieStore().getCookies();
			assertEquals(30, pCookies.stream().filter(c -> c.getName().matches("c\\d+") && c.getDomain().equals("127.0.0.1")).count());
			// Thirty in all means tmp was not kept.
			assertEquals(30, pCookies.size());
		}
		finally
		{
			new File(pDir, "Cookies.txt").delete();
			if (bMade)
			{
				pDir.delete();
				// Removes the Data folder and then the package folder above it.
				pDir.getParentFile().delete();
			}
		}
	}
}
