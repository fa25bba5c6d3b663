/*
 * Every entry point for game services, leaderboards, achievements, dashboards and purchases
 * accepts its arguments and returns without doing anything, so callers need no service set up.
 */
package com.melririx.rogue;

public class GameServicePlugin
{
	public static void SetupGameService(RogueActivity pRogueActivity, String sPackageName, String sGameServiceInfo)
	{
		// Do nothing
	}
	
	public static void PostScoreToGameService(String sLeaderboardId, int nScore)
	{
		// Do nothing
	}

	public static void AwardAchievement(String sInternalName, String sDisplayName, String sPartnerId)
	{
		// Do nothing
	}

	public static void OpenGameServiceDashboard(String sPage, String sInfo)
	{
		// Do nothing
	}
	
	public static void PurchaseGame(String sMethod, String sName, String sDescription, float fPrice)
	{
		// Do nothing
	}
	
}
