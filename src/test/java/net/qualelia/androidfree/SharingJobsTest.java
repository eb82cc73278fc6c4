/*
 * Tests sharing from the remote file browser, opened on the stub DAV server's Documents folder of
 * USER. Each test reaches a sharing action in one of two ways: a long-press on a row, then the
 * first menu item, opens InviteActivity; or ticking rows and then selecting an options-menu item
 * starts the generic share. The stub backend records each link it creates in
 * target/stub-data/users.json, and the tests read that file afterwards to check what was sent. The
 * file is shared by every test in the run, so tests only compare counts or read from its end.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the remote browser of an owned share: the invite screen and the generic share. */
public class SharingJobsTest extends StubServerTest {

    /** The browser of tester's Documents as the home screen opens it, listed. */
    private HPRemoteFileBrowser documents() {
        // The credentials go into the preferences before the activity is built, so they are
        // already stored when setup() runs create, start and resume.
        storeCredentials(USER, PASS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HPRemoteFileBrowser.class)
                .putExtra("net.qualelia.androidfree.SHARE_URL", DAV + "/" + USER + "/Documents/")
                .putExtra("net.qualelia.androidfree.SHARE_FOLDER", "/")
                .putExtra("net.qualelia.androidfree.ownedByUser", true);
        HPRemoteFileBrowser browser = Robolectric.buildActivity(HPRemoteFileBrowser.class, intent).setup().get();
        return LocalBrowserJobsTest.listed(browser, "song.mp3");
    }

    private static ListView list(Activity browser) {
        return browser.findViewById(R.id.fileview_list);
    }

    /** Long-presses the file's row and picks the first context menu item, "Share". */
    private InviteActivity invite(HPRemoteFileBrowser browser, String name) {
        // getChildAt counts only the rows laid out on screen, so using the adapter position as the
        // child index holds only while the list is not scrolled.
        list(browser).getChildAt(LocalBrowserJobsTest.position(browser, name)).performLongClick();
        // The long-press shows its menu as an alert dialog, so the latest one is the menu and item
        // 0 is "Share".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // startNext fails unless the intent the browser started names InviteActivity.
        return startNext(browser, InviteActivity.class);
    }

    /** Ticks the files' check boxes and picks the option menu item. */
    private static void checkAndChoose(HPFileBrowser browser, int item, String... names) {
        for (String name : names) {
            int row = LocalBrowserJobsTest.position(browser, name);
            ((ViewGroup) ((ViewGroup) list(browser).getChildAt(row)).getChildAt(0)).getChildAt(0).performClick();
        }
        // The menu is created, prepared, then selected in the order an activity would use, so any
        // items that onPrepareOptionsMenu changes are in their final state before findItem looks
        // one up.
        RoboMenu menu = new RoboMenu(browser);
        browser.onCreateOptionsMenu(menu);
        browser.onPrepareOptionsMenu(menu);
        browser.onOptionsItemSelected(menu.findItem(item));
    }

    /** The links the sharing stand-in recorded, newest last. */
    private static JSONArray links() throws Exception {
        // The path is relative to the working directory, which must be the project root where the
        // stub writes its data.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("target/stub-data/users.json")), "UTF-8"))
                .getJSONArray("links");
    }

    private static JSONObject link(int fromEnd) throws Exception {
        JSONArray links = links();
        // fromEnd 1 is the newest link: with 5 links recorded, link(1) reads index 4 and link(2)
        // reads index 3.
        return links.getJSONObject(links.length() - fromEnd);
    }

    @Test
    public void inviteScreenSharesAFileWithTwoAddresses() throws Exception {
        InviteActivity invite = invite(documents(), "readme.txt");
        // the second address is outside Latin-1
        AccountJobsTest.type(invite, R.id.invite_email, "ann@one.example,\u0431\u043e\u0431@two.example");
        invite.findViewById(R.id.do_share).performClick();
        // The share runs off the main thread behind a progress dialog; once the latest dialog is
        // no longer a ProgressDialog, the result dialog is up.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog shared = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(invite.getString(R.string.shared), shadowOf(shared).getTitle().toString());
        JSONObject link = link(1);
        assertEquals("/readme.txt", link.getString("path"));
        assertEquals("Documents", link.getString("share"));
        assertEquals("ann@one.example,\u0431\u043e\u0431@two.example", link.getString("people"));
        assertEquals("yes", link.getString("needlogin"));
        // Confirming the result dialog must finish the invite screen; waitUntil fails the test if
        // it never does.
        shared.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(invite::isFinishing);
    }

