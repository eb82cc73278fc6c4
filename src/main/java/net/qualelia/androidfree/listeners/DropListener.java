/*
 * Callback given the from and to positions when an item is dropped.
 */
package net.qualelia.androidfree.listeners;

public interface DropListener {
    void onDrop(int from, int to);
}
