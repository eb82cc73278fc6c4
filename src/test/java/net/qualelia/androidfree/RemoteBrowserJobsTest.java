/*
 * Robolectric tests that drive the remote file browser and the file properties screen against a
 * WebDAV server reached through DAV, USER and PASS from the base class. The served shares live on
 * disk under DAV_DIR, so each test checks the result of a browser action by looking at the files
 * there directly. The tests use the row, menu and dialog helpers of LocalBrowserJobsTest and poll
 * with waitUntil, because the browser does its network work off the main thread. Tests that add
 * files or folders to a share delete them at the end so the other tests see the usual listing.
 */
package net.qualelia.androidfree;

import static net.qualelia.androidfree.LocalBrowserJobsTest.LOCAL;
import static net.qualelia.androidfree.LocalBrowserJobsTest.answer;
import static net.qualelia.androidfree.LocalBrowserJobsTest.click;
import static net.qualelia.androidfree.LocalBrowserJobsTest.contextMenu;
import static net.qualelia.androidfree.LocalBrowserJobsTest.file;
import static net.qualelia.androidfree.LocalBrowserJobsTest.listed;
import static net.qualelia.androidfree.LocalBrowserJobsTest.open;
import static net.qualelia.androidfree.LocalBrowserJobsTest.openFolder;
import static net.qualelia.androidfree.LocalBrowserJobsTest.position;
import static net.qualelia.androidfree.LocalBrowserJobsTest.read;
import static net.qualelia.androidfree.LocalBrowserJobsTest.started;
import static net.qualelia.androidfree.LocalBrowserJobsTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.qualelia.androidfree.sharelib.HPIOException;
import net.qualelia.androidfree.sharelib.HPWebDavFileSystem;
import net.qualelia.androidfree.sharelib.IHPThumbnailFetchListener;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The remote browser over WebDAV (job 11) and the file properties screen (job 12). */
public class RemoteBrowserJobsTest extends StubServerTest {
    /**
     * Root of the server's storage, with one folder per user; SHARE is the tester's Documents
     * share inside it.
     */
    static final File DAV_DIR = new File("target/dav");
    static final File SHARE = new File(DAV_DIR, USER + "/Documents");

