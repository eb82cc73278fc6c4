/*
 * Callback with a single method for reacting to a shake.
 */
package net.qualelia.androidfree;

public interface IShakeEventListener {
    public void onShakeEvent();
}
