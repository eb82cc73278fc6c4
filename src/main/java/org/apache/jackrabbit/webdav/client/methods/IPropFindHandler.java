package org.apache.jackrabbit.webdav.client.methods;

/**
 * Callback that receives properties one at a time, each with its resource's href and status.
 */
public interface IPropFindHandler {
    public void handleProperty(String url, int statusCode, String statusLine, String propertyName, String propertyValue);
}
