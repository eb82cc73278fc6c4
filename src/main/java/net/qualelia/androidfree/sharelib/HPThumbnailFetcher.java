/*
 * Downloads a server-generated thumbnail of a remote image and saves it to a local file.
 * getThumbnailURL builds the request URL by appending query parameters to the image's own URL.
 * fetchThumbnail sends a GET for that URL through the caller's HttpClient and rejects any status
 * other than 200. It then streams the body to disk through HPUtils.copyStreamToFile. Errors are
 * logged and rethrown, and the request's connection is released whatever the outcome.
 */
package net.qualelia.androidfree.sharelib;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.ThumbSpec;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Utility for fetching a thumbnail using the org.apache.commons.httpclient
 * HTTP client library and writing it to a local file.
 */
public class HPThumbnailFetcher {
	/**
	 * Supplied by the caller and reused for every fetch; this class never configures it.
	 */
	private HttpClient httpClient;
	
	public HPThumbnailFetcher(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	/**
	 * The query is appended with "?" directly after the image URL, e.g. size 128 with aspect ratio
	 * kept gives "...?thumbnailSize=128&keepAR=true&thumbnailFormat=" followed by whatever
	 * FileUtils.getBareExtension returns for the image URL.
	 */
	public String getThumbnailURL(String imageURL, ThumbSpec spec) {
		String extension = FileUtils.getBareExtension(imageURL);
		return String.format("%s?thumbnailSize=%s&keepAR=%s&thumbnailFormat=%s", imageURL, spec.getSize(),
				spec.isKeepAspectRatio(), extension);
	}
	
	public void fetchThumbnail(HPFile image, ThumbSpec spec, File thumbnail) throws HttpException, IOException {
		String imageURL = image.getURLString();
		
		String thumbnailURL = getThumbnailURL(imageURL, spec);
		String opdesc = "fetchThumbnail(image=" + image + ", spec=" + spec + ", thumbnail=" + thumbnail + "); imageURL: " +
			imageURL + ", thumbnailURL: " + thumbnailURL;
		
		HPLog.d("THUMB", "[BEGIN] " + opdesc);
		
		GetMethod method = new GetMethod(thumbnailURL);
		try {
			try {
				int status = httpClient.executeMethod(method);
				
				// An error page is not a thumbnail: nothing is written and the fetch fails.
				if (status != HttpStatus.SC_OK) {
					throw new HttpException("HTTP " + status + ": " + method.getStatusText());
				}
				
				InputStream thumbnailInputStream = method.getResponseBodyAsStream();
				try {
					// Copy to a local file
					
					HPUtils.copyStreamToFile(thumbnailInputStream, thumbnail);
		    		
		    		HPLog.d("THUMB", "[OK] " + opdesc);
				} finally {
					try {
						thumbnailInputStream.close();
					} catch (IOException ioe2) {
					}
				}
			} catch (HttpException he) {
				Log.e("THUMB", "[ERR] " + opdesc, he);
				throw he;
			} catch (IOException ioe) {
				Log.e("THUMB", "[ERR] " + opdesc, ioe);
				throw ioe;
			}
		} finally {
			// This finally runs after success, after a non-200 status and after a copy failure, so
			// the connection goes back to the client each time and callers need not release
			// anything.
			method.abort();
			method.releaseConnection();
			HPLog.d("THUMB", "[DONE] " + opdesc);
		}
	}
}
