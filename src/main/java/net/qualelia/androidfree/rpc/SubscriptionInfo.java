/*
 * Holds one parsed subscription reply; each field starts at the default it keeps when its element
 * is missing or unparseable.
 */
package net.qualelia.androidfree.rpc;

import java.util.Calendar;
import java.util.Date;

public class SubscriptionInfo {
	
	public boolean shouldUpgrade = false;
	public String upgradeUrl = "http://www.upgrade.example";
	public boolean isPayingSubscriber = false;
	/**
	 * Defaults to the moment this object was created.
	 */
	public Date subscriptionExpiryDate = Calendar.getInstance().getTime();
	public int daysRemaining = 0;
	public UsageStatistics usageStatistics = new UsageStatistics();
	public boolean hasPremiumApp = false;
	public boolean onTheGoPlaylist = false;
	public boolean videoStreaming = false;
	public boolean cloudCache = false;
	/**
	 * Ads default to on and agents to one, unlike the other flags.
	 */
	public boolean hasAds = true;
	public boolean airPrint = false;
	public boolean webDavConnect = false;
	public int agentsAllowed = 1;
}
