/*
 * Checks the app's start under Robolectric: settings and the local audio proxy are read straight
 * from HPApplication and HPSharedData. The launch screen is built and its main looper advanced
 * before its view or its next started activity is inspected.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: HPApplication, then the launcher SplashScreen and its routing. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private SplashScreen startSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advancing the main looper three seconds runs any work the splash posts with a delay up
        // to that long, so routing it schedules has happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void applicationReadsItsSettingsAndStartsTheAudioProxy() throws Exception {
        assertTrue(HPApplication.AdsEnabled);
        assertFalse(HPApplication.PremiumBundle);
        assertEquals("1.0", HPApplication.VersionName);
        // Opening a socket proves the proxy listens on the port HPSharedData reports; a refused
        // connection throws and fails the test.
        new Socket("localhost", HPSharedData.getInstance().getServerPort()).close();
    }

    @Test
    public void freshInstallOffersSignupAndDemo() {
        SplashScreen splash = startSplash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashbuttonbar).getVisibility());
        // Null means the splash stayed put rather than routing to another screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void credentialsNotRememberedLeadToLogin() {
        // commit writes synchronously, so the flag is stored before the splash reads its
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("HPPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("user.rememberpass", false).commit();
        SplashScreen splash = startSplash();
        assertEquals(HPLogin.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
