/*
 * Base class for tests against the stub servers. Before each test, it rewrites the app's URL
 * preferences to the stub backend and resets the HPSharedData singleton and HPUtils' active
 * context, so no state carries over from an earlier test. Subclasses build activities only after
 * this reset, then use waitUntil to let background work finish and startNext to follow the
 * activity the current one started.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.qualelia.androidfree.sharelib.HPUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run against the stub servers (stubs/start.sh): points the app's URL
 * preferences at them and clears the app-wide state that outlives an activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    /**
     * The ports come from BACKEND_PORT and DAV_PORT, or default to 18081 and 18080. They must
     * match the ports the stub servers listen on.
     */
    static final String BACKEND = "http://127.0.0.1:" + System.getenv().getOrDefault("BACKEND_PORT", "18081");
    static final String DAV = "http://127.0.0.1:" + System.getenv().getOrDefault("DAV_PORT", "18080");
    static final String USER = "tester@mail.example";
    static final String PASS = "tester-pass";

    @Before
    public void pointAppAtStubs() {
        // commit() writes synchronously, so the stub URLs are stored before any activity built
        // later reads them.
        prefs().edit()
                .putString("url.sharelist", BACKEND + "/configuration/WebDavShares")
                .putString("url.registration", BACKEND + "/SignUp/ApplePhoneSignUp")
                .putString("url.usercheck", BACKEND + "/SignUp/ApplePhoneUserExists")
                .putString("url.subscription", BACKEND + "/Subscription")
                .putString("url.shareingapi", BACKEND + "/Sharing/Share/")
                .commit();
        // The singleton outlives activities, so a share list, credentials or remote filesystem
        // left from an earlier test would otherwise be reused.
        HPSharedData sdata = HPSharedData.getInstance();
        sdata.setShareList(null);
        sdata.setCreds(null);
        sdata.setRemoteFS(null);
        sdata.setInDemoMode(false);
        sdata.setNewlyRegisteredUserNeedsWelcome(false);
        HPUtils.setActiveContext(null);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HPPrefs", Context.MODE_PRIVATE);
    }

    static void storeCredentials(String user, String pass) {
        prefs().edit().putString("uname", user).putString("pass", pass).commit();
    }

    /**
     * Runs the main looper, its clock moving on 50 ms a turn, until the condition holds;
     * background tasks run on real threads.
     */
    static void waitUntil(BooleanSupplier condition) {
        // At most 200 turns, each 50 ms of looper time plus 50 ms of real sleep, give about 10
        // seconds of real time before the test fails.
        for (int i = 0; i < 200; i++) {
            // The looper runs first, so callbacks already posted from background threads are
            // delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads time to progress, because idling the
                // looper alone does not run them.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Starts the activity that the given one started last, as the system would. */
    static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
