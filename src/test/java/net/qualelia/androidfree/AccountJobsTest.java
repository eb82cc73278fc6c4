/*
 * Robolectric tests that drive the splash, login, sign-up, settings and URL settings screens. They
 * check stored preferences, started activities, toasts and dialogs. They use USER, PASS, DAV and
 * BACKEND and the waitUntil, startNext, storeCredentials and prefs helpers inherited from
 * StubServerTest. Share loading and backend calls finish asynchronously, so most tests click and
 * then poll with waitUntil instead of asserting at once.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.qualelia.androidfree.dialogs.HTMLDialog;
import net.qualelia.androidfree.rpc.Share;
import net.qualelia.androidfree.rpc.ShareList;
import net.qualelia.androidfree.sharelib.HPUtils;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash routing, login, demo mode, sign-up, settings and URL settings against the stubs. */
public class AccountJobsTest extends StubServerTest {

    /**
     * Returns the share names held by the home grid's adapter, in adapter order, so the assertions
     * see what the screen holds.
     */
    static List<String> shareNames(HomeScreen home) {
        List<String> names = new ArrayList<>();
        HPHomeImageAdapter adapter = (HPHomeImageAdapter) ((GridView) home.findViewById(R.id.gridview)).getAdapter();
        for (Share share : adapter.getShares().getShareList()) {
            names.add(share.name);
        }
        return names;
    }

