/*
 * Exercises HPViewImage and HPSlideshowActivity opened from a remote or local browser listing.
 * Helpers write solid-colour PNGs to the DAV stub or the local store, open a browser and wait
 * until a file is listed. tap clicks an entry and pauses the browser through the controller that
 * listed recorded, and the started intent becomes the next screen. Images are told apart by the
 * colour at their centre, with NAMES, COLORS and png sharing one index; the ZoomButtons shadow
 * keeps the last zoom controller built so a test can press its buttons.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ZoomButtonsController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.widgets.ImageViewTouch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The image viewer and the slideshow screen, opened from a browser listing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageJobsTest.ZoomButtons.class)
public class ImageJobsTest extends StubServerTest {
    /**
     * Index i links a name, its fill colour in COLORS and the size png(i) draws.
     */
    static final List<String> NAMES = Arrays.asList("a1.png", "a2.png", "a3.png");
    static final int[] COLORS = {Color.BLUE, Color.GREEN, Color.YELLOW};
    /** Wider than the screen, so only its hi-res copy keeps its width. */
    static final int WIDE = 600;

    /** Robolectric's shadow skips the zoom controller's constructor; the host builds its buttons. */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtons extends ShadowZoomButtonsController {
        /**
         * Static and overwritten by each construction, so it holds the controller of the most
         * recently built viewer.
         */
        static ZoomButtonsController last;
        @RealObject ZoomButtonsController real;

        @Implementation
        @Override
        protected void __constructor__(View owner) {
            last = real;
            // Running the real constructor lets the controller build its zoom controls, which the
            // zoom test reaches through getZoomControls.
            Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, owner));
        }
    }

    /** The host's media provider: "scans" a file and answers its content URI. */
    public static class MediaProvider extends ContentProvider {
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/7");

        /**
         * Whatever the method or argument, the answer is the fixed SCANNED URI under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return result;
        }

        /**
         * The remaining operations do nothing and return empty answers.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static byte[] png(int i) {
        // For i = 1 the image is WIDE x 400; otherwise it is (40 + 20i) x (30 + 10i), so 40 x 30
        // for i = 0 and 80 x 50 for i = 2.
        Bitmap bitmap = Bitmap.createBitmap(i == 1 ? WIDE : 40 + 20 * i, i == 1 ? 400 : 30 + 10 * i, Bitmap.Config.ARGB_8888);
        // One flat colour per image lets waitForImage identify it from a single pixel.
        bitmap.eraseColor(COLORS[i]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the fill colour survives the round trip exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static HPFileBrowser remoteBrowserWithImages() throws Exception {
        for (int i = 0; i < NAMES.size(); i++) {
            // Each image is PUT under the user's Documents share with Basic authentication; any
            // status below 300 counts as stored.
            HttpURLConnection put = (HttpURLConnection) new URL(DAV + "/" + USER + "/Documents/" + NAMES.get(i)).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASS).getBytes()));
            try (OutputStream out = put.getOutputStream()) {
                out.write(png(i));
            }
            assertTrue(put.getResponseCode() < 300);
        }
        storeCredentials(USER, PASS);
        Intent intent = new Intent().putExtra("net.qualelia.androidfree.SHARE_URL", DAV + "/" + USER + "/Documents/")
                .putExtra("net.qualelia.androidfree.SHARE_FOLDER", "/")
                .putExtra("net.qualelia.androidfree.ownedByUser", true);
        // The wait is on a3.png, the last one uploaded.
        return listed(Robolectric.buildActivity(HPRemoteFileBrowser.class, intent).setup(), NAMES.get(2));
    }

    static HPFileBrowser localBrowserWith(String name, byte[] content) throws Exception {
        // Written straight into the local store root, which the local browser lists from "/".
        try (OutputStream out = new FileOutputStream(new File(FileUtils.LOCAL_STORE_ROOT, name))) {
            out.write(content);
        }
        Intent intent = new Intent().putExtra("net.qualelia.androidfree.SHARE_FOLDER", "/");
        return listed(Robolectric.buildActivity(HPLocalFileBrowser.class, intent).setup(), name);
    }

    static HPFileBrowser localBrowserWithImages() throws Exception {
        // Only the first two are written here; the third goes through localBrowserWith so its
        // listing wait covers it.
        for (int i = 0; i < 2; i++) {
            try (OutputStream out = new FileOutputStream(new File(FileUtils.LOCAL_STORE_ROOT, NAMES.get(i)))) {
                out.write(png(i));
            }
        }
        return localBrowserWith(NAMES.get(2), png(2));
    }

    static ActivityController<? extends HPFileBrowser> shownBrowser;

    private static HPFileBrowser listed(ActivityController<? extends HPFileBrowser> controller, String name) {
        // Remembered for tap, which pauses this controller when a tap starts another screen, so
        // the browser tapped must be the one listed last.
        shownBrowser = controller;
        HPFileBrowser browser = controller.get();
        // The listing may fill in after setup returns, hence the wait for the name.
        waitUntil(() -> position(browser, name) >= 0);
        return browser;
    }

    static int position(HPFileBrowser browser, String name) {
        // Linear scan of the listing; -1 when the name is absent, which keeps listed waiting.
        for (int i = 0; i < browser.dirEntries.size(); i++) {
            if (browser.dirEntries.get(i).getFile().getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the named file in the listing, as a user would; a screen it starts pauses the browser. */
    static void tap(HPFileBrowser browser, String name) {
        int position = position(browser, name);
        ((ListView) browser.findViewById(R.id.fileview_list)).performItemClick(null, position, position);
        // peek leaves the intent in place, so the caller can still take it with
        // getNextStartedActivity.
        if (shadowOf(browser).peekNextStartedActivity() != null) {
            shownBrowser.pause();
        }
    }

    static List<String> imageNames(HPFileBrowser browser) {
        List<String> names = new ArrayList<>();
        for (HPFile file : browser.getAllImageFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    static Bitmap shown(ImageView view) {
        // Null for any other drawable or none, so callers check for null before reading pixels.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Waits until the view shows the named test image (told by its colour). */
    static Bitmap waitForImage(ImageView view, String name) {
        // A name outside NAMES gives index -1 and an ArrayIndexOutOfBoundsException here.
        int color = COLORS[NAMES.indexOf(name)];
        // Only the centre pixel is compared; it holds the fill colour whatever size the shown copy
        // has.
        waitUntil(() -> shown(view) != null && shown(view).getPixel(shown(view).getWidth() / 2, shown(view).getHeight() / 2) == color);
        return shown(view);
    }

    static void touch(View view, long down, int action, float x) {
        // Every event shares the gesture's down time and sits at y = 200; only x and the action
        // vary.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 200, 0));
    }

    static void tapOn(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 100);
        // Down and up at the same point make a tap with no movement.
        touch(view, down, MotionEvent.ACTION_UP, 100);
    }

    static void idle(long millis) {
        // Advances the main looper's clock, running everything posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void viewerStepsThroughTheRemoteImages() throws Exception {
        HPFileBrowser browser = remoteBrowserWithImages();
        List<String> images = imageNames(browser);
        // The viewer starts on the second listed image, asserted to be a2.png so the colour checks
        // below line up.
        assertEquals(NAMES.get(1), images.get(1));
        tap(browser, images.get(1));
        HPViewImage viewer = startNext(browser, HPViewImage.class);
        ImageViewTouch image = viewer.findViewById(R.id.viewimage_image);
        // The remote viewer shows a copy 320 pixels wide rather than the 600-pixel original.
        assertEquals(320, waitForImage(image, NAMES.get(1)).getWidth());
        viewer.findViewById(R.id.viewimage_next).performClick();
        waitForImage(image, NAMES.get(2));
        viewer.findViewById(R.id.viewimage_prev).performClick();
        waitForImage(image, NAMES.get(1));
        viewer.findViewById(R.id.viewimage_last).performClick();
        // Checked by name, since the last listed image need not be one of NAMES.
        assertEquals(images.get(images.size() - 1), viewer.getCurrentImageFile().getName());
        viewer.findViewById(R.id.viewimage_first).performClick();
        waitForImage(image, NAMES.get(0));
        // a swipe from right to left moves on
        View root = viewer.findViewById(R.id.viewimage_rootLayout);
        long down = SystemClock.uptimeMillis();
        // Right to left: down at x = 280, move to 160, up at 40, 240 pixels in all with short
        // pauses between.
        touch(root, down, MotionEvent.ACTION_DOWN, 280);
        SystemClock.sleep(20);
        touch(root, down, MotionEvent.ACTION_MOVE, 160);
        SystemClock.sleep(20);
        touch(root, down, MotionEvent.ACTION_UP, 40);
        waitForImage(image, NAMES.get(1));
        viewer.findViewById(R.id.viewimage_menu_hires).performClick();
        // The hi-res button replaces the shown copy with the full 600-pixel image.
        waitUntil(() -> shown(image).getWidth() == WIDE);
        // Lets 600 ms of posted work run so the screenshot shows the settled screen.
        idle(600);
        screenshot(viewer);
    }

    /** On an image of its own, so the hi-res copy it caches is not the one the test above fetches. */
    @Test
    public void hiresPressedTwiceLoadsAndTheProgressStaysHiddenOnResume() throws Exception {
        String wide = DAV + "/" + USER + "/Documents/wide.png";
        // wide.png gets png(1), 600 x 400, and is deleted in finally even when the test fails.
        MusicJobsTest.dav("PUT", wide, png(1));
        try {
            HPFileBrowser browser = remoteBrowserWithImages();
            waitUntil(() -> position(browser, "wide.png") >= 0);
            tap(browser, "wide.png");
            // Built from the intent directly rather than through startNext, so the test keeps the
            // controller for pause and resume.
            ActivityController<HPViewImage> viewer = Robolectric.buildActivity(HPViewImage.class, shadowOf(browser).getNextStartedActivity()).setup();
            ImageViewTouch image = viewer.get().findViewById(R.id.viewimage_image);
            View progress = viewer.get().findViewById(R.id.viewimage_progress);
            viewer.get().findViewById(R.id.viewimage_menu_hires).performClick();
            viewer.get().findViewById(R.id.viewimage_menu_hires).performClick();
            // Both presses must end with the full-width image shown and the progress no longer
            // visible.
            waitUntil(() -> shown(image) != null && shown(image).getWidth() == WIDE && progress.getVisibility() != View.VISIBLE);
            viewer.pause().resume();
            // After pause and resume the progress must be exactly INVISIBLE.
            assertEquals(View.INVISIBLE, progress.getVisibility());
        } finally {
            MusicJobsTest.dav("DELETE", wide, null);
        }
    }

    @Test
    public void localImageShowsAtFullSizeAndZoomStaysWithinTheLimits() throws Exception {
        HPFileBrowser browser = localBrowserWithImages();
        tap(browser, NAMES.get(1));
        HPViewImage viewer = startNext(browser, HPViewImage.class);
        ImageViewTouch image = viewer.findViewById(R.id.viewimage_image);
        // A local file is shown at its full 600-pixel width, unlike the remote copy in the first
        // test.
        assertEquals(WIDE, waitForImage(image, NAMES.get(1)).getWidth());
        ShadowZoomButtonsController zoom = Shadow.extract(ZoomButtons.last);
        // Child 1 of the controller's zoom controls is taken as the zoom-in button.
        View zoomIn = ((ViewGroup) ZoomButtons.last.getZoomControls()).getChildAt(1);
        // Twenty presses overshoot the upper limit; the scale must stop at 4 and zoom-in be
        // disabled.
        for (int i = 0; i < 20; i++) {
            zoom.simulateZoomInButtonClick();
        }
        assertEquals(4.0f, image.getScale(), 0.001f);
        assertFalse(zoomIn.isEnabled());
        // Thirty presses out must stop at 0.4 and enable zoom-in again.
        for (int i = 0; i < 30; i++) {
            zoom.simulateZoomOutButtonClick();
        }
        assertEquals(0.4f, image.getScale(), 0.001f);
        assertTrue(zoomIn.isEnabled());
        // a double tap zooms to 3x
        View root = viewer.findViewById(R.id.viewimage_rootLayout);
        tapOn(root);
        // Two taps 100 ms apart form the double tap.
        SystemClock.sleep(100);
        tapOn(root);
        assertEquals(3.0f, image.getScale(), 0.001f);
        // the controls fade out two seconds after the last touch; a tap brings them back
        View panel = viewer.findViewById(R.id.viewimage_buttonpanel);
        // 2100 ms is just past the two-second fade.
        idle(2100);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tapOn(root);
        // After the tap, 400 ms of posted work lets the panel show again.
        idle(400);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /** The app's System.currentTimeMillis follows the host's clock, as the debounced previews need. */
    @Test
    @Config(instrumentedPackages = "net.qualelia.androidfree")
    public void slideshowShowsThePreviewsAndTheSelectedImage() throws Exception {
        HPFileBrowser browser = localBrowserWithImages();
        tap(browser, NAMES.get(1));
        // The browser's intent is retargeted, so the slideshow gets the same extras the viewer
        // would have.
        Intent intent = shadowOf(browser).getNextStartedActivity().setClass(browser, HPSlideshowActivity.class);
        HPSlideshowActivity slideshow = Robolectric.buildActivity(HPSlideshowActivity.class, intent).setup().get();
        waitForImage(slideshow.findViewById(R.id.slideshow_selectedimage), NAMES.get(1));
        Gallery gallery = slideshow.findViewById(R.id.slideshow_gallery);
        assertEquals(NAMES.get(1), slideshow.getSelectedFile().getName());
        for (int i = 0; i < 3; i++) {
            int position = imageNames(browser).indexOf(NAMES.get(i));
            // Gallery holds children only for visible items, so a list position is offset by the
            // first visible one to find its child view.
            waitForImage((ImageView) gallery.getChildAt(position - gallery.getFirstVisiblePosition()), NAMES.get(i));
        }
    }

    @Test
    @Config(instrumentedPackages = "net.qualelia.androidfree")
    public void slideshowOfNoImagesShowsNone() {
        // An empty list with index -1 is the case of no selection.
        Intent intent = new Intent().putExtra("net.qualelia.androidfree.FILELIST", new ArrayList<HPFile>())
                .putExtra("net.qualelia.androidfree.FILEINDEX", -1);
        HPSlideshowActivity slideshow = Robolectric.buildActivity(HPSlideshowActivity.class, intent).setup().get();
        // 600 ms gives any posted loading the chance to run before checking that nothing was
        // shown.
        idle(600);
        assertNull(slideshow.getSelectedFile());
        assertNull(((ImageView) slideshow.findViewById(R.id.slideshow_selectedimage)).getDrawable());
    }

    @Test
    public void imageTypeWithoutAViewerOfTheAppIsScannedThenViewed() throws Exception {
        // Registers the provider under the media authority for this test.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        HPFileBrowser browser = localBrowserWith("drawing.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes());
        tap(browser, "drawing.svg");
        // Waits, since the scan and the view intent may come after the tap returns.
        waitUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MediaProvider.SCANNED, view.getData());
        // The intent carries the scanned content URI together with the file's MIME type.
        assertEquals("image/svg+xml", view.getType());
    }

    static void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out: Bitmap.createBitmap throws for a zero width or
        // height.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // Written under target/ for inspection after the run.
        try (OutputStream out = new FileOutputStream("target/viewimage.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

