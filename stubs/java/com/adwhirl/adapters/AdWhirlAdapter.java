/*
 * Stand-in for AdWhirl's adapter settings (com.adwhirl.adapters.AdWhirlAdapter): it keeps the
 * AdSense names it is given, and sends them nowhere.
 */
package com.adwhirl.adapters;

public class AdWhirlAdapter
{
	public static String s_sGoogleAdSenseAppName;
	public static String s_sGoogleAdSenseCompanyName;
	public static String s_sGoogleAdSenseChannel;
	public static String s_sGoogleAdSenseExpandDirection;

	public static void setGoogleAdSenseAppName(String sName) { s_sGoogleAdSenseAppName = sName; }
	public static void setGoogleAdSenseCompanyName(String sName) { s_sGoogleAdSenseCompanyName = sName; }
	public static void setGoogleAdSenseChannel(String sChannel) { s_sGoogleAdSenseChannel = sChannel; }
	public static void setGoogleAdSenseExpandDirection(String sDirection) { s_sGoogleAdSenseExpandDirection = sDirection; }
}
