/*
 * Talks to the account and share-list services. registerUser posts a sign-up XML document to
 * either a user-existence-check URL or the registration URL and sorts the text reply into specific
 * exceptions. getShares performs an authenticated GET of a share-list URL and SAX-parses the reply
 * through ShareListRPCHandler into a ShareList. Both install a custom https socket factory first,
 * check the HTTP status before reading the body, and release the connection in finally. Failures
 * reach callers as HPIOException or its registration subclasses, so they can be caught by type.
 */
package net.qualelia.androidfree.rpc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.R;
import net.qualelia.androidfree.sharelib.HPHttpClientManager;
import net.qualelia.androidfree.sharelib.HPIOException;
import net.qualelia.androidfree.sharelib.HPUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class HPXMLRPC {
  
	public static final String TAG = "HPRPC";
	
  /**
   * Markers searched for anywhere in the registration reply text; the reply is not parsed as XML.
   */
  private static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
  private static final String REGISTRATION_USER_ALREADY_EXISTS = "UserAlreadyExists";
  private static final String REGISTRATION_INVALID_EMAIL_ADDRESS = "InvalidEmailAddress";
  
  /**
   * Base for registration failures with an empty message, so callers tell the causes apart only by
   * subclass type.
   */
  public static class HPRegistrationFailedException extends HPIOException {
	  private static final long serialVersionUID = -1851004834801347789L;
    public HPRegistrationFailedException() {
      super("");
    }
  }
  
  /**
   * Thrown when the reply contains the invalid-email marker.
   */
  public static class HPRegistrationInvalidEmailAddress extends HPRegistrationFailedException {
	private static final long serialVersionUID = -3293182550805160373L;
  }
  
  /**
   * Thrown when the reply contains the user-exists marker, in both check and registration modes.
   */
  public static class HPRegistrationUserExistsException extends HPRegistrationFailedException {
	private static final long serialVersionUID = 4367258534198551174L;
  }  
  
  /**
   * Returns true when the reply passes every marker check and throws for a bad status or a known
   * failure marker. It returns false only when some other exception, such as an I/O error, was
   * caught and logged. In check mode the success marker is not required.
   */
  public static boolean registerUser(String uname, String pass, boolean checkUser) throws HPIOException {
    String url;
    if (checkUser) {
      url = HPUtils.getUserExistenceCheckURL();
    } else {
      url = HPUtils.getUserRegistrationURL();
    }

    HPLog.d(TAG, "registerUser(" + url + ", " + uname + ", " + (checkUser ? "existenceCheck" : "registration") + ")");
    
    Protocol easyhttps = new Protocol("https", new HPSSLProtocolSocketFactory(), 443);
    Protocol.registerProtocol("https", easyhttps);
    
    // Fixed client credentials for the registration service.
    UsernamePasswordCredentials c = new UsernamePasswordCredentials("<REGISTRATION_CLIENT_ID>", "<REGISTRATION_CLIENT_SECRET>");
    
    // Uses a new client built from the fixed service credentials, not the shared client getShares
    // uses with the user's credentials.
    HttpClient httpclient = HPHttpClientManager.newAuthenticatedHttpClient(c);
    PostMethod httppost = new PostMethod( url );
    // The body is the sign-up XML from getUserCreateXml, carrying the escaped user name and
    // password.
    httppost.setRequestBody( getUserCreateXml(uname, pass) );
    
    httppost.setDoAuthentication(true);
    httppost.setRequestHeader("Content-type","text/xml; charset=ISO-8859-1");

    try {
      httpclient.executeMethod( httppost );
      checkHttpStatus(httppost.getStatusCode());
      
      InputStream is = httppost.getResponseBodyAsStream();
      StringBuffer sb = new StringBuffer();
      String line;

      BufferedReader strReader = new BufferedReader(
              new InputStreamReader(is,"UTF-8"));
      // The whole reply is read line by line with a newline re-added after each, so the marker
      // searches see the full text.
      while ( (line = strReader.readLine()) != null)
        sb.append(line).append("\n");
      System.out.println(sb.toString());
      
      String responseBody = sb.toString();
      
      // Order matters: if both failure markers appear, the user-exists marker wins, and both are
      // checked before the success marker.
      if (responseBody.indexOf(REGISTRATION_USER_ALREADY_EXISTS) != -1) {
        throw new HPRegistrationUserExistsException();
      } 
      if (responseBody.indexOf(REGISTRATION_INVALID_EMAIL_ADDRESS) != -1) {
        throw new HPRegistrationInvalidEmailAddress();
      }
      // Example: a reply with no marker throws HPRegistrationFailedException when registering
      // (checkUser false) but returns true for an existence check.
      if (!checkUser && responseBody.indexOf(REGISTRATION_SUCCESS) == -1) {
        throw new HPRegistrationFailedException();
      }
      return true;
    } catch (HPIOException e) {
      throw e;
    } catch (Exception e) {
      Log.e(TAG, "User registration failed for " + uname + " (userCheck: " + checkUser + ")", e);
    } finally {
      httppost.releaseConnection();
    }
    return false;
  }
  
  /**
   * The returned ShareList is stamped with the credentials and URL used, so
   * ShareList.isValidForCredentialsAndURL can later tell whether it still matches.
   */
  public static ShareList getShares(String shareListURL, UsernamePasswordCredentials c) throws HPIOException {
	  HPLog.d(TAG,"Getting list of shares for user "+ c.getUserName() +" from "+shareListURL);
    
    Protocol easyhttps = new Protocol("https", new HPSSLProtocolSocketFactory(), 443);
    Protocol.registerProtocol("https", easyhttps);
    
    HttpClient httpclient = HPHttpClientManager.getSharedAuthenticatedHttpClient(c);

    GetMethod httpget = new GetMethod( shareListURL );
    httpget.setDoAuthentication(true);

    // Create a response handler
    ShareListRPCHandler shareHandler = new ShareListRPCHandler(c, shareListURL);
    try {
      httpclient.executeMethod( httpget );
	    // Logging the body reads it into memory; commons-httpclient keeps that copy, so the stream
	    // obtained below still yields the content.
	    HPLog.d(TAG, "Response code for get ShareList = "+httpget.getStatusCode() + "\n" + httpget.getResponseBodyAsString());  
      checkHttpStatus(httpget.getStatusCode());  

      InputStream is = httpget.getResponseBodyAsStream();
      
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      xr.setContentHandler(shareHandler);
      xr.parse(new InputSource(is));
    } catch (SAXParseException e) {
      // Any other parse error is also rethrown, wrapped in HPIOException.
      if (e.getMessage() != null && e.getMessage().indexOf("no element found") != -1) {
        // An empty response is treated as invalid credentials
    	  throw new HPIOException(R.string.shareload_invalidcredentials);
      }
      throw new HPIOException(e);
    } catch (HPIOException e) {
      throw e;
    } catch (UnknownHostException e) {
        Log.e(TAG,"Failed to get list of shares for " + c.getUserName() + " from " + 
                shareListURL + "due to UnknownHostException:", e);
        throw new HPIOException(e);
    } catch (Exception e) {
      Log.e(TAG,"Failed to get list of shares for " + c.getUserName() + " from " + 
          shareListURL, e);
      e.printStackTrace();
      throw new HPIOException(e);
    } finally {
      httpget.releaseConnection();
    }
    return shareHandler.getParsedData();
  }
  
  /**
   * 401 and 403 mean the credentials were refused; any other status outside 2xx is an unknown
   * error. Both carry the status code.
   */
  private static void checkHttpStatus(int httpStatusCode) throws HPIOException {
    // Example: 204 passes, 401 gives invalid credentials, and 302 gives unknown error.
    if (httpStatusCode == 401 || httpStatusCode == 403) {
      HPIOException exc = new HPIOException(R.string.shareload_invalidcredentials);
      exc.setHTTPStatusCode(httpStatusCode);
      throw exc;
    } else if (httpStatusCode < 200 || httpStatusCode > 299) {
      HPIOException exc = new HPIOException(R.string.shareload_unknownerror);
      exc.setHTTPStatusCode(httpStatusCode);
      throw exc;
    }
  }
  
  /**
   * Both values pass through HPUtils.escapeXMLString, so characters such as < or & cannot break
   * the document; the user name is sent as Email and the name fields stay empty.
   */
  private static String getUserCreateXml(String uname, String pass) {
      String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + " <ApplePhoneSignUpInformation" + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
              " <FirstName></FirstName>" +
              " <LastName></LastName>" +
              " <Email>"+HPUtils.escapeXMLString(uname)+"</Email>" +
              " <Password>"+HPUtils.escapeXMLString(pass)+"</Password>" +              
              "</ApplePhoneSignUpInformation>" ;
    return xml;
  }
}
