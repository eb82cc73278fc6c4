/*
 * Fetches the user's subscription status from the subscription web service on a background thread,
 * then, back on the main thread, stores four flags from the result in preferences and turns ads
 * off for paying subscribers. The same callback also builds a modal dialog with a usage gauge, a
 * subscribe button, a continue button and a cancel button, shown only when the demand flag is
 * false, the user is unpaid or near expiry, and an active context exists. The subscribe button
 * logs in with the stored credentials, takes the session cookie from the response, and opens a
 * browser on either the pricing page or an auto-login upgrade URL.
 */
package net.qualelia.androidfree;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.qualelia.androidfree.rpc.HPSubscriptionApi;
import net.qualelia.androidfree.rpc.SubscriptionInfo;
import net.qualelia.androidfree.sharelib.HPHttpClientManager;
import net.qualelia.androidfree.sharelib.HPUtils;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CheckSubscription {

	public final static String TAG = "CheckSubscription";
	/**
	 * Query subscription information from subscription webservice. Update
	 * Shared preference value for the response.
	 */
	public static void querySubscription() {

		// The three type arguments are the params, progress and result types; only the result type
		// carries data, and a null result skips all work in onPostExecute.
		new AsyncTask<Integer, Integer, SubscriptionInfo>() {

			@Override
			protected void onPostExecute(SubscriptionInfo result) {
				if (result != null) {
					// The four preferences are written before any dialog logic, so they are
					// updated whether or not the dialog is shown.
					HPUtils.setPreference("isPayingSubscriber", result.isPayingSubscriber);
					HPUtils.setPreference("onTheGoPlaylist", result.onTheGoPlaylist);
					HPUtils.setPreference("hasAds",result.hasAds );
					HPUtils.setPreference("videoStreaming",result.videoStreaming);
					if (result.isPayingSubscriber){
						HPApplication.DisableAds();
					}

					// The subscription dialog is currently disabled
					boolean demand = true;
					
						if ( !demand && (!result.isPayingSubscriber
								|| result.daysRemaining < 30)
								&& HPUtils.activeContext != null) {
							final Dialog notification = new Dialog(
									HPUtils.activeContext);
							notification
									.setContentView(R.layout.hpsubscriptionview);
							notification
									.setTitle(HPApplication
											.getHPApplicationContext().getString(
													R.string.subscription_and_use));
	
							ImageView gauge = (ImageView) notification
									.findViewById(R.id.subscription_gauge);
							ImageView niddle = (ImageView) notification
									.findViewById(R.id.subscription_needle);
							// Only when the monthly free total is positive, so the division below
							// never divides by zero; otherwise the needle keeps its layout
							// position.
							if (result.usageStatistics.totalFreeUsesPerMonth > 0) {
								// Needle height plus 1% of the gauge height; for example, a 300 px
								// gauge and a 50 px needle give 3 + 50 = 53. It is used as a
								// negative top margin so the needle sits over the gauge.
								int gH = (int) (gauge.getDrawable()
										.getIntrinsicHeight() * 0.01)
										+ niddle.getDrawable()
												.getIntrinsicHeight();
								int gW = gauge.getDrawable()
										.getIntrinsicWidth();
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								// Left margin is 18.5% of gauge width plus 73% scaled by the
								// fraction of uses left, evaluated left to right in integer
								// arithmetic; for a 200 px gauge with 10 free uses and 4 used, 37
								// + 146 * 6 / 10 = 37 + 87 = 124.
								lp.setMargins(
										(int) (gW * 0.185)
												+ (int) (gW * 0.73)
												* (result.usageStatistics.totalFreeUsesPerMonth - result.usageStatistics.currentMonthUseCount)
												/ result.usageStatistics.totalFreeUsesPerMonth,
										-gH, 0, 0);
								niddle.setLayoutParams(lp);
							}
							Button subscribe_button = (Button) notification
									.findViewById(R.id.subscription_subscribe);
							subscribe_button.setText(HPApplication
											.getHPApplicationContext().getString(
											R.string.subscribe_button));
							subscribe_button
									.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try {
												Intent browserIntent = new Intent(
														Intent.ACTION_VIEW);
												//Patch to allow auto-login
												//From android to web application
												UsernamePasswordCredentials mCredentials =HPUtils.getCurrentUserCredentials();
												// An empty token selects the plain pricing page
												// below; it stays empty if the login throws or no
												// matching cookie comes back.
												String token = "";
											
												try {
													DefaultHttpClient httpclient = new DefaultHttpClient();
													HttpPost httppost = new HttpPost("https://app.subscriptions.example/authenticate");
									
													List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(2);
													nvps.add(new BasicNameValuePair("login", mCredentials.getUserName()));
													nvps.add(new BasicNameValuePair("password", mCredentials.getPassword()));
													httppost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
													
													HttpResponse response = httpclient.execute(httppost);
													HttpEntity entity = response.getEntity();
													if (entity != null) {
														// Reads the body so the response is finished; the
														// cookies are read from the client's cookie store,
														// not from the entity.
														entity.consumeContent();
													}
													List<Cookie> cookies = httpclient.getCookieStore().getCookies(); 
											          if (!cookies.isEmpty()) { 
										    
											              for (int i = 0; i < cookies.size(); i++) { 
											            	  String name=cookies.get(i).getName();
											            	  String value=cookies.get(i).getValue();
											                  // The first cookie whose name matches
											                  // case-insensitively wins; the loop stops there.
											                  if(name.equalsIgnoreCase("_qualelia_session") ){
											                	  token= value;
											                	  break;
											                  }
											              } 
											          } 
													
												}
												catch (Exception e) {
													Log.e(TAG, "Failed to get cookies: " + e);
													e.printStackTrace();
												}
												
												
												if (token.length() == 0) {
													browserIntent
														.setData(Uri
																.parse("https://app.subscriptions.example/pricing"));
												} else {
								
													// The next target is passed through Uri.encode, so
													// its own ? and = stay inside the single next value.
													String callUrl = String.format("https://app.subscriptions.example/authenticate?login=%1$s&token=%2$s&next=%3$s", 
															mCredentials.getUserName(),
															token, 
															Uri.encode("https://app.subscriptions.example/billing/upgrade?plan=premium"));
													browserIntent.setData(Uri
															.parse(callUrl));
												}
												
												// Any exception here or in the token step is logged
												// and the tap does nothing more.
												HPUtils.activeContext
														.startActivity(browserIntent);
												
											}
											catch (Exception e) {
												Log.e(TAG, "Failed to navigate to subscription Url: " + e);
												e.printStackTrace();
											}
											
											
										}
									});
	
							Button cancel_button = (Button) notification
									.findViewById(R.id.subscription_cancel);
							cancel_button.setText(HPApplication
									.getHPApplicationContext().getString(
											R.string.cancel_button));
							cancel_button
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											notification.dismiss();
											// Ends the whole process after closing the dialog, not
											// just the dialog.
											System.exit(0);
										}
									});
							TextView reminedText = (TextView) notification
									.findViewById(R.id.subscription_reminder);
							TextView expiredText = (TextView) notification
									.findViewById(R.id.subscription_expired);
							// Free uses left this month; zero or negative counts as exhausted,
							// including when the monthly total is 0.
							int useLeft = result.usageStatistics.totalFreeUsesPerMonth
									- result.usageStatistics.currentMonthUseCount;
							// Either case hides both the gauge and the needle; paying users also
							// lose the cancel button and see the reminder text, while others see
							// the expired text.
							if (result.isPayingSubscriber || useLeft < 1) {
								// Change texts and remove Button
								if (result.isPayingSubscriber) {
									cancel_button.setVisibility(View.GONE);
									reminedText.setVisibility(View.VISIBLE);
								} else {
									expiredText.setVisibility(View.VISIBLE);
								}
								gauge.setVisibility(View.GONE);
								niddle.setVisibility(View.GONE);
							}
							Button continue_button = (Button) notification
									.findViewById(R.id.subscription_continue);
							// Near expiry for a paying user takes priority; otherwise, exhausted
							// uses hide the continue button and relabel cancel; otherwise continue
							// shows uses left out of the monthly total.
							if (result.isPayingSubscriber
									&& result.daysRemaining < 30) {
								continue_button.setText(HPApplication
										.getHPApplicationContext().getString(
												R.string.subscription_continue_days_left,
												result.daysRemaining));
								reminedText
										.setText(HPApplication
												.getHPApplicationContext()
												.getString(
														R.string.subscription_please_renew));
							} else if (useLeft < 1) {
								expiredText.setText(HPApplication
										.getHPApplicationContext().getString(
												R.string.subscription_no_more_left));
								continue_button.setVisibility(View.GONE);
								cancel_button
										.setText(HPApplication
												.getHPApplicationContext()
												.getString(
														R.string.subscribe_cancel_wait));
							} else {
								continue_button.setText(HPApplication
										.getHPApplicationContext().getString(
												R.string.subscription_continue_button,
												useLeft,
												result.usageStatistics.totalFreeUsesPerMonth));
							}
							continue_button
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											notification.dismiss();
										}
									});
							// Not cancelable, so the back key cannot close the dialog and one of
							// the buttons must be used.
							notification.setCancelable(false);
							notification.show();
						}
				}
			}

			@Override
			protected SubscriptionInfo doInBackground(Integer... params) {
				// Runs off the main thread and sends the HTTP client's user agent; its return
				// value is passed to onPostExecute.
				SubscriptionInfo subscriptionInfo = HPSubscriptionApi
						.getSubscriptionInfo(HPHttpClientManager.getUserAgent());
				return subscriptionInfo;
			}
		}.execute();
	}
}
