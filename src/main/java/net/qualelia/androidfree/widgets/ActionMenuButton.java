/*
 * Adds nothing to Button; only the constructor taking an AttributeSet, which layout inflation
 * calls, is declared.
 */
package net.qualelia.androidfree.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the image viewer's action menu (the hi-res button of the
 * viewimage layout). Its look comes from the layout.
 */
public class ActionMenuButton extends Button {

	public ActionMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
