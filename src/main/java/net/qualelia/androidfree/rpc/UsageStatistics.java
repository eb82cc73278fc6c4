/*
 * Monthly free-use limit and uses so far, both zero until parsed.
 */
package net.qualelia.androidfree.rpc;

public class UsageStatistics {
	public int totalFreeUsesPerMonth = 0;
	public int currentMonthUseCount = 0;
}
