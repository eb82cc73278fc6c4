/*
 * Robolectric tests of music and video handling that run the app's browser, player and playback
 * service against the WebDAV stub and check both the UI state and the bytes served. Before each
 * test, bindPlaybackService creates the service and routes binds to it. It also records every
 * MediaPlayer created and resets PlaybackUtils' static playback state, so tests do not see each
 * other's songs or modes. removeAddedSongs then deletes what addSong put into the share and clears
 * the paid flag. Most tests follow one order: open the Music share, mark the sources playable, tap
 * a row, then wait for the service to play before asserting.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.qualelia.androidfree.database.DatabaseManager;
import net.qualelia.androidfree.http.HPDownloader;
import net.qualelia.androidfree.http.HPHttpAudioHandler;
import net.qualelia.androidfree.media.playback.MusicPlaybackService;
import net.qualelia.androidfree.media.playback.PlaylistFile;
import net.qualelia.androidfree.sharelib.HPFile;
import net.qualelia.androidfree.utils.PlaybackUtils;
import net.qualelia.androidfree.widgets.DragNDropListView;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio options of the remote browser, playback through the service, the downloader and the
 * loopback proxy, the connectivity receiver and video, against the WebDAV server. The test does
 * the host's part: it binds the service, registers the player's data sources and fetches the
 * proxy URL as the player would.
 */
public class MusicJobsTest extends StubServerTest {
    /**
     * The Music share's WebDAV URL; song names are appended to it for PUT, GET and DELETE.
     */
    static final String MUSIC = DAV + "/" + USER + "/Music/";
    /**
     * Static so helpers and method references such as playback::isPlaying reach the service that
     * bindPlaybackService set up for the current test.
     */
    static MusicPlaybackService playback;
    /**
     * Every MediaPlayer created during the test, in creation order, so the last one belongs to the
     * latest play.
     */
    static final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Names addSong put into the share during this test, deleted again after it.
     */
    private final List<String> added = new ArrayList<>();

