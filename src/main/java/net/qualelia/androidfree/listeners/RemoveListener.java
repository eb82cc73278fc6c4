/*
 * Callback that receives the int identifying the item being removed.
 */
package net.qualelia.androidfree.listeners;

public interface RemoveListener {
	void onRemove(int which);
}
