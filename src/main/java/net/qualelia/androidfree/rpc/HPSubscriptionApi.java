/*
 * Fetches the current user's subscription details from a remote service and parses the XML reply.
 * getSubscriptionInfo loads the stored credentials and service URL into static fields and builds
 * the request URL. It then calls getSubscription, which installs a custom https handler, performs
 * an authenticated GET, checks the status and streams the body into a SubscriptionApiHandler.
 * getSubscription reads the credentials from the static field, so it must run after
 * getSubscriptionInfo has set them. Every failure is logged and ends as a null result, never as a
 * thrown exception.
 */
package net.qualelia.androidfree.rpc;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.qualelia.androidfree.R;
import net.qualelia.androidfree.sharelib.HPHttpClientManager;
import net.qualelia.androidfree.sharelib.HPIOException;
import net.qualelia.androidfree.sharelib.HPUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class HPSubscriptionApi {

  public static final String TAG = "HPSUB";
  
  private static UsernamePasswordCredentials mCredentials;
  private static String mSubscriptionURL;
  
  private static final String SUBSCRIPTION_INFO_TEMPLATE = "%s/GetSubscriptionInfo?userAgent=%s";
  
  /**
   * Returns null when no credentials are stored, when the handler's result flag is false, or when
   * any exception is caught.
   */
  public static SubscriptionInfo getSubscriptionInfo(String userAgent) {
      
    SubscriptionInfo info = null;
      
    // Get user's stored credentials and the subscription service URL.
    mCredentials = HPUtils.getCurrentUserCredentials();
    mSubscriptionURL = HPUtils.getSubscriptionURL();
      
    if (mCredentials != null) {

      // Example: with service URL S and agent "My App/1", Uri.encode escapes the space and slash,
      // giving S + "/GetSubscriptionInfo?userAgent=My%20App%2F1".
      String callUrl = String.format(SUBSCRIPTION_INFO_TEMPLATE, mSubscriptionURL, Uri.encode(userAgent));
      try {
        SubscriptionApiHandler handler = (SubscriptionApiHandler)getSubscription(callUrl);
        if (handler.result)
          info = handler.subscriptionInfo;
      } catch (Exception e) {
        Log.e(TAG, "Failed to getSubscriptionInfo: " + e);
        e.printStackTrace();
      }

    }

    return info;
  }
  
  /**
   * Only exactly 200 passes; 403 maps to the invalid-credentials message and every other code,
   * other 2xx codes included, to the unknown-error message, both carrying the code.
   */
  private static void checkHttpStatus(int httpStatusCode) throws HPIOException {
    if (httpStatusCode == 403) {
      HPIOException exc = new HPIOException(R.string.shareload_invalidcredentials);
      exc.setHTTPStatusCode(httpStatusCode);
      throw exc;
    } else if (httpStatusCode != 200) {
      HPIOException exc = new HPIOException(R.string.shareload_unknownerror);
      exc.setHTTPStatusCode(httpStatusCode);
      throw exc;
    }
  }
  
  private static SubscriptionApiHandler getSubscription(String targetApiURL) throws HPIOException {
    
    // Registering is process-wide for commons-httpclient, so every later https request on port 443
    // goes through HPSSLProtocolSocketFactory.
    Protocol easyhttps = new Protocol("https", new HPSSLProtocolSocketFactory(), 443);
    Protocol.registerProtocol("https", easyhttps);
    
    // Depends on mCredentials having been set by getSubscriptionInfo beforehand.
    HttpClient httpclient = HPHttpClientManager.getSharedAuthenticatedHttpClient(mCredentials);

    GetMethod httpget = new GetMethod(targetApiURL);
    httpget.setDoAuthentication(true);

    // Create a response handler
    SubscriptionApiHandler subscriptionHandler = new SubscriptionApiHandler();
    try {
      httpclient.executeMethod( httpget);
      // The status is checked before the body is read, so an error page is never fed to the XML
      // parser.
      checkHttpStatus(httpget.getStatusCode());  
  
      InputStream is = httpget.getResponseBodyAsStream();
  
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // With namespace awareness on, SAX fills in localName for each element passed to the
      // handler.
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      xr.setContentHandler(subscriptionHandler);
      xr.parse(new InputSource(is));
  
    } catch (SAXParseException e) {
      if (e.getMessage() != null && e.getMessage().indexOf("no element found") != -1) {
        // An empty response is treated as invalid credentials
        throw new HPIOException(R.string.shareload_invalidcredentials);
      }
    } catch (HPIOException e) {
      throw e;
    } catch (Exception e) {
      Log.e(TAG,"Failed to get Subscription info " + mCredentials.getUserName() + " from " + 
          targetApiURL, e);
      e.printStackTrace();
      throw new HPIOException(e);
    } finally {
      // Running in finally returns the connection whether the request and parse succeeded or
      // threw.
      httpget.releaseConnection();
    }
    
    // The handler is returned even if it parsed nothing, which is why the caller checks its result
    // flag.
    return subscriptionHandler;
  }
}
