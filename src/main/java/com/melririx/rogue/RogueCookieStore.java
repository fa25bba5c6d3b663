package com.melririx.rogue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Keeps every cookie in one file under the app's data directory and rewrites the whole file after
 * each single addCookie, so the file always mirrors the in-memory store.
 */
public class RogueCookieStore extends BasicCookieStore
{
	/// File path to the file that we save the cookies to
	String m_strCookiePath;


	/***** __init__ : void (void)
	 *****
	 *****/
	public RogueCookieStore()
	{
		super();
		// RogueActivity.m_sPackageName must be set before the first construction. RogueHttpClient
		// builds its shared store when that class loads, so it must be set before RogueHttpClient
		// is first used.
		m_strCookiePath = String.format("/data/data/%s/Data/Cookies.txt", RogueActivity.m_sPackageName);
		ReadCookies();	// Read cookies from file

		Date pNow = new Date();
		// Drops cookies that were stored with expiry 0 (session cookies) or have passed their
		// date. This only changes memory; the file keeps them until the next write.
		clearExpired(pNow);

	}


	/***** addCookie : synchronized void (Cookie pCookie)
	 *****
	 ***			Adds an HTTP Cookie to the cookie store and saves the store to disk
	 ***/
	@Override
	synchronized public void addCookie(Cookie pCookie)
	{
		super.addCookie(pCookie);
		WriteCookies();
	}


	/***** addCookies : synchronized void (Cookie[] cookies)
	 *****
	 *****		The JAVA implementation of BasicCookieStore already handles only adding
	 **		cookies that aren't expired so simply call the super implementation in the
	 **		derived class.
	 ***/
	@Override
	synchronized public void addCookies(Cookie[] cookies)
	{
		super.addCookies(cookies);		
	}


	/***** ReadCookies : void (void)
	 *****
	 *****/
	private void ReadCookies()
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(m_strCookiePath);
			ObjectInputStream ois = new ObjectInputStream(fis);

			try
			{
				// Field order must match WriteCookies exactly: name, value, comment, expiry
				// millis, domain, path, secure, version. The loop ends at the first IOException,
				// normally end of file, and a partly read record is dropped.
				while (true)
				{
					
					String strName = ois.readUTF();
					String strValue = ois.readUTF();
					String strComment = ois.readUTF();
					Date dExpiryDate = new Date(ois.readLong());
					String strDomain = ois.readUTF();
					String strPath = ois.readUTF();
					Boolean bIsSecure = ois.readBoolean();
					int nVersion = ois.readInt();
					
					// Fields written as "" for null come back as empty strings, not null.
					BasicClientCookie pCookie = new BasicClientCookie(strName, strValue);
					pCookie.setComment(strComment);
					pCookie.setDomain(strDomain);
					pCookie.setExpiryDate(dExpiryDate);
					pCookie.setPath(strPath);
					pCookie.setSecure(bIsSecure);
					pCookie.setVersion(nVersion);
					
					super.addCookie(pCookie);
				}
			} catch (IOException e) {
				// Reached the end of the stored cookies
			}
			
		} catch (FileNotFoundException e) {
			// File not found, cookies must not exist
		} catch (StreamCorruptedException e) {
			RogueActivity.Log_e(e, "StreamCorruptedException");
		} catch (IOException e) {
			RogueActivity.Log_e(e, "IOException");
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException ignored) {}
		}
	}



	/***** WriteCookies : void (void)
	 *****
	 *****/
	private void WriteCookies()
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try
		{
			// false truncates the file, so each write replaces the previous snapshot rather than
			// appending to it.
			fos = new FileOutputStream(m_strCookiePath, false);
			oos = new ObjectOutputStream(fos);

			List <Cookie> lCookies = getCookies();
			for(Cookie pCookie : lCookies)
			{
				// Cookie's name can't be null
				if(pCookie.getName() != null)
					oos.writeUTF(pCookie.getName());
				else
					oos.writeUTF("");
				
				// Cookie's value can't be null
				if(pCookie.getValue() != null)
					oos.writeUTF(pCookie.getValue());
				else
					oos.writeUTF("");				
				
				// Cookie's comment can be null
				if (pCookie.getComment() != null)
					oos.writeUTF(pCookie.getComment());
				else
					oos.writeUTF("");
				
				// Cookie's ExpiryDate is null for session cookies; store those as already expired
				if (pCookie.getExpiryDate() != null)
					oos.writeLong(pCookie.getExpiryDate().getTime());
				else
					oos.writeLong(0);

				// Cookie's domain can't be null
				if(pCookie.getDomain() != null)
					oos.writeUTF(pCookie.getDomain());
				else
					oos.writeUTF("");				
				
				// Cookie's path can be null
				if(pCookie.getPath() != null)
					oos.writeUTF(pCookie.getPath());
				else
					oos.writeUTF("");				

				// Cookie's isSecure can't be null
				oos.writeBoolean(pCookie.isSecure());
				
				// Version is a primitive type, that can't be null.
				oos.writeInt(pCookie.getVersion());
			}

			// Closing the object stream flushes its buffer into the file; closing only fos in
			// finally could lose buffered records.
			oos.close();
			
		} catch (IOException e) {
			RogueActivity.Log_e(e, "IOException");
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ignored) {}
		}

	}

}
