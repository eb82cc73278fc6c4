/*
 * Hands out Commons HttpClient 3 clients that authenticate with given credentials, all drawing
 * connections from one lazily built, multi-threaded connection manager.
 * getSharedAuthenticatedHttpClient keeps one shared client and replaces it when the requested
 * credentials differ from the ones it holds, while newAuthenticatedHttpClient builds a fresh
 * client on every call. The methods touching the shared fields are synchronized on the class.
 */
package net.qualelia.androidfree.sharelib;

import net.qualelia.androidfree.HPApplication;
import net.qualelia.androidfree.HPLog;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HPHttpClientManager {
	private static HttpClient sharedHttpClient = null;
	private static MultiThreadedHttpConnectionManager connectionManager = null;
	
	/**
	 * Only the shared client is dropped; the connection manager and its pooled connections stay,
	 * and the next getSharedAuthenticatedHttpClient call builds a new client.
	 */
	synchronized public static void reset() {
		sharedHttpClient = null;
	}
	
	synchronized public static HttpClient getSharedAuthenticatedHttpClient(
			Credentials credentials) {
		// credentials must not be null, since equals is called on it; the held credentials are the
		// ones newAuthenticatedHttpClient stored under AuthScope.ANY.
		if (sharedHttpClient == null ||
				! credentials.equals(sharedHttpClient.getState().getCredentials(AuthScope.ANY))) {
			sharedHttpClient = newAuthenticatedHttpClient(credentials);
		}
		
		return sharedHttpClient;
	}
	
	synchronized public static MultiThreadedHttpConnectionManager getConnectionManager() {
		if (connectionManager == null) {
			connectionManager = new MultiThreadedHttpConnectionManager();
		}
		// The limits are reapplied on each call and bind every client sharing this manager: 10
		// connections per host, 30 in total.
		connectionManager.setMaxConnectionsPerHost(10);
		connectionManager.setMaxTotalConnections(30);
		return connectionManager;
	}
	
	public static HttpClient newAuthenticatedHttpClient(
			Credentials credentials) {
		HttpClient client = new HttpClient(getConnectionManager());
		
		// Set default credentials.
		client.getState().setCredentials(AuthScope.ANY, credentials);
		
		HttpClientParams params = client.getParams();
		// Preemptive mode sends the credentials with the first request instead of waiting for a
		// 401 challenge.
		params.setAuthenticationPreemptive(true);
		
		// Set timeout for connection pool get.
		params.setConnectionManagerTimeout(5000);
		
		// Set the user agent string to identify this client.
		params.setParameter(
				HttpMethodParams.USER_AGENT, getUserAgent());

		return client;
	}

	/**
	 * With PremiumBundle false, VersionName "2.1" and VersionCode 30 the string ends in "v2.1
	 * build 30"; a premium build puts "Premium " just before the v.
	 */
	public static String getUserAgent() {
		String s = String.format(
				"QualeLia Android App %sv%s build %d", 
				HPApplication.PremiumBundle ? "Premium " : "",
				HPApplication.VersionName,
				HPApplication.VersionCode
				);
		
		HPLog.d("HPHttpClientManager", "User agent string: " + s);
		return s;
	}
}
