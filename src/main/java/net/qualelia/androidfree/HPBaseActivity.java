/*
 * Registers each screen as HPUtils' active context when it is created and again on every resume,
 * and unregisters it when it is destroyed. Helpers that read the active context therefore see the
 * screen that is in front.
 */
package net.qualelia.androidfree;

import android.app.Activity;
import android.os.Bundle;

import net.qualelia.androidfree.sharelib.HPUtils;

/**
 * Base of the app's screens: keeps HPUtils.activeContext pointing at the screen in front, so the
 * preference helpers and dialogs that read it find a live context.
 */
public class HPBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HPUtils.setActiveContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that the user returns to registers itself again here, because another screen's
        // onCreate replaced it in the meantime.
        HPUtils.setActiveContext(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, while this screen is still intact.
        HPUtils.clearActiveContext(this);
        super.onDestroy();
    }
}
