package org.apache.jackrabbit.webdav.client.methods;

/**
 * Callback that receives properties one at a time, each with its namespace, prefix and status.
 */
public interface IPropFindHandler {
    public void handleProperty(String nameSpace, int status, String name, String prefix, String value);
}