    /** Width of the bitmap the row of the named file shows as its icon. */
    static int iconWidth(HPFileBrowser browser, String name) {
        ListView list = browser.findViewById(R.id.fileview_list);
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible one: a file at position 7 with row 5 at the top is child 2.
        ViewGroup row = (ViewGroup) list.getChildAt(position(browser, name) - list.getFirstVisiblePosition());
        // The icon is the third child of the row's first child, so a change to the row layout
        // breaks this lookup.
        ImageView icon = (ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(2);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void remoteBrowserManagesAndTransfersFilesOfTheShare() {
        HPSharedData.getInstance().setCurrentLocalFolder("/");
        HPRemoteFileBrowser docs = listed(open("Documents", HPRemoteFileBrowser.class), "readme.txt");
        waitUntil(() -> iconWidth(docs, "picture.png") == 4); // the 4x4 picture itself, not the icon

        shadowOf(docs).clickMenuItem(HPFileBrowser.MENU_NEW_FOLDER);
        answer("New Folder");
        // The new folder must show in the listing and also exist on the server's disk.
        assertTrue(file(docs, "New Folder").isDirectory());
        assertTrue(new File(SHARE, "New Folder").isDirectory());
        contextMenu(docs, "readme.txt", "Copy");
        HPRemoteFileBrowser folder = openFolder(docs, "New Folder");
        // Pastes a copy of readme.txt, which is then renamed inside the new folder.
        shadowOf(folder).clickMenuItem(HPFileBrowser.MENU_PASTE);
        contextMenu(folder, "readme.txt", "Rename");
        answer("notes.txt");
        // Rename runs in the background, so the test polls the disk instead of asserting at once.
        waitUntil(() -> new File(SHARE, "New Folder/notes.txt").exists());
        contextMenu(listed(folder, "notes.txt"), "notes.txt", "Cut");
        shadowOf(docs).clickMenuItem(HPFileBrowser.MENU_PASTE);
        // A cut followed by a paste is a move: the file must appear in the parent and be gone from
        // the folder.
        waitUntil(() -> new File(SHARE, "notes.txt").exists() && !new File(SHARE, "New Folder/notes.txt").exists());
        contextMenu(listed(docs, "notes.txt"), "notes.txt", "Delete");
        answer(null);
        waitUntil(() -> !new File(SHARE, "notes.txt").exists());
        contextMenu(docs, "New Folder", "Delete");
        answer(null);
        // Waiting for the row to leave the listing as well keeps later row lookups from finding a
        // stale entry; position gives a negative value for a missing name.
        waitUntil(() -> !new File(SHARE, "New Folder").exists() && position(docs, "New Folder") < 0);

        contextMenu(docs, "song.mp3", "Download");
        // The download is finished once the local copy is as long as the file on the server.
        waitUntil(() -> new File(LOCAL, "song.mp3").length() == new File(SHARE, "song.mp3").length());
        click(docs, "readme.txt");
        Intent view = started(docs);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // Opening a file hands a downloaded local copy to a viewer, with the type taken from the
        // file and the same content as the share.
        assertEquals(read(new File(SHARE, "readme.txt")), read(new File(view.getData().getPath())));
        contextMenu(docs, "readme.txt", "Email");
        Intent chooser = started(docs);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email action wraps an ACTION_SEND intent inside a chooser, and the file travels as
        // its EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a copy downloaded into the email downloads root.
        assertEquals(new File(FileUtils.getEmailDownloadsRoot(), "readme.txt").getAbsolutePath(), attachment.getPath());
        assertEquals(read(new File(SHARE, "readme.txt")), read(new File(attachment.getPath())));
    }

    @Test
    public void thumbnailsComeOnTheMainThreadAndAnErrorAnswerIsNoThumbnail() throws Exception {
        File locked = new File(SHARE, "locked.png");
        Files.copy(new File(SHARE, "picture.png").toPath(), locked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        locked.setReadable(false, false); // the server answers 403 Forbidden
        HPRemoteFileBrowser docs = listed(open("Documents", HPRemoteFileBrowser.class), "locked.png");
        // The DONE log line for the locked file shows that the fetch ended even though the server
        // refused the image.
        waitUntil(() -> ShadowLog.getLogsForTag("THUMB").stream().anyMatch(l -> l.msg.startsWith("[DONE] fetchThumbnail(image=" + file(docs, "locked.png"))));
        locked.setReadable(true, false);
        HPRemoteFileBrowser again = listed(open("Documents", HPRemoteFileBrowser.class), "locked.png");
        // A fresh browser gets the real 4-pixel thumbnail once the file is readable again, so the
        // refused fetch left nothing behind that blocks a later one.
        waitUntil(() -> iconWidth(again, "locked.png") == 4);
        locked.delete();

        // A thread-safe list, because the listener may be called on any thread and the test
        // records which one.
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        // Each callback stores whether it ran on the main looper.
        IHPThumbnailFetchListener listener = (owner, image, thumbnail) -> onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        ThumbSpec spec = new ThumbSpec("test", new PixelSize(8, 8), false);
        // Two fetches of the same picture with an 8x8 spec and no owner.
        docs.filesystem.fetchThumbnail(null, file(docs, "picture.png"), spec, listener, false);
        docs.filesystem.fetchThumbnail(null, file(docs, "picture.png"), spec, listener, false); // finds the first one's thumbnail
        // Both callbacks must arrive before their threads are compared.
        waitUntil(() -> onMainThread.size() == 2);
        assertEquals(Arrays.asList(true, true), onMainThread);
    }

    /** The WebDAV file system of the tester's Documents share, as the browser makes it. */
    static HPWebDavFileSystem documents() throws Exception {
        // The share URL ends in a slash, so fileAt and directoryAt resolve names inside Documents.
        return new HPWebDavFileSystem(new URL(DAV + "/" + USER + "/Documents/"), new UsernamePasswordCredentials(USER, PASS));
    }

    @Test
    public void failedDownloadsAndListingsGiveTheirConnectionsBack() throws Exception {
        HPWebDavFileSystem fs = documents();
        // Each round fails one download and one listing, 22 failures in all, so a failure that
        // kept its connection would use up the ones the server allows before the loop ends.
        for (int i = 0; i <= 10; i++) { // once more than the connections one server may hold
            // A missing file and a missing folder both surface as an HPIOException carrying the
            // server's 404.
            assertEquals(404, assertThrows(HPIOException.class,
                    () -> fs.downloadFile(new ByteArrayOutputStream(), fs.fileAt("gone.txt"), null, null)).getHTTPStatusCode());
            assertEquals(404, assertThrows(HPIOException.class, () -> fs.listFiles(fs.directoryAt("Gone"), false)).getHTTPStatusCode());
        }
    }

    @Test
    public void uploadWithoutOverwriteLeavesTheFileThere() throws Exception {
        HPWebDavFileSystem fs = documents();
        String readme = read(new File(SHARE, "readme.txt"));
        HPIOException refused = assertThrows(HPIOException.class,
                () -> fs.uploadFile(new ByteArrayInputStream("mine".getBytes()), 4, fs.fileAt("readme.txt"), false, null, null));
        // The server refuses with 412 Precondition Failed, and the file on the share keeps its old
        // content.
        assertEquals(412, refused.getHTTPStatusCode());
        assertEquals(readme, read(new File(SHARE, "readme.txt")));
    }

    @Test
    public void pasteMovesFilesBetweenLocalAndRemoteAndAcrossShares() throws Exception {
        HPSharedData.getInstance().setCurrentLocalFolder("/");
        Files.write(new File(LOCAL, "mine.txt").toPath(), "mine".getBytes());
        // Music is opened first so that the remote browser reached from the local one shows Music.
        open("Music", HPRemoteFileBrowser.class);
        HPLocalFileBrowser local = open("Local Folders", HPLocalFileBrowser.class);
        contextMenu(local, "mine.txt", "Cut");
        shadowOf(local).clickMenuItem(HPFileBrowser.MENU_REMOTE);
        HPRemoteFileBrowser music = startNext(local, HPRemoteFileBrowser.class);
        shadowOf(music).clickMenuItem(HPFileBrowser.MENU_PASTE);
        // A cut from local to remote must leave the file on the server and remove the local one.
        waitUntil(() -> "mine".equals(read(new File(DAV_DIR, USER + "/Music/mine.txt"))) && !new File(LOCAL, "mine.txt").exists());

        contextMenu(music, "mine.txt", "Copy");
        HPRemoteFileBrowser photos = open("Photos", HPRemoteFileBrowser.class);
        shadowOf(photos).clickMenuItem(HPFileBrowser.MENU_PASTE);
        // Pasting into Photos copies between the shares of two different users.
        waitUntil(() -> "mine".equals(read(new File(DAV_DIR, "friend@mail.example/Photos/mine.txt"))));

        contextMenu(photos, "mine.txt", "Copy");
        shadowOf(photos).clickMenuItem(HPFileBrowser.MENU_LOCAL);
        HPLocalFileBrowser back = startNext(photos, HPLocalFileBrowser.class);
        shadowOf(back).clickMenuItem(HPFileBrowser.MENU_PASTE);
        // The earlier cut removed the local mine.txt, so it can only come back through this paste.
        waitUntil(() -> "mine".equals(read(new File(LOCAL, "mine.txt"))));
    }

    @Test
    public void propertiesShowSizeDatesAndAPreviewOfTheImage() {
        HPRemoteFileBrowser docs = open("Documents", HPRemoteFileBrowser.class);
        contextMenu(docs, "picture.png", "Properties");
        HPFileProperties properties = startNext(docs, HPFileProperties.class);
        assertEquals("picture.png", properties.getTitle());
        // The size shows the exact byte count followed by a short form.
        assertEquals("73 bytes (73 B)", ((TextView) properties.findViewById(R.id.fileproperties_filesize)).getText().toString());
        // The server gives times to the second, so the expected time drops the milliseconds: 12345
        // ms becomes 12000 ms.
        long modified = new File(SHARE, "picture.png").lastModified() / 1000 * 1000;
        assertEquals(new SimpleDateFormat("EEE, MMM d, yyyy, hh:mm:ss a").format(new Date(modified)),
                ((TextView) properties.findViewById(R.id.fileproperties_lastmodified)).getText().toString());
        ImageView preview = properties.findViewById(R.id.fileproperties_imagepreview);
        // The preview loads in the background and counts as ready once it holds the 4x4 picture.
        waitUntil(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 4);
    }

    @Test
    public void backFromAFolderRefreshShowsTheShareAsItIsNow() throws Exception {
        File back = new File(SHARE, "Back");
        back.mkdir();
        // Separate controllers let the test step the lifecycle by hand to mimic going into a
        // folder and coming back.
        ActivityController<HPRemoteFileBrowser> docs = Robolectric.buildActivity(HPRemoteFileBrowser.class, tile("Documents")).setup();
        click(listed(docs.get(), "Back"), "Back");
        Intent intent = shadowOf(docs.get()).getNextStartedActivity();
        docs.pause();
        ActivityController<HPRemoteFileBrowser> folder = Robolectric.buildActivity(HPRemoteFileBrowser.class, intent).setup();
        // The folder pauses before the share resumes and stops only after that, as on a back
        // press, so the resume-time reload overlaps the closing of the folder.
        folder.pause(); // the back key
        docs.resume();
        folder.stop().destroy();
        // The queue must go idle first so the later refresh is not mixed up with the reload from
        // the resume.
        waitUntil(() -> !docs.get().filesystem.isQueueBusy());

        File later = new File(SHARE, "later.txt");
        Files.write(later.toPath(), "later".getBytes());
        shadowOf(docs.get()).clickMenuItem(HPFileBrowser.MENU_REFRESH);
        // later.txt was written after the reload, so only the refresh can make it show.
        listed(docs.get(), "later.txt");
        later.delete();
        // Back can only be deleted once it is empty.
        back.delete();
    }

    @Test
    public void shakeAfterAPauseRefreshesTheListing() throws Exception {
        // Built without setup so the accelerometer exists before the activity looks for it.
        ActivityController<HPRemoteFileBrowser> docs = Robolectric.buildActivity(HPRemoteFileBrowser.class, tile("Documents"));
        SensorManager sensors = (SensorManager) docs.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Listing after a pause and resume checks that shake detection still works after the
        // pause.
        listed(docs.setup().pause().resume().get(), "readme.txt");
        waitUntil(() -> !docs.get().filesystem.isQueueBusy());
        File shaken = new File(SHARE, "shaken.txt");
        Files.write(shaken.toPath(), "shaken".getBytes());
        // A reading of zero followed, 150 ms later, by 30 on every axis is what the test relies on
        // to count as a shake.
        for (float force : new float[] {0, 30}) {
            Thread.sleep(150);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {force, force, force}).build());
        }
        // shaken.txt was written after the listing settled, so it appears only if the shake
        // started a new listing.
        listed(docs.get(), "shaken.txt");
        shaken.delete();
    }

    @Test
    public void vanishedFolderGivesTheNotFoundToastAndLeadsHome() {
        File gone = new File(SHARE, "Gone");
        gone.mkdir();
        HPRemoteFileBrowser docs = listed(open("Documents", HPRemoteFileBrowser.class), "Gone");
        // The folder vanishes after the listing shows it, so opening it gets a 404 from the
        // server.
        gone.delete();
        HPRemoteFileBrowser folder = openFolder(docs, "Gone");
        assertEquals(HomeScreen.class.getName(), started(folder).getComponent().getClassName());
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("list files failed: ") && toast.contains("404"));
        // Leaving for the home screen also clears the stored share list.
        assertNull(HPSharedData.getInstance().getShareList());
    }
}