    /**
     * Polls until the named share appears in the grid, then returns the same screen so calls can
     * be chained.
     */
    static HomeScreen waitForShares(HomeScreen home, String share) {
        waitUntil(() -> shareNames(home).contains(share));
        return home;
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * With credentials stored before launch, the splash screen starts the next activity by itself,
     * and the home screen must then list Music.
     */
    @Test
    public void splashWithStoredCredentialsLoadsSharesAndOpensHome() {
        storeCredentials(USER, PASS);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        waitForShares(startNext(splash, HomeScreen.class), "Music");
    }

    /**
     * Two share-list requests with the same credentials, made one right after the other, must both
     * receive the same ShareList instance, which shows the second request joined the running
     * fetch. The active context is set by hand because no activity exists in this test.
     */
    @Test
    public void requestsForTheSameUserWhileItsFetchRunsShareThatFetch() {
        HPUtils.setActiveContext(RuntimeEnvironment.getApplication());
        ShareList[] lists = new ShareList[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            HPSharedData.getInstance().requestShareList(new UsernamePasswordCredentials(USER, PASS),
                    new HPSharedData.ShareListCallback() {
                        public void onShareListLoad(ShareList result) { lists[n] = result; }
                        public void onShareListLoadFailure(Throwable cause) { }
                    });
        }
        waitUntil(() -> lists[0] != null && lists[1] != null);
        assertSame(lists[0], lists[1]);
    }

    /**
     * The user name is asserted right after the click, so it must be stored before any
     * asynchronous work ends. The home screen must then list the user's shares together with Local
     * Folders and Settings.
     */
    @Test
    public void loginStoresCredentialsAndShowsTheUsersShares() {
        HPLogin login = Robolectric.buildActivity(HPLogin.class).setup().get();
        type(login, R.id.widget107, USER);
        type(login, R.id.widget108, PASS);
        login.findViewById(R.id.login).performClick();
        assertEquals(USER, prefs().getString("uname", null));
        HomeScreen home = waitForShares(startNext(login, HomeScreen.class), "Documents");
        List<String> names = shareNames(home);
        assertTrue(names.toString(), names.contains("Music") && names.contains("Photos")
                && names.contains("Local Folders") && names.contains("Settings"));
    }

    /**
     * Pausing the login screen after the share list has loaded must leave the same ShareList
     * instance in HPSharedData.
     */
    @Test
    public void loginScreenPausingAfterTheLoginKeepsTheShareList() {
        ActivityController<HPLogin> controller = Robolectric.buildActivity(HPLogin.class).setup();
        type(controller.get(), R.id.widget107, USER);
        type(controller.get(), R.id.widget108, PASS);
        controller.get().findViewById(R.id.login).performClick();
        waitUntil(() -> HPSharedData.getInstance().getShareList() != null);
        ShareList loaded = HPSharedData.getInstance().getShareList();
        controller.pause();
        assertSame(loaded, HPSharedData.getInstance().getShareList());
    }

    /**
     * With the password left blank, the click only shows the warning toast and starts no activity.
     */
    @Test
    public void loginWithABlankFieldOnlyWarns() {
        HPLogin login = Robolectric.buildActivity(HPLogin.class).setup().get();
        type(login, R.id.widget107, USER);
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter a valid username and password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    /**
     * A wrong password still opens the home screen; the failure appears there as the
     * invalid-credentials toast once loading fails.
     */
    @Test
    public void wrongPasswordGivesTheLoadFailureToast() {
        HPLogin login = Robolectric.buildActivity(HPLogin.class).setup().get();
        type(login, R.id.widget107, USER);
        type(login, R.id.widget108, "wrong");
        login.findViewById(R.id.login).performClick();
        HomeScreen home = startNext(login, HomeScreen.class);
        String failure = home.getString(R.string.shareload_invalidcredentials);
        waitUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A share list cut off before its closing tags is written, and the share-list URL is pointed
     * at it. Once the progress view is hidden, exactly one toast must have appeared and Music must
     * be absent. The finally deletes the file so later tests do not read it.
     */
    @Test
    public void truncatedShareListGivesALoadFailureToast() throws Exception {
        Path file = Paths.get("target/dav", USER, "Documents", "shares.xml");
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<shares>\n  <agentinstalled>true</agentinstalled>\n"
                + "  <usershare><name>Music</name><url>" + DAV + "/" + USER + "/Music/</url><owner>true</owner></usershare>\n")
                .getBytes("UTF-8"));
        try {
            prefs().edit().putString("url.sharelist", DAV + "/" + USER + "/Documents/shares.xml").commit();
            storeCredentials(USER, PASS);
            HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
            waitUntil(() -> home.findViewById(R.id.hphome_progress).getVisibility() != View.VISIBLE);
            assertEquals(1, ShadowToast.shownToastCount());
            assertFalse(shareNames(home).contains("Music"));
        } finally {
            Files.delete(file);
        }
    }

    /**
     * With remember-password on, the demo button must open the home screen with the Demo share and
     * show the TestDrive welcome page in an HTMLDialog. No user name may be stored afterwards.
     */
    @Test
    public void demoButtonShowsTheDemoShareAndItsWelcome() {
        prefs().edit().putBoolean("user.rememberpass", true).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.findViewById(R.id.demo).performClick();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        HomeScreen home = waitForShares(startNext(splash, HomeScreen.class), "Demo");
        HTMLDialog welcome = (HTMLDialog) ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals("file:///android_asset/TestDrive.html",
                shadowOf((android.webkit.WebView) welcome.findViewById(R.id.htmldialog_webview)).getLastLoadedUrl());
        assertTrue(home.getSharedPreferences("HPPrefs", 0).getString("uname", "").isEmpty());
    }

    /**
     * Fills in the sign-up form and clicks create, returning the screen so callers can check what
     * it started.
     */
    private CreateUser signUp(String email, String pass, String confirm) {
        CreateUser create = Robolectric.buildActivity(CreateUser.class).setup().get();
        type(create, R.id.uname, email);
        type(create, R.id.passw, pass);
        type(create, R.id.cpassw, confirm);
        create.findViewById(R.id.createButton).performClick();
        return create;
    }

    /**
     * An address made from nanoTime is new on every run. The first sign-up must store it, open
     * home with the new-user welcome page and load the shares. A second sign-up with the same
     * address must then get the user-exists toast.
     */
    @Test
    public void signUpCreatesTheUserAndWelcomesHim() {
        String email = "new" + System.nanoTime() + "@mail.example";
        CreateUser create = signUp(email, "secret1", "secret1");
        waitUntil(() -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals(email, prefs().getString("uname", null));
        HomeScreen home = startNext(create, HomeScreen.class);
        HTMLDialog welcome = (HTMLDialog) ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/WelcomeNewUser.html",
                shadowOf((android.webkit.WebView) welcome.findViewById(R.id.htmldialog_webview)).getLastLoadedUrl());
        waitForShares(home, "Local Folders");
        // the second sign-up with the same address is refused
        signUp(email, "secret1", "secret1");
        String exists = home.getString(R.string.toast_user_exists, email);
        waitUntil(() -> exists.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The mismatch toast is checked without waiting, so that check must run on the click itself;
     * the second case waits because the refusal comes back from the backend.
     */
    @Test
    public void signUpRejectsMismatchedPasswordsAndBadAddresses() {
        CreateUser create = signUp(USER, "secret1", "secret2");
        assertEquals(create.getString(R.string.toast_user_invuser), ShadowToast.getTextOfLatestToast());
        // the app's own check lets a one-letter top-level domain pass; the backend refuses it
        signUp("someone@mail.x", "secret1", "secret1");
        String invalid = create.getString(R.string.userregistration_invalidemail, "someone@mail.x");
        waitUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Settings must show the stored user name. Checking item 2 of the clear dialog and confirming
     * must blank both the user name and the password. The legal button must start an activity
     * whose FILE_PATH extra is the bundled legal page.
     */
    @Test
    public void settingsClearCredentialsAndOpenTheLegalPage() {
        storeCredentials(USER, PASS);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(USER, ((TextView) settings.findViewById(R.id.widget107)).getText().toString());
        settings.findViewById(R.id.widget202).performClick();
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(clear).clickOnItem(2);
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is run so that the dialog's work finishes before the preferences are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("uname", null));
        assertEquals("", prefs().getString("pass", null));

        settings.findViewById(R.id.widget103).performClick();
        assertEquals("file:///android_asset/legal.html", shadowOf(settings).getNextStartedActivity()
                .getStringExtra("net.qualelia.androidfree.FILE_PATH"));
    }

    /**
     * Nine taps on the version text leave the URL settings button hidden, and the tenth tap shows
     * it.
     */
    @Test
    public void tenQuickTapsOnTheVersionShowTheUrlSettingsButton() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        TextView version = settings.findViewById(R.id.widget104);
        assertTrue(version.getText().toString().contains("1.0"));
        for (int i = 0; i < 9; i++) {
            version.performClick();
        }
        assertEquals(View.GONE, settings.findViewById(R.id.widget203).getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.widget203).getVisibility());
    }

    /**
     * One click on the toggle must leave false stored after pause; reading with a default of true
     * makes a missing value fail the test.
     */
    @Test
    public void rememberToggleIsSavedOnPause() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        controller.get().findViewById(R.id.toggleCredsRemember).performClick();
        controller.pause();
        assertFalse(prefs().getBoolean("user.rememberpass", true));
    }

    /**
     * The share-list field starts with the backend default. Saving with a blank user-check URL
     * shows the invalid-URL toast and keeps the old value. Saving a new URL with the stream toggle
     * clicked stores both.
     */
    @Test
    public void urlSettingsRejectBlanksAndSaveTheUrls() {
        UrlSettings urls = Robolectric.buildActivity(UrlSettings.class).setup().get();
        assertEquals(BACKEND + "/configuration/WebDavShares",
                ((TextView) urls.findViewById(R.id.sharelisturl)).getText().toString());
        type(urls, R.id.usercheckurl, "");
        urls.findViewById(R.id.saveUrlButton).performClick();
        assertEquals(urls.getString(R.string.toast_user_invurl), ShadowToast.getTextOfLatestToast());
        assertEquals(BACKEND + "/SignUp/ApplePhoneUserExists", prefs().getString("url.usercheck", null));

        type(urls, R.id.usercheckurl, BACKEND + "/SignUp/ApplePhoneUserExists?v=2");
        urls.findViewById(R.id.toggleStreamButton).performClick();
        urls.findViewById(R.id.saveUrlButton).performClick();
        assertEquals(BACKEND + "/SignUp/ApplePhoneUserExists?v=2", prefs().getString("url.usercheck", null));
        assertTrue(prefs().getBoolean("video.stream", false));
    }

    /**
     * Cancel followed by pause must neither save the edited URL nor start anything. Save followed
     * by pause must start HomeScreen exactly once, which the second getNextStartedActivity
     * returning null confirms.
     */
    @Test
    public void urlSettingsCancelDiscardsAndSaveOpensHomeOnce() {
        ActivityController<UrlSettings> cancelled = Robolectric.buildActivity(UrlSettings.class).setup();
        type(cancelled.get(), R.id.usercheckurl, BACKEND + "/changed");
        cancelled.get().findViewById(R.id.cancelButton).performClick();
        cancelled.pause();
        assertEquals(BACKEND + "/SignUp/ApplePhoneUserExists", prefs().getString("url.usercheck", null));
        assertEquals(null, shadowOf(cancelled.get()).getNextStartedActivity());

        ActivityController<UrlSettings> saved = Robolectric.buildActivity(UrlSettings.class).setup();
        saved.get().findViewById(R.id.saveUrlButton).performClick();
        saved.pause();
        assertEquals(HomeScreen.class.getName(), shadowOf(saved.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(saved.get()).getNextStartedActivity());
    }
}
