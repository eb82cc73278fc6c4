/*
 * Sends one XML request to the sharing API by HTTP POST with credentials and parses the XML reply
 * into an HPSharingApiResponse via HPSharingApiHandler. getSharingApiResponse stores the
 * credentials in a static field that callSharingApi then reads, so the two must run in that order
 * and overlapping calls share that field. Failures are logged and turned into a null result.
 */
package net.qualelia.androidfree;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.qualelia.androidfree.sharelib.HPHttpClientManager;
import net.qualelia.androidfree.sharelib.HPIOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class HPSharingApiCall {

	public static final String TAG = "HPSHARING";
	private static UsernamePasswordCredentials mCredentials;
	
	
	/**
	 * Returns the parsed response only when the handler saw at least one recognised element; HTTP
	 * errors, parse errors and any other exception give null.
	 */
	public static HPSharingApiResponse getSharingApiResponse(String user, String psw, String url, String body) {
		mCredentials = new UsernamePasswordCredentials(user, psw);
		try {
		
			HPSharingApiHandler handler = callSharingApi(url, body);
			if (handler.result) {
				return handler.response;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to call QualeLia sharing API: " + e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 403 maps to the invalid-credentials error, and any other non-200 code, such as 201 or 500,
	 * maps to the unknown-error one; each carries the status code.
	 */
	private static void checkHttpStatus(int httpStatusCode) throws HPIOException {
		HPIOException exc = null;
		if (httpStatusCode == 403) {
			exc = new HPIOException(R.string.shareload_invalidcredentials);
			exc.setHTTPStatusCode(httpStatusCode);
			throw exc;
		}
		
		if (httpStatusCode != 200) {
			exc = new HPIOException(R.string.shareload_unknownerror);
			exc.setHTTPStatusCode(httpStatusCode);
			throw exc;
		}
	}
	
	private static HPSharingApiHandler callSharingApi(String targetApiURL, String body) throws HPIOException, UnsupportedEncodingException 
	{
		HttpClient httpclient = HPHttpClientManager.getSharedAuthenticatedHttpClient(mCredentials);
		
		PostMethod httppost = new PostMethod(targetApiURL);
		httppost.setRequestBody(body);
		httppost.setDoAuthentication(true);
		httppost.setRequestHeader("Content-type", "text/xml; charset=UTF-8");
		HPSharingApiHandler handler = new HPSharingApiHandler();
		
		
		InputStream is;
		try {
			httpclient.executeMethod(httppost);
			checkHttpStatus( httppost.getStatusCode() );
			is = httppost.getResponseBodyAsStream();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which the handler matches on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			xr.setContentHandler(handler);
			xr.parse(new InputSource(is));
		} catch (SAXParseException e) {
			// An empty reply ("no element found") is reported as invalid credentials; other parse
			// errors return the handler with whatever fields were read before the error.
			if (e.getMessage() == null || e.getMessage().indexOf("no element found") == -1) {
				return handler;
			}
			else {
				throw new HPIOException(R.string.shareload_invalidcredentials);
			}
		} catch (HPIOException e) {
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Failed to call Sharing API" + mCredentials.getUserName() + " from " + targetApiURL, e);
			e.printStackTrace();
			throw new HPIOException(e);
		} finally {
			// let the connection go so resources get deallocated
			httppost.releaseConnection();
		}
		return handler;
	}
}
