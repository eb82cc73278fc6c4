/*
 * Callback reporting a media change as a status code plus two integer values.
 */
package net.qualelia.androidfree.listeners;

public interface MediaListener {
    void onMediaChanged(int status, int value1, int value2);
}
