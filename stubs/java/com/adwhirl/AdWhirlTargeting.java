/*
 * Stand-in for AdWhirl's targeting settings (com.adwhirl.AdWhirlTargeting): it keeps the values it
 * is given, and sends them nowhere.
 */
package com.adwhirl;

import java.util.GregorianCalendar;

public class AdWhirlTargeting
{
	public enum Gender { UNKNOWN, MALE, FEMALE }

	private static int s_nAge;
	private static GregorianCalendar s_pBirthDate;
	private static Gender s_eGender = Gender.UNKNOWN;
	private static String s_sPostalCode;
	private static String s_sKeywords;
	private static boolean s_bTestMode;

	public static void setAge(int nAge) { s_nAge = nAge; }
	public static int getAge() { return s_nAge; }
	public static void setBirthDate(GregorianCalendar pBirthDate) { s_pBirthDate = pBirthDate; }
	public static GregorianCalendar getBirthDate() { return s_pBirthDate; }
	public static void setGender(Gender eGender) { s_eGender = eGender; }
	public static Gender getGender() { return s_eGender; }
	public static void setPostalCode(String sPostalCode) { s_sPostalCode = sPostalCode; }
	public static String getPostalCode() { return s_sPostalCode; }
	public static void setKeywords(String sKeywords) { s_sKeywords = sKeywords; }
	public static String getKeywords() { return s_sKeywords; }
	public static void setTestMode(boolean bTestMode) { s_bTestMode = bTestMode; }
	public static boolean getTestMode() { return s_bTestMode; }
}
