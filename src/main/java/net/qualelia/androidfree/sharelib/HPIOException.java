/*
 * An IOException that carries one of three things: an Android string resource ID, a plain message,
 * or a wrapped Throwable. It can also hold an HTTP status code, which callers set after
 * construction. getMessage falls back to a text built from the resource ID and status when the
 * message is empty, and getLocalizedMessage turns the resource ID into text using the caller's
 * Resources.
 */
package net.qualelia.androidfree.sharelib;

import android.content.res.Resources;

import java.io.IOException;

import org.apache.commons.httpclient.HttpStatus;

public class HPIOException extends IOException {
	private static final long serialVersionUID = -6191307203060730694L;
	private int httpStatusCode = 0;
	private int mResourceID = 0;
	private Throwable cause;
	
	public HPIOException(int resourceID) {
		// The empty message makes getMessage build its fallback text.
		super("");
		mResourceID = resourceID;
	}
	
	public HPIOException(String s) {
		super(s);
	}
	
	public HPIOException(Throwable t) {
		// The message is copied from t, so it is null when t has none.
		super(t.getMessage());
		cause = t;
	}
	
	/**
	 * An overload taking Resources rather than an override; a resource ID of 0 means no resource
	 * was given.
	 */
	public String getLocalizedMessage(Resources res) {
		if (mResourceID != 0) {
			return res.getString(mResourceID);
		}
		return getMessage();
	}
		
	public String getMessage() {
		String s = super.getMessage();
		if (HPUtils.isEmpty(s)) {
			// For example, resource ID 0 with status 404 gives "Res: 0 (http status: 404)".
			s = String.format("Res: %d (http status: %d)", 
					mResourceID,
					httpStatusCode);
		}
		return s;
	}
	
	/**
	 * Null unless the Throwable constructor was used.
	 */
	public Throwable getCause() {
		return cause;
	}
	
	public int getHTTPStatusCode() {
		return httpStatusCode;
	}
	
	public void setHTTPStatusCode(int i) {
		httpStatusCode = i;
	}
	
	public boolean isNotFound() {
		return httpStatusCode == HttpStatus.SC_NOT_FOUND;	
	}
}