    @Test
    public void inviteWithoutAddressesOnlyWarns() throws Exception {
        InviteActivity invite = invite(documents(), "picture.png");
        // Taking the count before the click lets the test show that no link was added, whatever
        // earlier tests recorded.
        int recorded = links().length();
        invite.findViewById(R.id.do_share).performClick();
        assertEquals(invite.getString(R.string.enter_emails), ShadowToast.getTextOfLatestToast());
        assertEquals(recorded, links().length());
    }

    @Test
    public void genericShareOfTwoFilesSendsBothShortLinks() throws Exception {
        HPRemoteFileBrowser browser = documents();
        checkAndChoose(browser, HPFileBrowser.MENU_EMAIL, "picture.png", "song.mp3");
        // The chooser is started only after the links are created in the background, so the test
        // polls until an activity start is queued.
        waitUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The two newest links belong to the two files, but the order in which they were created
        // is not assumed, so the paths are sorted before comparing.
        String[] paths = {link(2).getString("path"), link(1).getString("path")};
        Arrays.sort(paths);
        assertEquals("[/picture.png, /song.mp3]", Arrays.toString(paths));
        for (int i = 1; i <= 2; i++) {
            // Each short link must appear as BACKEND/s/<id> followed by a space and a newline. The
            // whole text is the failure message, so a mismatch shows what was actually sent.
            assertTrue(text, text.contains(BACKEND + "/s/" + link(i).getString("id") + " \n"));
        }
    }

    @Test
    public void pickedContactIsAddedToTheAddresses() {
        InviteActivity invite = invite(documents(), "clip.mp4");
        AccountJobsTest.type(invite, R.id.invite_email, "ann@one.example");
        invite.findViewById(R.id.do_email_picker).performClick();
        // The picker is started for a result, and its intent must target the contacts list.
        Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        RoboCursor emails = new RoboCursor();
        emails.setColumnNames(Arrays.asList(Email.DATA));
        emails.setResults(new Object[][] {{"pal@three.example"}});
        // Any query on the Email URI gets this one-row cursor, which stands in for the contact's
        // stored addresses.
        shadowOf(invite.getContentResolver()).setCursor(Email.CONTENT_URI, emails);
        shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
        // The returned contact URI ends in 42, and the email query must use that id as its first
        // selection argument.
        assertEquals("42", emails.selectionArgs[0]);
        // The picked address is appended after a comma to what was already typed, not put in its
        // place.
        assertEquals("ann@one.example,pal@three.example",
                ((EditText) invite.findViewById(R.id.invite_email)).getText().toString());
    }

    @Test
    public void refusedSharesOnlyWarn() throws Exception {
        HPRemoteFileBrowser browser = documents();
        // Choosing this item with two files ticked must only show the too_much_to_share toast.
        checkAndChoose(browser, HPFileBrowser.MENU_SHARE_QUALELIA, "clip.mp4", "picture.png");
        assertEquals(browser.getString(R.string.too_much_to_share), ShadowToast.getTextOfLatestToast());
        Path clip = Paths.get("target/dav", USER, "Documents", "clip.mp4");
        Path aside = clip.resolveSibling("clip.aside");
        // Moving clip.mp4 aside in the DAV stub's folder makes the server side miss the file for
        // the second share. The finally block restores it, because later tests use the same
        // folder.
        Files.move(clip, aside);
        try {
            int recorded = links().length();
            checkAndChoose(browser, HPFileBrowser.MENU_EMAIL, "picture.png");
            // The count includes the earlier too_much_to_share toast, so reaching 2 means the
            // share attempt has finished.
            waitUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(browser.getString(R.string.cant_share), ShadowToast.getTextOfLatestToast());
            assertEquals(recorded, links().length());
        } finally {
            Files.move(aside, clip);
        }
    }
}
