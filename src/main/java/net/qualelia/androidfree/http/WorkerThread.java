/*
 * Serves one proxied audio connection by hand. It reads the raw request until the blank line that
 * ends the headers, then takes the upstream URL, the &size= total and any Range start from it. It
 * writes a 200 or 206 header block itself and lets HPDownloader stream the body from that offset.
 * The sockets and streams are closed at the end whatever happened.
 */
package net.qualelia.androidfree.http;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WorkerThread extends Thread {
	
	private static String TAG = "HttpWorkerThread";
	
	private Socket socket = null;
	private Context context = null;
	
	public WorkerThread(Socket socket, Context context) {
		this.socket = socket;
		this.context = context;
	}
	
	public void run() {
		Log.i(TAG, "New connection thread");
	    InputStream in;
	    try {
	    	in = socket.getInputStream();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return;
	    }
	    
	    StringBuffer sb = new StringBuffer();
	    byte[] buf = new byte[4096];
	    int len;
	    String url = null;
	    int writepos = 0;
	    int filesize = 0;
	    while (true) {
	    	len = -1;
	    	try {
	    		len = in.read(buf, 0, buf.length);
	    	} catch (Exception e) {}
	    	// A read error is treated like end of stream, so a client that disconnects before the
	    	// headers are complete leaves url null and gets no reply.
	    	if (len <= 0) break;
	    	
	    	sb.append(new String(buf, 0, len));
	    	String s = sb.toString();
	    	if (s.indexOf("\r\n\r\n") >= 0) {
	    		Log.d(TAG, "Received HTTP request: " + s);
	    		int pos1 = s.indexOf("GET ");
	    		int pos2 = s.indexOf(" HTTP/1.");
	    		if (pos1 >= 0 && pos2 >= 0 && pos2 >= pos1) {
	    			url = s.substring(pos1+5, pos2);
	    			
	    			// retrieve the file size, pass it back to the client
	    			int pos = url.lastIndexOf("&size=");
	    			s = url.substring(pos+6);
	    			filesize = -1;
	    			try {
	    				filesize = Integer.parseInt(s, 10);
	    			} catch (Exception e) {}
	    			// A missing or non-numeric size leaves filesize at -1, and the check before
	    			// replying rejects it because filesize is not positive.
	    			if (filesize < 0) {
	    				Log.d(TAG, "No file size found, abort");
	    				break;
	    			}
	    			url = url.substring(0, pos);
	    			
	    			s = sb.toString();
	    			pos1 = s.indexOf("Range: bytes=");
	    			if (pos1 >= 0) {
	    				pos2 = s.indexOf("-", pos1);
	    				if (pos2 >= 0) {
	    					// Only the start of the range is used; "Range: bytes=300-" sets
	    					// writepos to 300, and any end bound is ignored.
	    					s = s.substring(pos1+13, pos2);
	    					try {
	    						writepos = Integer.parseInt(s, 10);
	    					} catch (Exception e) {
	    						Log.w(TAG, "Invalid range specified, ignored");
	    						writepos = 0;
	    					}
	    				}
	    			}
	    		} else {
	    			Log.d(TAG, "No GET request found, abort");
	    		}
	    		break;
	    	}
	    }
	    
	    OutputStream out = null;
	    try {
	    	out = socket.getOutputStream();
	    } catch (Exception e) {}
	    HPDownloader downloader = HPDownloader.getInstance();
	    // A size of zero also sends nothing, since there would be no body to stream.
	    if (out != null && url != null && filesize > 0) {
	    	String s;
	    	// With filesize 1000 and writepos 300 the reply is 206 with Content-Length 700 and
	    	// Content-Range bytes 300-999/1000; a start of 0 gives a plain 200 with the full
	    	// length.
	    	if (writepos <= 0) {
	    		s = "HTTP/1.1 200 OK\r\n" + 
	    				"Content-type: audio/mpeg\r\n" + 
	    				"Connection: close\r\n" + 
	    				"Cache-Control: no-store, no-cache, no-transform\r\n" + 
	    				"Content-Length: " + filesize + "\r\n\r\n";
	    	} else {
	    		s = "HTTP/1.1 206 Partial Content\r\n" + 
	    				"Content-type: audio/mpeg\r\n" + 
	    				"Connection: close\r\n" + 
	    				"Cache-Control: no-store, no-cache, no-transform\r\n" + 
	    				"Content-Length: " + (filesize - writepos) + "\r\n" + 
	    				"Content-Range: bytes " + writepos + "-" + (filesize - 1) + "/" + filesize + "\r\n\r\n";
	    	}
	    	Log.d(TAG, "Read initial buffer, write response: " + s);
	    	try {
	    		out.write(s.getBytes());
	    		out.flush();
	    		// The headers are flushed first so the client receives them before the downloader
	    		// starts writing body bytes from writepos.
	    		downloader.writeContent(out, url, writepos);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    try {
	    	in.close();
	    	socket.close();
	    	if (out != null) out.close();
	    } catch (Exception e) {}
	}
}
