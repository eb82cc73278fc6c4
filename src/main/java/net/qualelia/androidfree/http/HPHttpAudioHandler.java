/*
 * Proxies audio requests to an upstream server as an HttpRequestHandler. The request URI carries
 * the upstream URL plus a trailing "&size=N". The handler fetches that URL with a shared
 * authenticated commons-httpclient GetMethod, forwarding any Range header after filling in its
 * open ends from N, and answers with a streaming audio/mpeg entity. The upstream connection stays
 * open after handle returns and is released when the entity's producer finishes writing, or at
 * once for HEAD requests and on any failure. checkHttpStatus vets the upstream status, and its
 * exception carries the status sent back to the client.
 */
package net.qualelia.androidfree.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.HPSharedData;
import net.qualelia.androidfree.HPStreamUtils;
import net.qualelia.androidfree.R;
import net.qualelia.androidfree.sharelib.HPHttpClientManager;
import net.qualelia.androidfree.sharelib.HPIOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HPHttpAudioHandler implements HttpRequestHandler  {
    /**
     * Shared by all instances; updateActiveHandlerCount adjusts it atomically so concurrent
     * requests each log a distinct running total.
     */
    private static AtomicInteger activeHandlerCount = new AtomicInteger();
    private static String TAG = "HPHttpAudioHandler";
	
	public HPHttpAudioHandler(final String docRoot) {
        
	}
	
	/**
	 * Adds increment to the shared count and logs the new total, labelling the entry BEGIN only
	 * when increment is exactly 1 and END for any other value.
	 */
	protected void updateActiveHandlerCount(int increment, String uri) {
		int activeHandlers = activeHandlerCount.addAndGet(increment);
		Log.i(TAG, "[" + (increment == 1 ? "BEGIN" : "END") + ":" + activeHandlers + "] " + uri);
	}
	
	@Override
    public void handle(
            final HttpRequest request, 
            final HttpResponse response, 
            final HttpContext context) throws HttpException, IOException {

        Log.i(TAG, "********* Request headers: ******");
        for(Header h : request.getAllHeaders()) {
            Log.i(TAG, h.getName() + "=" + h.getValue());
        }
        Log.i(TAG, "********* End request headers: ******");

        // Kept for later: its presence decides whether the upstream request gets a Range, whether
        // Content-Range is copied back, and whether the reply is 206 with the upstream length or
        // 200 with the size from the URI.
        Header rangeHeader = request.getFirstHeader("Range");
        if (rangeHeader != null) {
            HPLog.d(TAG, "Range Header with values : " + rangeHeader.getValue());
        }
        // Upper-casing with a fixed locale keeps the comparison stable on devices whose default
        // locale maps letters differently.
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST") && !method.equals("DELETE")) {
            throw new MethodNotSupportedException(method + " method not supported"); 
        }
        
        HPLog.d(TAG, toHeaderArrStr(request.getAllHeaders()));
        String preTarget = request.getRequestLine().getUri();
        String target1 = preTarget.replaceFirst("/", "");
        int attrIndex = target1.lastIndexOf("&size=");
        String target = target1.substring(0, attrIndex);
        String sizeString = target1.substring(attrIndex + 6, target1.length());
        final int size = Integer.parseInt(sizeString);
        HPLog.d(TAG, "Got request for URL " + target + ", with size: " + size);
        final HttpClient client = HPHttpClientManager.getSharedAuthenticatedHttpClient(HPSharedData.getInstance().getCreds());
        // From here on the connection is released on every path: in the producer, for HEAD, or
        // after the catch.
        final GetMethod httpget = new GetMethod(target);
        boolean error = false;
        try  {
            httpget.setDoAuthentication(true);
            if (rangeHeader != null) {
                // The upstream receives explicit bounds; with size 1000, "bytes=500-" becomes
                // "bytes=500-999".
                String completedRange = completeRangeHeader(rangeHeader.getValue(), size);
                httpget.setRequestHeader("Range", completedRange);
                HPLog.d(TAG, "Set range header on request to qualelia with value " + completedRange);
            }
            int statusCode = client.executeMethod(httpget);
            HPLog.d(TAG, "About to check for httpstatus code");
            // Throws HPIOException for anything but 200 or 206, which the catch below turns into
            // the client's status.
            HPHttpAudioHandler.checkHttpStatus(statusCode, "GET: " + target);
            HPLog.d(TAG, "Done checking response code from qualelia, all fine");

            HPLog.d(TAG, "Printing response headers from QualeLia - " + toHeaderArrStr(httpget.getResponseHeaders()));

            org.apache.commons.httpclient.Header head = httpget.getResponseHeader("Content-Range");

            // Content-Range is forwarded only when the client asked for a range and the upstream
            // answered with one.
            if (rangeHeader != null && head != null) {
                response.setHeader("Content-Range", head.getValue());
                HPLog.d(TAG, "Sending Content-Range : " + head.getValue());
            }
            
            // Not read here: the stream is drained later, when the server writes the entity, so
            // the connection must stay open beyond handle.
            final InputStream in = httpget.getResponseBodyAsStream();
            HPLog.d(TAG, "Got reference to inputstream from qualelia");

            ContentProducer myContentProducer = new ContentProducer()
            {
                @Override
                public void writeTo(OutputStream out) throws IOException 
                {
                    try
                    {
                        byte[] buffer = new byte[4];
                        HPLog.d(TAG, "Start receiving song : " + new Date());
                        HPStreamUtils.copy(in, out, false, buffer); 
                        HPLog.d(TAG, "Done receiving song : " + new Date());
                    }
                    finally
                    {
                        HPLog.d(TAG, "Releasing http connection back to pool");
                        // Runs even when copying fails midway, so the pooled connection is
                        // returned whether or not the client received the whole body.
                        httpget.releaseConnection();
                    }
                }
            };

            HttpEntity entity = new EntityTemplate(myContentProducer) 
            {

                @Override
                public long getContentLength() 
                {
                    // a range answer carries only the upstream's ranged body
                    return rangeHeader != null ? httpget.getResponseContentLength() : size;
                }

                @Override
                public boolean isRepeatable() 
                {
                    // The body comes from a one-shot network stream, so it cannot be produced a
                    // second time.
                    return false;
                }

                @Override
                public boolean isStreaming() 
                {
                    return true;
                }
            };
            response.setHeader("Content-Type", "audio/mpeg");
            response.setStatusCode(rangeHeader != null ? HttpStatus.SC_PARTIAL_CONTENT : HttpStatus.SC_OK);
            response.setEntity(entity);
            // a HEAD answer sends no body, so the producer that releases the connection never runs
            if (method.equals("HEAD")) {
                httpget.releaseConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            // the client gets the upstream's error status, or 502 when the upstream was not reached
            response.setStatusCode(e instanceof HPIOException ? ((HPIOException) e).getHTTPStatusCode() : HttpStatus.SC_BAD_GATEWAY);
        }
        // On failure no entity is set, so the producer never runs and the connection is released
        // here instead.
        if (error) {
            httpget.releaseConnection();
        }
    }

    /**
     * Concatenates name and value pairs for logging with no separator between headers; the
     * overload below does the same for the commons-httpclient header type.
     */
    private String toHeaderArrStr(org.apache.http.Header[] allHeaders) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < allHeaders.length; ++i) {
            buf.append(allHeaders[i].getName() + " : " + allHeaders[i].getValue());
        }
        return buf.toString();
    }

    private String toHeaderArrStr(org.apache.commons.httpclient.Header[] allHeaders) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < allHeaders.length; ++i) {
            buf.append(allHeaders[i].getName() + " : " + allHeaders[i].getValue());
        }
        return buf.toString();
    }

    /**
     * Reports 403 as invalid credentials and every other status except 200 and 206 as an unknown
     * error; both exceptions carry the status code so the caller can pass it on.
     */
    private static void checkHttpStatus(int httpStatusCode, String operation) throws HPIOException {
        HPLog.d(TAG, "HTTP status for " + operation + ": " + httpStatusCode);

        if (httpStatusCode == HttpStatus.SC_FORBIDDEN) {
            HPIOException exc = new HPIOException(R.string.shareload_invalidcredentials);
            exc.setHTTPStatusCode(httpStatusCode);
            throw exc;
        }

        else if (httpStatusCode != HttpStatus.SC_OK && httpStatusCode != HttpStatus.SC_PARTIAL_CONTENT) {
            HPIOException exc = new HPIOException(R.string.shareload_unknownerror);
            exc.setHTTPStatusCode(httpStatusCode);
            throw exc;
        }
        HPLog.d(TAG, "Http status good : " + httpStatusCode);
    }

    /**
     * Fills in missing bounds of a "bytes=from-to" range: an empty or unparsable start becomes 0
     * and an empty or unparsable end becomes size - 1, so "bytes=-" with size 1000 gives
     * "bytes=0-999". Values without the "bytes=" prefix or without a hyphen are returned
     * unchanged.
     */
    private static String completeRangeHeader(final String range, final long size) {
        String res = range;
        if (range.startsWith("bytes=")) {
            res = res.substring("bytes=".length());
            int hyphen = res.indexOf('-');
            if (hyphen != -1) {
                String from = res.substring(0, hyphen);
                String to = res.substring(hyphen + 1);

                res = "bytes="
                + parseLong(from, 0)
                + "-"
                + parseLong(to, size - 1);
            }
        }

        return res;
    }

    /**
     * Returns defval for null, blank or non-numeric input instead of throwing, so a malformed
     * range bound falls back to the caller's default.
     */
    private static long parseLong(final String s, final long defval) {
        long res = defval;
        if (s != null && s.trim().length() != 0) {
            try
            {
                res = Long.parseLong(s);
            } catch (NumberFormatException e) {
            }
        }
        return res;
    }
}
