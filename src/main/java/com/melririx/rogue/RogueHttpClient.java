/*
 * Runs one GET or POST off the calling thread and leaves every result in this object's fields for
 * a caller to poll. Perform copies its inputs into fields, sets STATUS_CONNECTING and starts an
 * AsyncTask. The task's background step builds the request, adds headers, sends it with a cookie
 * store shared by all instances, then streams the body into a growing byte array, a file, or both.
 * The error code, HTTP status and text are written there too. The terminal status is set only in
 * onPostExecute. Shutdown sets an abort flag that the read loop checks, then polls m_nStatus.
 */
package com.melririx.rogue;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class RogueHttpClient
{
	/// Fetch Status variables
	public static final int STATUS_IDLE = 0;
	/**
	 * Status moves from IDLE to CONNECTING in Perform, to RCV_DATA once response headers arrive,
	 * then to ERROR or SUCCESSFUL in onPostExecute; RCV_HEADERS is never assigned in this class.
	 */
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_RCV_HEADERS = 2;
	public static final int STATUS_RCV_DATA = 3;
	public static final int STATUS_ERROR = 4;
	public static final int STATUS_SUCCESSFUL = 5;

	/// Error status variables
	public static final int SFetchUrlError_Success = 0;
	/**
	 * m_nError starts each request as SFetchUrlError_Other and becomes Success only for an
	 * unaborted HTTP 200 response.
	 */
	public static final int SFetchUrlError_BadCertDate = 1;
	public static final int SFetchUrlError_BadCertOther = 2;
	public static final int SFetchUrlError_CantConnect = 3;
	public static final int SFetchUrlError_Other = 4;
	
	/// Inputs to Perform()
	String m_strUrl = "", m_strMethod = "", m_strFilePath = "";
	/**
	 * Matters only when a file path is given: it then decides whether the body is also kept in
	 * m_pData.
	 */
	boolean m_bSaveData = false;
	byte [] m_pPostDataBytes = null;
	/**
	 * Holds a JSON object whose keys and values are added as request headers; null skips this
	 * step.
	 */
	String m_strRequestHeaders = "";
	String m_strUserAgent;
	/**
	 * Used only for a POST with a body, as the boundary in its multipart Content-Type.
	 */
	String m_strFormBoundary;
	
	/// Status of everything
	volatile int m_nStatus = STATUS_IDLE;
	/**
	 * Stays 0 until a response arrives or an HttpResponseException reports a code.
	 */
	int m_nHttpStatus = 0;
	/**
	 * Left at -1 unless an IOException occurs while a file path is set, which sets it to 0.
	 */
	int m_nFileStatus = -1;
	/**
	 * Content-Length cast to int; HttpEntity reports -1 when the length is unknown.
	 */
	int m_nTotalSize = 0;
	int m_nError = SFetchUrlError_Other;
	String m_strError = "";
	
	/// HTTP Response Info
	String m_strHeaders = "";
	/**
	 * m_pData is usually larger than the body; only its first m_nDataLen bytes are valid.
	 */
	byte[] m_pData = null;
	int m_nDataLen = 0;
	
	/// Internal variables
	volatile boolean m_bAbort = false;
	/**
	 * Built when the class loads; its constructor reads the cookie file, so
	 * RogueActivity.m_sPackageName must already be set by then.
	 */
	private static RogueCookieStore s_pCookieStore = new RogueCookieStore();
	

	/***** Perform : boolean (String, String, String, String, boolean, byte[], String, String)
	 *****
	 *****		This function starts a background task that performs the download
	 ***/
	public boolean Perform(String strUrl, String strMethod, String strFilePath, String strFormBoundary,
			boolean bSaveData, byte [] pPostDataBytes, String strRequestHeaders, String strUserAgent)
	{
		RogueActivity.Log_d (String.format("RogueHttpClient.Perform(%s, %s, %s, %s, %s, [%d])",
				strUrl, strMethod, strFilePath, strFormBoundary, (bSaveData ? "True" : "False"),
				(pPostDataBytes == null ? 0 : pPostDataBytes.length)));
		
		m_strUrl = strUrl;
		m_strMethod = strMethod;
		m_strFilePath = strFilePath;
		m_strFormBoundary = strFormBoundary;
		m_bSaveData = bSaveData;
		m_pPostDataBytes = pPostDataBytes;
		m_strRequestHeaders = strRequestHeaders;
		m_strUserAgent = strUserAgent;
		// Set before the task starts, so a caller polling right after Perform returns sees
		// CONNECTING, not IDLE.
		m_nStatus = STATUS_CONNECTING;

		// Always returns true; every failure is reported later through the status and error
		// fields.
		new RogueHttpClientTask().execute(this);
		return true;
	}

	
	/***** Shutdown : void (void)
	 *****
	 ***		Aborts the current request and waits for it to shutdown
	****/
	public void Shutdown()
	{
		m_bAbort = true;
		int nWaitCount = 400;
		// Waits for a terminal status for at most 400 passes of a sleep of at least 1 ms each, so
		// roughly 0.4 s or more, then returns anyway.
		while (m_nStatus != STATUS_ERROR && m_nStatus != STATUS_SUCCESSFUL && nWaitCount > 0)
		{
			nWaitCount--;
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// Do Nothing
			}
		}
	}
	

	/**
	 * Static, so the task holds its client only through m_pThis, which onPostExecute clears.
	 */
	private static class RogueHttpClientTask extends AsyncTask<RogueHttpClient, Void, Integer>
	{
		RogueHttpClient m_pThis;
		
		@Override
		protected Integer doInBackground(RogueHttpClient... params)
		{
			int nStatus;
			m_pThis = params[0];
			m_pThis.m_nError = SFetchUrlError_Other;
			DefaultHttpClient pClient = null;
			
			try {
				// Setup the request.  Get or Post
				HttpUriRequest pRequest;				
				// The method is compared case-insensitively; any other method throws an Error,
				// which the catch below turns into STATUS_ERROR.
				if (m_pThis.m_strMethod.compareToIgnoreCase("POST") == 0)
				{
					// Setup a POST request
					HttpPost pPost = new HttpPost(m_pThis.m_strUrl);
					pRequest = pPost;
					
					// Setup the content body
					if (m_pThis.m_pPostDataBytes != null)
					{
						String sContentType = String.format("multipart/form-data; boundary=%s", m_pThis.m_strFormBoundary);
						pPost.setHeader("Content-Type", sContentType);
						ByteArrayEntity pDataEntity = new ByteArrayEntity(m_pThis.m_pPostDataBytes);
						pPost.setEntity(pDataEntity);
					}
					
				} else if(m_pThis.m_strMethod.compareToIgnoreCase("GET") == 0) {
					// Setup a GET request
					pRequest = new HttpGet(m_pThis.m_strUrl);
				} else {
					// We only support GET and POST
					throw new Error("Method not supported: " + m_pThis.m_strUrl);
				}
				
				if(m_pThis.m_strRequestHeaders != null)
				{
					try
					{
						// If the JSON fails to parse, the exception is logged and the request
						// still goes out without the remaining custom headers.
						JSONObject j = new JSONObject(m_pThis.m_strRequestHeaders);
						Iterator<String> iter = j.keys();
						while (iter.hasNext())
						{
							String strKey = iter.next();
							String strValue = j.getString(strKey);
							pRequest.addHeader(strKey, strValue);
						}
					} catch (JSONException e) {
						RogueActivity.Log_e(e, "Exception parsing JSONObject");
					}
				}
				
				pRequest.getParams().setParameter(CoreProtocolPNames.USER_AGENT, m_pThis.m_strUserAgent);		// Set the user agent
				pRequest.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);		// Disable "Expect: 100-continue"
				pRequest.removeHeaders("Connection");		// Remove the Connection header
				// Because gzip is requested, the body is unwrapped below when the server answers
				// with Content-Encoding gzip.
				pRequest.addHeader("Accept-Encoding", "gzip");

				pClient = new DefaultHttpClient();
				// Cookies set by any response are stored in the shared store, and
				// RogueCookieStore.addCookie writes them to disk.
				pClient.setCookieStore(s_pCookieStore);

				HttpResponse pResponse = pClient.execute(pRequest);

				
				// Get the response code and headers
				StatusLine pStatus = pResponse.getStatusLine();
				Header[] pHeaders = pResponse.getAllHeaders();
				// From here m_strError holds the reason phrase even on success; the checks below
				// replace it only on failure.
				m_pThis.m_nStatus = STATUS_RCV_DATA;
				m_pThis.m_nHttpStatus = pStatus.getStatusCode();
				m_pThis.m_strError = pStatus.getReasonPhrase();
				// Each Header's string form becomes one line, e.g. "Content-Type: text/html".
				m_pThis.m_strHeaders = TextUtils.join("\n", pHeaders);

				// Make sure the entity is not null and process the content
				HttpEntity pEntity = pResponse.getEntity();
				if (pEntity != null)
				{
					m_pThis.m_nTotalSize = (int) pEntity.getContentLength();
					
					// With no file path the body always goes to memory; with a file path it goes
					// to memory only if m_bSaveData is set.
					boolean bWriteToBuf = true;
					InputStream in = pEntity.getContent ();
					OutputStream os = null;
					
					// Decompress gzip encoded content
					Header contentEncoding = pResponse.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
					{
						in = new GZIPInputStream(in);
					}
					
					// If the user provided a path to save the file, open the file
					if (!m_pThis.m_strFilePath.equals(""))
					{
						os = new FileOutputStream (m_pThis.m_strFilePath);
						bWriteToBuf = m_pThis.m_bSaveData;
					}
					int nPos = 0;
					// Growth example: capacity 65536, nPos 65000, nRead 2048 gives 67048, which is
					// at least 65536, so capacity doubles to 131072. Each read is at most 2048
					// bytes, so one doubling is always enough.
					int nCapacity = 64 * 1024;
					byte [] pContent = null;
					if (bWriteToBuf)
						pContent = new byte[nCapacity];

					try
					{
						byte [] buf = new byte[2048];
						while (true)
						{
							int nRead = in.read (buf);
							// Abort is checked after each read, so the bytes from that last read
							// are discarded.
							if (nRead == -1 || m_pThis.m_bAbort)
								break;
							if (bWriteToBuf)
							{
								// grow array if necessary
								if (nPos + nRead >= nCapacity)
								{
									byte [] pOld = pContent;
									nCapacity *= 2;
									pContent = new byte[nCapacity];
								
									// copy data into new array
									System.arraycopy(pOld, 0, pContent, 0, nPos);
								}
							
								// append data to buffer
								System.arraycopy(buf, 0, pContent, nPos, nRead);
							}
						
							if (os != null)
								os.write (buf, 0, nRead);
							// Counted even when not buffering, so m_nDataLen also tracks progress
							// of a file-only download.
							nPos += nRead;
							m_pThis.m_nDataLen = nPos;
						}
					}
					finally
					{
						// In the case that we write to a file, close the file after done
						if (os != null)
							os.close();
					}
					
					// Save the transfered data into a buffer
					if (bWriteToBuf && !m_pThis.m_bAbort)
						m_pThis.m_pData = pContent;
				}
				
				// See if the fetch completed successfully or an error occurred
				if (m_pThis.m_bAbort) {
					// Abort takes precedence over the HTTP code, and only 200 counts as success; a
					// 204 or 304 becomes an error such as "HTTP 204".
					nStatus = STATUS_ERROR;
					m_pThis.m_nError = SFetchUrlError_Other;
					m_pThis.m_strError = "Aborted";
				} else if (m_pThis.m_nHttpStatus == HttpStatus.SC_OK) {
					nStatus = STATUS_SUCCESSFUL;
					m_pThis.m_nError = SFetchUrlError_Success;
				} else {
					nStatus = STATUS_ERROR;
					m_pThis.m_nError = SFetchUrlError_Other;
					m_pThis.m_strError = String.format("HTTP %d", m_pThis.m_nHttpStatus);
				}
				
			} catch (SSLException e) {
				Throwable Cause1 = e.getCause();
				// The cause chain is walked for SSLException, then CertificateException, then
				// CertPathValidatorException, then an expiry or not-yet-valid certificate. Depth
				// two alone gives BadCertOther; the full chain gives BadCertDate.
				if (Cause1 != null && Cause1 instanceof CertificateException) {
					RogueActivity.Log_d("Cause1 instanceof CertificateException");
					m_pThis.m_nError = SFetchUrlError_BadCertOther;
					Throwable Cause2 = Cause1.getCause();
					if (Cause2 != null && Cause2 instanceof CertPathValidatorException) {
						RogueActivity.Log_d("Cause2 instanceof CertPathValidatorException");
						Throwable Cause3 = Cause2.getCause();
						if (Cause3 != null && (Cause3 instanceof CertificateNotYetValidException || Cause3 instanceof CertificateExpiredException)) {
							RogueActivity.Log_d("Cause3 instanceof CertificateNotYetValidException");
							m_pThis.m_nError = SFetchUrlError_BadCertDate;
						}
					}
				}
				nStatus = STATUS_ERROR;
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient SSLException Exception");
			} catch (HttpResponseException e) {
				// m_nError stays Other here; only the HTTP status is taken from the exception.
				nStatus = STATUS_ERROR;
				m_pThis.m_nHttpStatus = e.getStatusCode();
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			} catch (ClientProtocolException e) {
				nStatus = STATUS_ERROR;
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			} catch (SocketException e) {
				nStatus = STATUS_ERROR;
				m_pThis.m_nError = SFetchUrlError_CantConnect;
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			} catch (SocketTimeoutException e) {
				nStatus = STATUS_ERROR;
				m_pThis.m_nError = SFetchUrlError_CantConnect;
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			} catch (IOException e) {
				nStatus = STATUS_ERROR;
				m_pThis.m_strError = e.getMessage();
				// Also reached when the output file cannot be opened or written, which is why
				// m_nFileStatus is marked here.
				if (!"".equals(m_pThis.m_strFilePath))
					m_pThis.m_nFileStatus = 0;
				RogueActivity.Log_e(e, "HttpClient Exception");
			} catch (Error e) {
				nStatus = STATUS_ERROR;
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			} catch (SecurityException e) {
				nStatus = STATUS_ERROR;
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			} catch (IllegalArgumentException e) {
				nStatus = STATUS_ERROR;
				m_pThis.m_strError = e.getMessage();
				RogueActivity.Log_e(e, "HttpClient Exception");
			} finally {
				// Each request creates its own DefaultHttpClient, so its connections are released
				// here whether or not the request failed.
				if (pClient != null)
					pClient.getConnectionManager().shutdown();
			}
			// AsyncTask passes this value to onPostExecute.
			return nStatus;

		}

		
		/**
		 * Runs on the UI thread after doInBackground ends; only here does m_nStatus become ERROR
		 * or SUCCESSFUL, which Shutdown waits for.
		 */
		@Override
		protected void onPostExecute(Integer nStatus)
		{
			// Update the status
			m_pThis.m_nStatus = nStatus;
			RogueActivity.Log_d(String.format("RogueHttpClient onPostExecute.  Status: %d    HTTP Status: %d    Url: %s",
					nStatus, m_pThis.m_nHttpStatus, m_pThis.m_strUrl));
			
			// Release the reference to the client
			m_pThis = null;
		}
	}
}