    @Before
    public void bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        playback = Robolectric.setupService(MusicPlaybackService.class);
        // Makes the app's bindService to MusicPlaybackService connect to this instance's binder,
        // so the activities and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class),
                playback.onBind(null));
        // The list is static, so the players of earlier tests are dropped before the listener
        // starts adding.
        players.clear();
        // A player called in a state it does not allow reports an error, as a device's does.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // PlaybackUtils keeps its playback state in static fields that outlive a test, so each
        // test starts from not playing, no song and repeat OFF.
        PlaybackUtils.isPlaying = PlaybackUtils.isPlayNowEnabled = PlaybackUtils.isShuffleEnabled = false;
        PlaybackUtils.currentFile = null;
        PlaybackUtils.playNow = null;
        PlaybackUtils.mRepeatMode = PlaybackUtils.RepeatMode.OFF;
        storeCredentials(USER, PASS);
    }

    @After
    public void removeAddedSongs() throws Exception {
        // Undoes any paid flag openMusicShareAsPaidUser set, so the next test starts as a
        // non-paying user.
        HomeJobsTest.setPaid(USER, false);
        for (String name : added) {
            dav("DELETE", MUSIC + name, null);
        }
    }

    /** Puts a song into the Music share for this test. */
    byte[] addSong(String name, int size) throws Exception {
        // Content depends on the index and the name's length: for "another.mp3" (length 11) byte 0
        // is 11 and byte 1 is 18, so songs of equal size still differ.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + name.length());
        dav("PUT", MUSIC + name, data);
        added.add(name);
        return data;
    }

    static byte[] dav(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Basic authentication as the test user; any status of 300 or more fails the test with the
        // method and code in its message.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASS).getBytes()));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        assertTrue(method + " " + c.getResponseCode(), c.getResponseCode() < 300);
        // GET callers compare this body with what the app serves.
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    /** The remote browser on the Music share, opened with the intent HomeScreen gives it. */
    static HPRemoteFileBrowser openMusicShare() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HPRemoteFileBrowser.class)
                .putExtra("net.qualelia.androidfree.SHARE_URL", MUSIC)
                .putExtra("net.qualelia.androidfree.SHARE_FOLDER", "/")
                .putExtra("net.qualelia.androidfree.ownedByUser", true);
        // Returns only after song.mp3 is listed, so callers can look up rows at once.
        return listed(Robolectric.buildActivity(HPRemoteFileBrowser.class, intent).setup().get());
    }

    /** As a paying user: the home screen queries the subscription, its Music tile opens the browser. */
    static HPRemoteFileBrowser openMusicShareAsPaidUser() throws Exception {
        HomeJobsTest.setPaid(USER, true);
        HomeScreen home = AccountJobsTest.waitForShares(Robolectric.buildActivity(HomeScreen.class).setup().get(), "Music");
        // Waits until the home screen has stored the subscription as paid, so the browser opened
        // next sees a paying user.
        waitUntil(() -> prefs().getBoolean("isPayingSubscriber", false));
        int p = AccountJobsTest.shareNames(home).indexOf("Music");
        ((GridView) home.findViewById(R.id.gridview)).performItemClick(null, p, p);
        // Builds the browser from the intent the tile tap started, then waits for its listing.
        return listed(startNext(home, HPRemoteFileBrowser.class));
    }

    static HPRemoteFileBrowser listed(HPRemoteFileBrowser browser) {
        // song.mp3 is in the Music share in every test here, so its row marks the listing as
        // loaded.
        waitUntil(() -> file(browser, "song.mp3") != null);
        return browser;
    }

    static HPFile file(HPFileBrowser browser, String name) {
        // Null when the name is not listed, which lets waits test for presence.
        int p = row(browser, name);
        return p < 0 ? null : browser.dirEntries.get(p).getFile();
    }

    static int row(HPFileBrowser browser, String name) {
        for (int p = 0; p < browser.dirEntries.size(); p++) {
            if (browser.dirEntries.get(p).getFile().getName().equals(name)) return p;
        }
        return -1;
    }

    /** Taps a file and picks an option of the dialog it opens (0 add, 1 add all, 2 play now). */
    static void tap(HPFileBrowser browser, String name, int option) {
        int p = row(browser, name);
        ((ListView) browser.findViewById(R.id.fileview_list)).performItemClick(null, p, p);
        // A negative option skips the dialog, for taps that open something directly, such as a
        // video.
        if (option >= 0) {
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
        }
    }

    static String proxyUrl(HPFile f) {
        return "http://127.0.0.1:" + HPSharedData.getInstance().getServerPort() + "/" + f.getURLString() + "&size=" + f.size();
    }

    static void playable(String source) {
        // Tells ShadowMediaPlayer that this source lasts 10000 ms and prepares with no delay; the
        // shadow player does not accept a source without such info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    static byte[] fetch(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A null range sends a plain GET; otherwise the header asks the proxy for part of the
        // file.
        if (range != null) c.setRequestProperty("Range", range);
        // The ten-second read timeout makes a proxy that stops sending fail the test instead of
        // hanging it.
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String upgradeReason() {
        // The upgrade dialog is the latest one, and its reminder text names the feature that needs
        // a subscription.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.subscription_reminder)).getText().toString();
    }

    @Test
    public void playNowStreamsThroughTheProxyAndPlaysAgainFromTheCache() throws Exception {
        HPRemoteFileBrowser browser = openMusicShare();
        HPFile song = file(browser, "song.mp3");
        // The first play opens the proxy URL, so that source must be playable.
        playable(proxyUrl(song));
        tap(browser, "song.mp3", 2);
        assertEquals("song.mp3", ((TextView) browser.findViewById(R.id.song_name)).getText().toString());
        byte[] original = dav("GET", song.getURLString(), null);
        // The whole file read through the proxy equals a direct GET from the share.
        assertArrayEquals(original, fetch(proxyUrl(song), null));
        // "bytes=417-" returns everything from offset 417 to the end.
        assertArrayEquals(Arrays.copyOfRange(original, 417, original.length), fetch(proxyUrl(song), "bytes=417-"));
        waitUntil(playback::isPlaying);
        // The service's foreground notification carries the playing song's name.
        assertEquals("song.mp3", shadowOf(playback).getLastForegroundNotification().tickerText);

        // Waits until the streamed song has a path in the cache.
        waitUntil(() -> PlaybackUtils.getStreamedSongPath("song.mp3", browser) != null);
        String cached = PlaybackUtils.getStreamedSongPath("song.mp3", browser);
        playable(cached);
        tap(browser, "song.mp3", 2);
        waitUntil(playback::isPlaying);
        // The second play opens a new player on the cached file instead of the proxy URL.
        assertEquals(DataSource.toDataSource(cached), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void playNowWithRepeatOnceOrAllPlaysTheSongAgainWhenItEnds() throws Exception {
        HPRemoteFileBrowser browser = openMusicShare();
        playable(proxyUrl(file(browser, "song.mp3")));
        tap(browser, "song.mp3", 2);
        // The playlist button opens HPAudioPlayer, whose repeat button is needed below.
        browser.findViewById(R.id.playlist_button).performClick();
        HPAudioPlayer player = startNext(browser, HPAudioPlayer.class);
        waitUntil(playback::isPlaying);
        // Two presses take the mode from OFF to ONCE.
        player.findViewById(R.id.repeat).performClick();
        player.findViewById(R.id.repeat).performClick();
        assertEquals(PlaybackUtils.RepeatMode.ONCE, PlaybackUtils.mRepeatMode);
        // Eleven seconds run the ten-second song past its end, so the repeat mode decides what
        // plays next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(playback::isPlaying);
        assertTrue(PlaybackUtils.isPlaying);
        assertEquals("song.mp3", PlaybackUtils.playNow.getName());
        // Two more presses reach ALL, and the song starts again after ending.
        player.findViewById(R.id.repeat).performClick();
        player.findViewById(R.id.repeat).performClick();
        assertEquals(PlaybackUtils.RepeatMode.ALL, PlaybackUtils.mRepeatMode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(playback::isPlaying);
        assertEquals("song.mp3", PlaybackUtils.playNow.getName());
    }

    @Test
    public void addToPlaylistIsOfferedToPayersAndKeptInTheDatabase() throws Exception {
        // As a non-paying user, adding to the playlist only opens the upgrade dialog and stores
        // nothing.
        tap(openMusicShare(), "song.mp3", 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgrade_for_playlist), upgradeReason());
        assertTrue(DatabaseManager.getInstance().getPlaylist("onthego").isEmpty());

        // As a paying user, option 0 adds the song and starts playing it.
        HPRemoteFileBrowser browser = openMusicShareAsPaidUser();
        playable(proxyUrl(file(browser, "song.mp3")));
        tap(browser, "song.mp3", 0);
        waitUntil(playback::isPlaying);
        assertEquals("song.mp3", PlaybackUtils.currentFile.getSongName());

        // Empties the in-memory playlist, so the one row the new player shows does not come from
        // that list.
        PlaybackUtils.playlist = new ArrayList<>();
        HPAudioPlayer player = Robolectric.buildActivity(HPAudioPlayer.class).setup().get();
        ListView list = player.findViewById(R.id.songview_list);
        assertEquals(1, list.getCount());
        assertEquals("song.mp3", ((PlaylistFile) list.getItemAtPosition(0)).getSongName());
    }

    @Test
    public void addAllFillsThePlayerAndPlaysTheFirstSong() throws Exception {
        // Option 1 on song.mp3 adds the three songs and opens the player on them.
        HPAudioPlayer player = playerWithThreeSongs();
        ListView list = player.findViewById(R.id.songview_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((PlaylistFile) list.getItemAtPosition(i)).getSongName());
        // Only the set of names is checked here; the row order is compared with the database's on
        // the next line.
        assertEquals(List.of("another.mp3", "song.mp3", "third.m4a"), names.stream().sorted().toList());
        assertEquals(names, names(DatabaseManager.getInstance().getPlaylist("onthego")));
        // The first playlist entry is the one playing.
        assertEquals(PlaybackUtils.playlist.get(0), PlaybackUtils.currentFile);
    }

    @Test
    public void connectivityReceiverSuspendsAndResumesTheDownload() throws Exception {
        // 160 << 10 is 163840 bytes (160 KiB); the assertion below checks that the download was
        // stopped before reaching that length.
        byte[] original = addSong("long.slow.mp3", 160 << 10);
        HPRemoteFileBrowser browser = openMusicShare();
        String url = file(browser, "long.slow.mp3").getURLString();
        playable(proxyUrl(file(browser, "long.slow.mp3")));
        tap(browser, "long.slow.mp3", 2);
        HPDownloader dl = HPDownloader.getInstance();
        // Waits until some bytes are read, so the network goes away mid-download.
        waitUntil(() -> dl.getReadBytes(url) > 0);
        // A null active network stands for lost connectivity.
        network(null);
        Thread.sleep(500);
        long suspended = dl.getReadBytes(url);
        Thread.sleep(500);
        // Two samples 500 ms apart being equal shows that the download stopped reading.
        assertEquals(suspended, dl.getReadBytes(url));
        assertTrue(suspended < original.length);
        // No bytes from the stub may sit unread on an open socket, so the suspended download holds
        // no connection with pending data.
        waitUntil(() -> unreadFromStub() == 0);

        // Back on Wi-Fi the download resumes until every byte is read, and the cached .dat file
        // matches the share.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        waitUntil(() -> dl.getReadBytes(url) == original.length);
        assertArrayEquals(original, Files.readAllBytes(new File(FileUtils.getCacheRoot(), "long.slow.mp3.dat").toPath()));

        // Losing the network and returning on mobile after the download finished leaves the read
        // count at the full length.
        network(null);
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(original.length, dl.getReadBytes(url));
    }

    /** The system's connectivity broadcast, after the active network changed to the given one. */
    static void network(NetworkInfo active) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bytes the WebDAV stub sent that no connection of the app has read (a connection left open). */
    static long unreadFromStub() {
        try {
            // /proc/net/tcp writes ports as four uppercase hex digits after a colon, so port 8080
            // is matched as ":1F90".
            String port = String.format(":%04X", new URL(DAV).getPort());
            long unread = 0;
            for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
                // A missing table, such as off Linux, is skipped.
                if (!new File(table).exists()) continue;
                for (String line : Files.readAllLines(new File(table).toPath())) {
                    // Fields are sl, local_address, rem_address, st and tx_queue:rx_queue; the
                    // header line has no address ending in the port, so it adds nothing.
                    String[] f = line.trim().split("\\s+");
                    // Rows whose remote port is the stub's are connections to it, and the hex
                    // rx_queue after the colon counts bytes received but not yet read.
                    if (f[2].endsWith(port)) unread += Long.parseLong(f[4].split(":")[1], 16);
                }
            }
            return unread;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aFailedDownloadEndsTheWaitForDataAndTheProxysRangeAnswer() throws Exception {
        // Sets the shared credentials directly, since this test opens no screen.
        HPSharedData.getInstance().setCreds(new UsernamePasswordCredentials(USER, PASS));
        String url = MUSIC + "missing.mp3";
        HPDownloader dl = HPDownloader.getInstance();
        // missing.mp3 is not on the share, so this download fails; 1000 is the size the test
        // claims for it.
        dl.start(url, 1000);
        // waitForData must return false for the failed download rather than block; within fails
        // the test after ten seconds.
        assertFalse(within(() -> dl.waitForData(url, 1)));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HPSharedData.getInstance().getServerPort()
                + "/" + url + "&size=1000").openConnection();
        c.setRequestProperty("Range", "bytes=100-");
        // The proxy answers the range from the size in the URL: start 100, end 1000 - 1 = 999,
        // total 1000.
        assertEquals("bytes 100-999/1000", c.getHeaderField("Content-Range"));
        // The body is empty, and reading it ends instead of waiting for data that never comes.
        assertEquals(0, within(() -> c.getInputStream().readAllBytes()).length);
    }

    /** The call's result, failing the test if it has not returned within ten seconds. */
    static <T> T within(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread t = new Thread(task);
        // A daemon thread does not keep the JVM alive if the call never returns.
        t.setDaemon(true);
        t.start();
        // get throws TimeoutException after ten seconds, and any exception of the call arrives
        // wrapped in ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Turns on video streaming in the URL settings; saving them returns to the home screen. */
    static void streamVideo() {
        UrlSettings settings = Robolectric.buildActivity(UrlSettings.class).setup().get();
        settings.findViewById(R.id.toggleStreamButton).performClick();
        settings.findViewById(R.id.saveUrlButton).performClick();
        // Consumes the HomeScreen intent, so a later getNextStartedActivity does not see it.
        assertEquals(HomeScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void streamedVideoIsOfferedToPayersAndOpensOnTheProxy() throws Exception {
        streamVideo();
        // A video tap opens no options dialog, hence -1; for a non-paying user it shows the
        // upgrade reminder.
        tap(openMusicShare(), "clip.mp4", -1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgrade_for_video_streaming), upgradeReason());

        HPRemoteFileBrowser browser = openMusicShareAsPaidUser();
        HPFile clip = file(browser, "clip.mp4");
        tap(browser, "clip.mp4", -1);
        Intent view = LocalBrowserJobsTest.started(browser);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // A paying user's tap opens the video with ACTION_VIEW on the proxy URL, typed video/mp4.
        assertEquals(proxyUrl(clip), view.getDataString());
        assertArrayEquals(dav("GET", clip.getURLString(), null), fetch(view.getDataString(), null));

        // a video streamed after a song leaves the song's cached file as it was
        HPFile song = file(browser, "song.mp3");
        // The song is played and fetched through the proxy first, so it has a cached file before
        // the video is streamed.
        playable(proxyUrl(song));
        tap(browser, "song.mp3", 2);
        fetch(proxyUrl(song), null);
        waitUntil(() -> PlaybackUtils.getStreamedSongPath("song.mp3", browser) != null);
        tap(browser, "clip.mp4", -1);
        fetch(LocalBrowserJobsTest.started(browser).getDataString(), null);
        File cached = new File(PlaybackUtils.getStreamedSongPath("song.mp3", browser));
        // After the video was streamed, the song's cached file still holds the share's bytes.
        assertArrayEquals(dav("GET", song.getURLString(), null), Files.readAllBytes(cached.toPath()));

        // HPVideoPlayer built with no intent still lays out a VideoView.
        HPVideoPlayer video = Robolectric.buildActivity(HPVideoPlayer.class).setup().get();
        assertTrue(video.findViewById(R.id.video) instanceof VideoView);
    }

    /** Sockets as Android opens them: never on the main thread, which would wait on the network. */
    static final ProtocolSocketFactory SOCKETS_OFF_THE_MAIN_THREAD = new DefaultProtocolSocketFactory() {
        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort, HttpConnectionParams params)
                throws IOException {
            // myLooper equals the main looper only on the main thread, so any socket opened there
            // fails as it would on a device.
            if (Looper.myLooper() == Looper.getMainLooper()) throw new NetworkOnMainThreadException();
            return super.createSocket(host, port, local, localPort, params);
        }
    };

    @Test
    public void streamedVideoResolvesItsRedirectOffTheMainThreadAndFreesTheConnection() throws Exception {
        streamVideo();
        HPRemoteFileBrowser browser = openMusicShareAsPaidUser();
        HPFile clip = file(browser, "clip.mp4");
        // httpclient's protocol registry is global, so this factory serves every http connection
        // the app opens until the finally block unregisters it.
        Protocol.registerProtocol("http", new Protocol("http", SOCKETS_OFF_THE_MAIN_THREAD, 80));
        try {
            // one more than the shared client's connections to a host
            for (int i = 0; i < 11; i++) {
                // A socket opened on the main thread would throw here, and a connection kept by
                // each redirect check would leave none free for the eleventh tap.
                tap(browser, "clip.mp4", -1);
                assertEquals(proxyUrl(clip), LocalBrowserJobsTest.started(browser).getDataString());
            }
        } finally {
            Protocol.unregisterProtocol("http");
        }
    }

    @Test
    public void audioHandlerProxiesARangeRequestToTheShare() throws Exception {
        HPSharedData.getInstance().setCreds(new UsernamePasswordCredentials(USER, PASS));
        byte[] original = dav("GET", MUSIC + "song.mp3", null);
        // Request target as the proxy receives it: "/" + share URL + "&size=" + length.
        BasicHttpRequest request = new BasicHttpRequest("GET", "/" + MUSIC + "song.mp3&size=" + original.length);
        request.setHeader("Range", "bytes=417-");
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The handler is called directly, without a server, with a null constructor argument and
        // an empty context.
        new HPHttpAudioHandler(null).handle(request, response, new BasicHttpContext());
        assertEquals(206, response.getStatusLine().getStatusCode());
        // The range end is the size minus one, so the song is 1251 bytes and the body is 1251 -
        // 417 = 834 bytes.
        assertEquals("bytes 417-1250/1251", response.getFirstHeader("Content-Range").getValue());
        assertEquals(original.length - 417, response.getEntity().getContentLength());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.getEntity().writeTo(body);
        assertArrayEquals(Arrays.copyOfRange(original, 417, original.length), body.toByteArray());
    }

    @Test
    public void audioHandlerAnswersHeadRequestsAndTheSharesErrors() throws Exception {
        HPSharedData.getInstance().setCreds(new UsernamePasswordCredentials(USER, PASS));
        int size = dav("GET", MUSIC + "song.mp3", null).length;
        HPHttpAudioHandler handler = new HPHttpAudioHandler(null);
        // Eleven HEAD requests, one more than the shared client's connections to a host; each must
        // still report the song's size.
        for (int i = 0; i < 11; i++) {
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
            handler.handle(new BasicHttpRequest("HEAD", "/" + MUSIC + "song.mp3&size=" + size), response, new BasicHttpContext());
            assertEquals(size, response.getEntity().getContentLength());
        }
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // A missing file yields the share's 404 as the response status.
        handler.handle(new BasicHttpRequest("GET", "/" + MUSIC + "missing.mp3&size=" + size), response, new BasicHttpContext());
        assertEquals(404, response.getStatusLine().getStatusCode());
    }

    /** Three songs in the share, all added to the playlist: the player opens on them and plays the first. */
    HPAudioPlayer playerWithThreeSongs() throws Exception {
        // With song.mp3, which the share holds in every test, these make three songs.
        return playerWithSongs("another.mp3", "third.m4a");
    }

    /** song.mp3 and the given songs put into the share, all added to the playlist: the player plays the first. */
    HPAudioPlayer playerWithSongs(String... added) throws Exception {
        // Each song is 2000 bytes, and addSong records it for removal after the test.
        for (String name : added) addSong(name, 2000);
        HPRemoteFileBrowser browser = openMusicShare();
        playable(proxyUrl(file(browser, "song.mp3")));
        // Every song's proxy URL must be playable, since the player moves through all of them.
        for (String name : added) playable(proxyUrl(file(browser, name)));
        // Option 1 adds every song and starts the first; the player activity is built from the
        // intent this starts.
        tap(browser, "song.mp3", 1);
        HPAudioPlayer player = startNext(browser, HPAudioPlayer.class);
        waitUntil(playback::isPlaying);
        return player;
    }

    /** Fetches the playing song through the proxy, as a device's player does, and returns its path in the cache. */
    static String cacheCurrentSong(Context context) throws Exception {
        PlaylistFile f = PlaybackUtils.currentFile;
        // Builds the same proxy URL form as proxyUrl, from the playing PlaylistFile's URL and
        // size.
        fetch("http://127.0.0.1:" + HPSharedData.getInstance().getServerPort() + "/" + f.getSongURL() + "&size=" + f.getSongSize(), null);
        waitUntil(() -> PlaybackUtils.getStreamedSongPath(f.getSongName(), context) != null);
        return PlaybackUtils.getStreamedSongPath(f.getSongName(), context);
    }

    static void click(HPAudioPlayer player, int id) {
        player.findViewById(id).performClick();
        // Waits for the service to play again, so the next assertion sees the new song.
        waitUntil(playback::isPlaying);
    }

    @Test
    public void nextOnTheLastSongWithRepeatOffEndsTheListAndPlayStartsItAgain() throws Exception {
        HPAudioPlayer player = playerWithSongs("another.mp3");
        // The first song is cached now, and its cached path is made playable for the replay after
        // the list ends.
        playable(cacheCurrentSong(player));
        click(player, R.id.next);
        assertEquals(PlaybackUtils.playlist.get(1), PlaybackUtils.currentFile);
        // Next on the last song with repeat OFF stops playback and finishes the player, so no wait
        // follows.
        player.findViewById(R.id.next).performClick();
        assertFalse(PlaybackUtils.isPlaying);
        assertTrue(player.isFinishing());

        // Reopened on the ended list: the bar seeks nothing, play starts the first song (cached).
        player = Robolectric.buildActivity(HPAudioPlayer.class).setup().get();
        drop(player, 500);
        assertEquals(-1, playback.duration());
        // The pause button doubles as play here.
        click(player, R.id.pause);
        assertEquals(PlaybackUtils.playlist.get(0), PlaybackUtils.currentFile);
    }

    /** Three songs, the playlist's last playing, shuffle on (again) until that song is not the shuffled list's last. */
    HPAudioPlayer playerShufflingTheLastSongAwayFromTheEnd() throws Exception {
        HPAudioPlayer player = playerWithThreeSongs();
        // Plays the third row, the playlist's last song.
        shadowOf((ListView) player.findViewById(R.id.songview_list)).performItemClick(2);
        waitUntil(playback::isPlaying);
        View shuffle = player.findViewById(R.id.shuffle);
        shuffle.performClick();
        // The first press turned shuffle on; each pair of presses turns it off and on again for a
        // new order, until the playing song is no longer last.
        while (PlaybackUtils.shuffledPlaylist.get(2) == PlaybackUtils.currentFile) {
            shuffle.performClick();
            shuffle.performClick();
        }
        return player;
    }

    @Test
    public void shuffledRowsPlayTheSongTheyShowAndTheShuffledListsEndEndsPlayback() throws Exception {
        HPAudioPlayer player = playerShufflingTheLastSongAwayFromTheEnd();
        ListView rows = player.findViewById(R.id.songview_list);
        // Row 2 of the shuffled view is the shuffled list's last song.
        shadowOf(rows).performItemClick(2);
        waitUntil(playback::isPlaying);
        assertEquals(rows.getItemAtPosition(2), PlaybackUtils.currentFile);
        // That row ends the shuffled list, so next stops playback and finishes the player.
        player.findViewById(R.id.next).performClick();
        assertFalse(PlaybackUtils.isPlaying);
        assertTrue(player.isFinishing());
    }

    @Test
    public void shuffleOnStepsFromThePlayingSongsShuffledPlaceAndShuffleOffShowsThePlaylistAgain() throws Exception {
        HPAudioPlayer player = playerShufflingTheLastSongAwayFromTheEnd();
        ListView rows = player.findViewById(R.id.songview_list);
        // The entry after the playing song in shuffled order; the helper made sure that song is
        // not last, so the index stays in range.
        PlaylistFile after = PlaybackUtils.shuffledPlaylist.get(PlaybackUtils.shuffledPlaylist.indexOf(PlaybackUtils.currentFile) + 1);
        click(player, R.id.next);
        assertEquals(after, PlaybackUtils.currentFile);

        // Turning shuffle off shows the rows in playlist order again.
        player.findViewById(R.id.shuffle).performClick();
        for (int i = 0; i < 3; i++) assertEquals(PlaybackUtils.playlist.get(i), rows.getItemAtPosition(i));
        // Picks a row whose song is not playing: row 1 when row 0 plays, otherwise row 0.
        int other = PlaybackUtils.playlist.indexOf(PlaybackUtils.currentFile) == 0 ? 1 : 0;
        shadowOf(rows).performItemClick(other);
        waitUntil(playback::isPlaying);
        assertEquals(rows.getItemAtPosition(other), PlaybackUtils.currentFile);
    }

    @Test
    public void deletingOrAddingASongWithShuffleOnKeepsNextWithinTheShuffledList() throws Exception {
        HPAudioPlayer player = playerWithThreeSongs();
        player.findViewById(R.id.shuffle).performClick();
        ListView rows = player.findViewById(R.id.songview_list);
        shadowOf(rows).performItemClick(0);
        waitUntil(playback::isPlaying);
        // Menu item 2 brings up the rows' delete icons, as in
        // editDeleteAndClearChangeTheListAndTheDatabase; idling lets the rows redraw.
        shadowOf(player).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 of the shuffled view, a song that is not playing, since row 0 plays.
        PlaylistFile deleted = PlaybackUtils.shuffledPlaylist.get(1);
        rows.getChildAt(1).findViewById(R.id.deleteIcon).performClick();
        shadowOf(player).clickMenuItem(3);
        // Row 1 is now the last of the two shuffled songs left, so next ending playback shows the
        // deleted song left the shuffled list too.
        shadowOf(rows).performItemClick(1);
        waitUntil(playback::isPlaying);
        player.findViewById(R.id.next).performClick();
        assertFalse(PlaybackUtils.isPlaying);
        assertTrue(player.isFinishing());
        assertFalse(PlaybackUtils.playlist.contains(deleted));

        // Adds a fourth song to the playlist as a paying user, with option 0.
        addSong("fourth.mp3", 2000);
        HPRemoteFileBrowser browser = openMusicShareAsPaidUser();
        playable(proxyUrl(file(browser, "fourth.mp3")));
        tap(browser, "fourth.mp3", 0);
        waitUntil(playback::isPlaying);
        browser.findViewById(R.id.playlist_button).performClick();
        player = startNext(browser, HPAudioPlayer.class);
        rows = player.findViewById(R.id.songview_list);
        assertEquals(2, rows.getCount());
        shadowOf(rows).performItemClick(1);
        waitUntil(playback::isPlaying);
        // After one press of repeat, next from the last row wraps to row 0.
        click(player, R.id.repeat);
        click(player, R.id.next);
        assertEquals(rows.getItemAtPosition(0), PlaybackUtils.currentFile);
        // Two more presses give a mode in which next from the last row ends playback.
        click(player, R.id.repeat);
        click(player, R.id.repeat);
        shadowOf(rows).performItemClick(1);
        waitUntil(playback::isPlaying);
        player.findViewById(R.id.next).performClick();
        assertFalse(PlaybackUtils.isPlaying);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerStepsShufflesRepeatsAndSeeks() throws Exception {
        HPAudioPlayer player = playerWithThreeSongs();
        // The playlist in playing order; the first song plays first.
        List<PlaylistFile> songs = PlaybackUtils.playlist;
        // Pause stops the service, and the same button resumes it.
        player.findViewById(R.id.pause).performClick();
        assertFalse(playback.isPlaying());
        click(player, R.id.pause);
        // After eleven seconds the ten-second first song has ended and playback has moved on to
        // the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(playback::isPlaying);
        assertEquals(songs.get(1), PlaybackUtils.currentFile);
        click(player, R.id.next);
        assertEquals(songs.get(2), PlaybackUtils.currentFile);
        // Three presses of prev from the third song stop at the first while repeat is OFF.
        click(player, R.id.prev);
        click(player, R.id.prev);
        click(player, R.id.prev);
        assertEquals(songs.get(0), PlaybackUtils.currentFile);
        click(player, R.id.repeat);
        // After one press of repeat, prev from the first song wraps to the last.
        click(player, R.id.prev);
        assertEquals(songs.get(2), PlaybackUtils.currentFile);

        // Turning shuffle on shows the shuffled list in the rows.
        player.findViewById(R.id.shuffle).performClick();
        ListView rows = player.findViewById(R.id.songview_list);
        assertEquals(PlaybackUtils.shuffledPlaylist.get(0), rows.getItemAtPosition(0));
        assertTrue(PlaybackUtils.shuffledPlaylist.containsAll(songs));
        // Under the repeat mode set above, next follows the shuffled order, and % 3 wraps from its
        // end to its start.
        PlaylistFile after = PlaybackUtils.shuffledPlaylist.get((PlaybackUtils.shuffledPlaylist.indexOf(songs.get(2)) + 1) % 3);
        click(player, R.id.next);
        assertEquals(after, PlaybackUtils.currentFile);

        SeekBar bar = player.findViewById(R.id.sprogress);
        // Seeks only once the bar's secondary progress is at its maximum, 1000.
        waitUntil(() -> bar.getSecondaryProgress() == 1000);
        drop(player, 500);
        // 500 of 1000 on the ten-second song is 5000 ms, within 100 ms.
        assertEquals(5000, playback.getQueuePosition(), 100);
    }

    /** Drags the seek bar and lets go at the given progress of 1000. */
    static void drop(HPAudioPlayer player, int progress) {
        SeekBar bar = player.findViewById(R.id.sprogress);
        // The listener is called directly in the order a touch gives: start, a progress change
        // from the user, stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, progress, true);
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seekingASongOfFortyMinutesLandsWhereTheBarWasDropped() throws Exception {
        HPRemoteFileBrowser browser = openMusicShare();
        // 2400000 ms is forty minutes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxyUrl(file(browser, "song.mp3"))), new ShadowMediaPlayer.MediaInfo(2400000, 0));
        tap(browser, "song.mp3", 2);
        browser.findViewById(R.id.playlist_button).performClick();
        HPAudioPlayer player = startNext(browser, HPAudioPlayer.class);
        SeekBar bar = player.findViewById(R.id.sprogress);
        waitUntil(() -> playback.isPlaying() && bar.getSecondaryProgress() == 1000);
        drop(player, 900);
        // 900 of 1000 of 2400000 ms is 2160000 ms; the tolerance is one second.
        assertEquals(2160000, playback.getQueuePosition(), 1000);
        // Two seconds later the bar still shows 900, within 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(900, bar.getProgress(), 2);
    }

    @Test
    public void aCachedSongThatFailsToOpenLeavesTheControlsWorking() throws Exception {
        HPAudioPlayer player = playerWithThreeSongs();
        // Caches the first song and makes opening its cached file throw, as an unreadable file
        // would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cacheCurrentSong(player)), new IOException("unreadable"));
        click(player, R.id.next);
        // prev returns to the first song, whose cached file fails to open, so no wait follows this
        // press.
        player.findViewById(R.id.prev).performClick();
        click(player, R.id.next);
        assertEquals(PlaybackUtils.playlist.get(1), PlaybackUtils.currentFile);
    }

    @Test
    public void controlsTappedBeforeThePlayerIsConnectedToTheServiceDoNothing() throws Exception {
        // No extra songs: only song.mp3 is added and played.
        playerWithSongs();
        Application app = RuntimeEnvironment.getApplication();
        // Later binds to the service fail, so the player built next never connects.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicPlaybackService.class));
        HPAudioPlayer player = Robolectric.buildActivity(HPAudioPlayer.class).setup().get();
        for (int id : new int[] { R.id.pause, R.id.next, R.id.prev }) player.findViewById(id).performClick();
        // None of the taps or the drop may throw without the service, and back still finishes the
        // player.
        drop(player, 1);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aLeftPlayerNoLongerPausesPlaybackOnACall() throws Exception {
        HPRemoteFileBrowser browser = openMusicShare();
        playable(proxyUrl(file(browser, "song.mp3")));
        tap(browser, "song.mp3", 1);
        ActivityController<HPAudioPlayer> player = Robolectric.buildActivity(HPAudioPlayer.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        waitUntil(playback::isPlaying);
        // Runs the player through pause, stop and destroy, as leaving it does.
        player.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        // A ringing call after the player is gone must leave the service playing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(playback.isPlaying());
    }

    @Test
    public void editDeleteAndClearChangeTheListAndTheDatabase() throws Exception {
        HPAudioPlayer player = playerWithThreeSongs();
        // A copy, because PlaybackUtils.playlist changes as the rows are edited.
        List<PlaylistFile> songs = new ArrayList<>(PlaybackUtils.playlist);
        shadowOf(player).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        DragNDropListView rows = player.findViewById(R.id.songview_list);
        // With dx 0, dragging row 0 down to just inside row 2 moves the first song to the end.
        drag(rows, 0, 0, rows.getChildAt(2).getTop() + 5);
        assertEquals(List.of(songs.get(1), songs.get(2), songs.get(0)), PlaybackUtils.playlist);
        // A drag three quarters of the width to the right on row 0 removes that row's song.
        drag(rows, 0, rows.getWidth() * 3 / 4, rows.getChildAt(0).getTop() + 5);
        assertEquals(List.of(songs.get(2), songs.get(0)), PlaybackUtils.playlist);

        shadowOf(Looper.getMainLooper()).idle();
        // The delete icon of the first row now removes songs.get(2).
        rows.getChildAt(0).findViewById(R.id.deleteIcon).performClick();
        assertEquals(List.of(songs.get(0)), PlaybackUtils.playlist);
        // The deleted song was not the one playing, which plays on.
        assertTrue(playback.isPlaying() && PlaybackUtils.isPlaying);
        assertEquals(List.of(songs.get(0).getSongName(), songs.get(1).getSongName()), names(DatabaseManager.getInstance().getPlaylist("onthego")));

        // Menu item 4 clears both the list and the database playlist.
        shadowOf(player).clickMenuItem(4);
        assertTrue(PlaybackUtils.playlist.isEmpty());
        assertTrue(DatabaseManager.getInstance().getPlaylist("onthego").isEmpty());
    }

    @Test
    public void clearWhilePausedStopsTheSongAndClosesThePlayer() throws Exception {
        HPAudioPlayer player = playerWithThreeSongs();
        // Pauses first: clearing while nothing plays also finishes the player.
        player.findViewById(R.id.pause).performClick();
        shadowOf(player).clickMenuItem(4);
        assertTrue(player.isFinishing());
    }

    static List<String> names(List<PlaylistFile> files) {
        List<String> names = new ArrayList<>();
        for (PlaylistFile f : files) names.add(f.getSongName());
        return names;
    }

    /** Presses the drag handle of a row and lets go at (dx from the press, y). */
    static void drag(DragNDropListView rows, int row, int dx, int y) {
        // The press point is the handle's centre in the list's coordinates: the difference of
        // their window positions plus half the handle's size.
        View handle = rows.getChildAt(row).findViewById(R.id.drag_btn);
        int[] list = new int[2], at = new int[2];
        rows.getLocationInWindow(list);
        handle.getLocationInWindow(at);
        int x = at[0] - list[0] + handle.getWidth() / 2, y0 = at[1] - list[1] + handle.getHeight() / 2;
        // Down, one move and up, 10 ms apart in event time, all sent to the list so that it
        // handles the drag itself.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y0, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
