package com.admob.android.ads;

/**
 * Stand-in for the AdMob ad listener: the callbacks an AdView reports to.
 */
public interface AdListener {
	public void onReceiveAd(AdView adView);

	public void onFailedToReceiveAd(AdView adView);

	public void onReceiveRefreshedAd(AdView adView);

	public void onFailedToReceiveRefreshedAd(AdView adView);
}
