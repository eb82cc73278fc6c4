/*
 * Drives HomeScreen against the stub servers: home() stores credentials, starts the screen and
 * waits for a named share tile. Tests then click tiles, press menu items or feed sensor events,
 * and read the started intent, shared preferences or the latest dialog. A null share list in
 * HPSharedData marks a refresh in progress, and its return to non-null marks the reload done.
 * setPaid changes what the billing backend answers, so its caller resets it in finally.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.net.HttpURLConnection;
import java.net.URL;

import net.qualelia.androidfree.dialogs.HTMLDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The home grid and the subscription query, against the stubs. */
public class HomeJobsTest extends StubServerTest {

    private HomeScreen home(String user, String pass, String share) {
        // Credentials go in before the activity is built, since setup runs the lifecycle at once
        // and the screen loads its shares without further prompting.
        storeCredentials(user, pass);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        return AccountJobsTest.waitForShares(home, share);
    }

    private Intent click(HomeScreen home, String share) {
        // The share must already be listed; its position doubles as the item id passed to the
        // click.
        int position = AccountJobsTest.shareNames(home).indexOf(share);
        ((GridView) home.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // getNextStartedActivity removes the intent it returns, so each click reads only the
        // activity it started.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tilesOpenTheBrowsersSettingsAndHelp() {
        HomeScreen home = home(USER, PASS, "Photos");
        assertEquals(HPLocalFileBrowser.class.getName(), click(home, "Local Folders").getComponent().getClassName());
        Intent own = click(home, "Documents");
        assertEquals(HPRemoteFileBrowser.class.getName(), own.getComponent().getClassName());
        // Documents is the user's own share, so its URL is the DAV root, then the user name, then
        // the share name.
        assertEquals(DAV + "/" + USER + "/Documents/", own.getStringExtra("net.qualelia.androidfree.SHARE_URL"));
        assertTrue(own.getBooleanExtra("net.qualelia.androidfree.ownedByUser", false));
        // The default is the opposite of the expected value, so a missing extra also fails.
        assertFalse(click(home, "Photos").getBooleanExtra("net.qualelia.androidfree.ownedByUser", true));
        assertEquals(Settings.class.getName(), click(home, "Settings").getComponent().getClassName());
        Intent help = click(home, "Help");
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(home.getString(R.string.help_url), help.getDataString());
    }

    @Test
    public void menuRefreshesAndOpensThePlaylist() {
        HomeScreen home = home(USER, PASS, "Music");
        shadowOf(home).clickMenuItem(1);
        // The list is already cleared right after the click, which shows the refresh began before
        // the reload finishes.
        assertEquals(null, HPSharedData.getInstance().getShareList());
        waitUntil(() -> HPSharedData.getInstance().getShareList() != null);
        shadowOf(home).clickMenuItem(2);
        assertEquals(HPAudioPlayer.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shakeRefreshesTheShares() throws Exception {
        HomeScreen home = home(USER, PASS, "Music");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        home.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 0, 0}).build());
        // The two readings are 150 ms apart and jump from 0 to 30 on every axis; the test expects
        // that pair to count as a shake.
        Thread.sleep(150);
        home.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {30, 30, 30}).build());
        assertEquals(null, HPSharedData.getInstance().getShareList());
        waitUntil(() -> HPSharedData.getInstance().getShareList() != null);
    }

    @Test
    public void userWithoutSharesIsWarned() {
        // Waiting only for Local Folders suits an account with no shares of its own.
        home("user@mail.example", "PASSWORD", "Local Folders");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof HTMLDialog);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.htmldialog_webview);
        assertEquals("file:///android_asset/NoAgentsWarning.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void newUserWithoutSharesIsWarnedOnALoadAfterTheWelcome() {
        HPSharedData.getInstance().setNewlyRegisteredUserNeedsWelcome(true);
        HomeScreen home = home("user@mail.example", "PASSWORD", "Local Folders");
        // Progress no longer visible means loading ended, so the latest dialog is the one the load
        // left showing.
        waitUntil(() -> home.findViewById(R.id.hphome_progress).getVisibility() != View.VISIBLE);
        HTMLDialog dialog = (HTMLDialog) ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.htmldialog_webview);
        assertEquals("file:///android_asset/WelcomeNewUser.html", shadowOf(page).getLastLoadedUrl());
        dialog.findViewById(R.id.htmldialog_closebutton).performClick();
        shadowOf(home).clickMenuItem(1);
        // only the warning shows the dialog again (the host reshows it without preparing its page anew)
        waitUntil(dialog::isShowing);
    }

    @Test
    public void subscriptionQueryStoresTheUnpaidAnswer() {
        home(USER, PASS, "Music");
        // The key appears only once the query's answer is stored, so the wait keys on it.
        waitUntil(() -> prefs().contains("isPayingSubscriber"));
        // Each default is the opposite of the value expected, so a key left unwritten fails its
        // assertion.
        assertFalse(prefs().getBoolean("isPayingSubscriber", true));
        assertFalse(prefs().getBoolean("onTheGoPlaylist", true));
        assertFalse(prefs().getBoolean("videoStreaming", true));
        assertTrue(prefs().getBoolean("hasAds", false));
        assertTrue(HPApplication.AdsEnabled);
    }

    @Test
    public void payingSubscriberLosesTheAds() throws Exception {
        setPaid("friend@mail.example", true);
        try {
            home("friend@mail.example", "friend-pass", "Photos");
            waitUntil(() -> prefs().getBoolean("isPayingSubscriber", false));
            assertTrue(prefs().getBoolean("onTheGoPlaylist", false));
            assertFalse(HPApplication.AdsEnabled);
        } finally {
            // Reset in finally so the backend answers unpaid again for other tests even when this
            // one fails.
            setPaid("friend@mail.example", false);
        }
    }

    /** The billing stand-in answers unpaid; only this test-only call changes that. */
    static void setPaid(String user, boolean paid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + "/test/paid?user=" + user + "&paid=" + paid).openConnection();
        c.setRequestMethod("POST");
        // A 200 answer confirms the backend took the change before the caller goes on.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
