/*
 * Robolectric tests that open the local browser from the home grid's "Local Folders" tile and
 * drive it as a user would, through menu items, context menu entries, dialog answers and picker
 * results. Files are written straight into LOCAL before the browser opens. Every check first waits
 * until the browser's dirEntries lists the expected name, because the listing fills in after
 * setup. The row helpers look a file up by name in dirEntries and use that index as the adapter
 * position and, offset by the first visible row, as the child view. Picker tests register a
 * content provider and an input stream for the returned URI before delivering the activity result.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import net.qualelia.androidfree.sharelib.HPFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The local browser (job 10) as the home grid opens it. The local store is FileUtils.LOCAL_STORE_ROOT:
 * Robolectric gives each test another external storage folder, but the app keeps the first.
 */
public class LocalBrowserJobsTest extends StubServerTest {
    static final File LOCAL = new File(FileUtils.LOCAL_STORE_ROOT);

    /** The intent a tap on a tile of the home grid starts. */
    static Intent tile(String tile) {
        storeCredentials(USER, PASS);
        // The grid position is the tile's index among the share names, so the shares must be
        // loaded before indexOf runs; an unlisted tile would give -1.
        HomeScreen home = AccountJobsTest.waitForShares(Robolectric.buildActivity(HomeScreen.class).setup().get(), tile);
        int position = AccountJobsTest.shareNames(home).indexOf(tile);
        ((GridView) home.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // Takes and consumes the start intent, so the browser is built from exactly what the tap
        // produced.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens a tile of the home grid and the browser it starts. */
    static <T extends HPFileBrowser> T open(String tile, Class<T> browser) {
        Intent intent = tile(tile);
        // Fails early if the tile opens another browser class than the caller expects.
        assertEquals(browser.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(browser, intent).setup().get();
    }

    static int position(HPFileBrowser browser, String name) {
        // Linear scan by name that returns the first match or -1; callers use -1 both as "not
        // listed yet" and as "gone".
        for (int i = 0; i < browser.dirEntries.size(); i++) {
            if (browser.dirEntries.get(i).getFile().getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static <T extends HPFileBrowser> T listed(T browser, String name) {
        // The listing is filled after setup, so no caller may read a position before this wait;
        // the same browser is returned for chaining.
        waitUntil(() -> position(browser, name) >= 0);
        return browser;
    }

    static HPFile file(HPFileBrowser browser, String name) {
        return listed(browser, name).dirEntries.get(position(browser, name)).getFile();
    }

    /** Taps the row of the named file. */
    static void click(HPFileBrowser browser, String name) {
        ListView list = listed(browser, name).findViewById(R.id.fileview_list);
        int pos = position(browser, name);
        // ListView holds child views only for visible rows, so the child index is the adapter
        // position minus the first visible position: position 5 with row 3 on top is child 2.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
    }

    /** Taps a folder row and starts the browser it opens. */
    static <T extends HPFileBrowser> T openFolder(T browser, String name) {
        click(browser, name);
        @SuppressWarnings("unchecked")
        T folder = (T) startNext(browser, browser.getClass());
        return folder;
    }

    /** Long-presses the row of the named file and picks the context menu item with the given label. */
    static void contextMenu(HPFileBrowser browser, String name, String label) {
        ListView list = listed(browser, name).findViewById(R.id.fileview_list);
        // Running pending main-thread work first lets the list lay out its rows, so getChildAt
        // finds the pressed row.
        shadowOf(Looper.getMainLooper()).idle();
        // The menu then shows as the latest AlertDialog, and its items are matched by their label
        // text.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position(browser, name) - list.getFirstVisiblePosition())));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(label)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(label + " is not in the context menu of " + name);
    }

    /** Types the name (if any) into the latest dialog and presses OK. */
    static void answer(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null name leaves any text alone, for dialogs that only need OK, such as the Delete
        // confirmation.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.foldername)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's follow-up work, such as a refresh or a toast, run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(Activity activity) {
        // Peeks so the wait does not consume the intent; the get that follows then returns it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String read(File file) {
        try {
            // Null for a missing file lets waits compare contents without handling exceptions.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void localBrowserManagesOpensAndUploadsLocalFiles() throws Exception {
        Files.write(new File(LOCAL, "note.txt").toPath(), "hello".getBytes());
        // Starts the local browser at the store's top folder, where note.txt was written.
        HPSharedData.getInstance().setCurrentLocalFolder("/");
        open("Documents", HPRemoteFileBrowser.class); // the share that uploads go to
        HPLocalFileBrowser local = listed(open("Local Folders", HPLocalFileBrowser.class), "note.txt");
        // The .qualelia folder in the store is not listed.
        assertEquals(-1, position(local, ".qualelia"));

        shadowOf(local).clickMenuItem(HPFileBrowser.MENU_NEW_FOLDER);
        answer("Drafts");
        // answer fills R.id.foldername for both the new-folder and the rename dialog.
        assertTrue(file(local, "Drafts").isDirectory());
        contextMenu(local, "note.txt", "Rename");
        answer("draft.txt");
        assertEquals("hello", read(file(local, "draft.txt").getLocalFile()));

        // Copy only marks the file; the paste in Drafts writes the copy, and the original stays in
        // the top folder for the steps below.
        contextMenu(local, "draft.txt", "Copy");
        HPLocalFileBrowser drafts = openFolder(local, "Drafts");
        shadowOf(drafts).clickMenuItem(HPFileBrowser.MENU_PASTE);
        assertEquals("hello", read(file(drafts, "draft.txt").getLocalFile()));
        contextMenu(drafts, "draft.txt", "Delete");
        answer(null);
        // Both must hold: the file is gone from disk and its row is gone from the Drafts listing.
        waitUntil(() -> !new File(LOCAL, "Drafts/draft.txt").exists() && position(drafts, "draft.txt") < 0);

        contextMenu(local, "draft.txt", "Properties");
        Intent properties = started(local);
        assertEquals(HPFileProperties.class.getName(), properties.getComponent().getClassName());
        assertEquals("draft.txt", ((HPFile) properties.getSerializableExtra("net.qualelia.androidfree.FILE")).getName());
        click(local, "draft.txt");
        Intent view = started(local);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The view intent carries the file's absolute path inside LOCAL.
        assertEquals(new File(LOCAL, "draft.txt").getAbsolutePath(), view.getData().getPath());

        contextMenu(local, "draft.txt", "Upload");
        // The upload goes to the Documents share opened first and lands in
        // RemoteBrowserJobsTest.SHARE.
        waitUntil(() -> "hello".equals(read(new File(RemoteBrowserJobsTest.SHARE, "draft.txt"))));
    }

    @Test
    public void deleteOfAPressedFileLeavesTheCheckedOnes() throws Exception {
        File checked = new File(LOCAL, "a-checked.txt");
        Files.write(checked.toPath(), "checked".getBytes());
        Files.write(new File(LOCAL, "a-pressed.txt").toPath(), "pressed".getBytes());
        HPLocalFileBrowser local = listed(listed(open("Local Folders", HPLocalFileBrowser.class), "a-checked.txt"), "a-pressed.txt");
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the row's first child is the control that checks the row.
        View row = local.dirEntries.get(position(local, "a-checked.txt")).getCurrentView();
        ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0).performClick();
        contextMenu(local, "a-pressed.txt", "Delete");
        answer(null);
        waitUntil(() -> !new File(LOCAL, "a-pressed.txt").exists());
        // delete() returning true proves the checked file survived the delete of the pressed one,
        // and it also removes the file for later tests.
        assertTrue(checked.delete());
    }

    @Test
    public void invalidNamesOnlyWarn() throws Exception {
        Files.write(new File(LOCAL, "keep.txt").toPath(), "keep".getBytes());
        HPLocalFileBrowser local = listed(open("Local Folders", HPLocalFileBrowser.class), "keep.txt");
        shadowOf(local).clickMenuItem(HPFileBrowser.MENU_NEW_FOLDER);
        // A folder name with a colon and an empty new name are both refused with a toast only;
        // nothing is created or renamed on disk.
        answer("a:b");
        assertEquals("Please use a valid name for the new directory!", ShadowToast.getTextOfLatestToast());
        contextMenu(local, "keep.txt", "Rename");
        answer("");
        assertEquals("Please use a valid new name for keep.txt", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(LOCAL, "a:b").exists());
        assertTrue(new File(LOCAL, "keep.txt").exists());
    }

    /** The picker's answer: MediaStore's old image columns, _size at 2 and _display_name at 3. */
    public static class PickedImages extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // _size is 7, the byte length of the "PNGDATA" stream the test registers, and _id 7
            // matches the URI's last segment.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "_size", "_display_name"});
            cursor.addRow(new Object[] {7, "/sdcard/DCIM/shot.png", 7, "shot.png"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedImageIsUploadedIntoTheFolder() {
        HPLocalFileBrowser local = open("Local Folders", HPLocalFileBrowser.class);
        // MENU_CAMERA starts a picker for images, as the action and type checks show.
        shadowOf(local).clickMenuItem(HPFileBrowser.MENU_CAMERA);
        Intent pick = shadowOf(local).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri image = Uri.parse("content://picked.images/7");
        // The provider is registered under the URI's authority before the result arrives, since
        // the name shot.png is known only from its row.
        Robolectric.setupContentProvider(PickedImages.class, "picked.images");
        shadowOf(local.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("PNGDATA".getBytes()));
        // Delivering the result to the pick intent hands the browser the picked URI, and the
        // stream registered for it supplies the saved bytes.
        shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("PNGDATA", read(file(local, "shot.png").getLocalFile()));
    }

    /** A documents provider's answer to the same pick: its own columns come first. */
    public static class PickedDocuments extends PickedImages {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Here _display_name sits at index 2 and _size at 4, so the saved file is named
            // scan.png only when the columns are looked up by name and not by the image layout's
            // positions.
            MatrixCursor cursor = new MatrixCursor(new String[] {"document_id", "mime_type", "_display_name", "flags", "_size"});
            cursor.addRow(new Object[] {"7", "image/png", "scan.png", 0, 7});
            return cursor;
        }
    }

    @Test
    public void pickedDocumentIsUploadedUnderItsName() {
        HPLocalFileBrowser local = open("Local Folders", HPLocalFileBrowser.class);
        shadowOf(local).clickMenuItem(HPFileBrowser.MENU_CAMERA);
        Uri image = Uri.parse("content://picked.documents/7");
        Robolectric.setupContentProvider(PickedDocuments.class, "picked.documents");
        shadowOf(local.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("PNGDATA".getBytes()));
        shadowOf(local).receiveResult(shadowOf(local).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("PNGDATA", read(file(local, "scan.png").getLocalFile()));
    }
}
