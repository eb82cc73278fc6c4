/*
 * Callbacks for a list drag: its start, each position move, and its stop.
 */
package net.qualelia.androidfree.listeners;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDrag(int from, int to, ListView listView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
