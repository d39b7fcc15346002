/*
 * Tests MainActivity's phone-side jobs: permissions, settings screens, toasts, keys, Wi-Fi and
 * battery reports, restarting, and downloading, resuming, stopping and installing an APK. Each
 * test launches the game with a WORLDE piano and starts a local HttpServer that serves the APK
 * bytes. The server honours a Range header, and three volatile flags change how it answers:
 * holding pauses each reply after 100 bytes, ignoringRange sends the whole file anyway, and
 * chunked sends no length. The game's replies are read through UnityHost.heard(), polled until a
 * DownLoadGameCallback arrives, and tearDown releases any paused reply before stopping the server.
 */
package com.brabevia.xlgq;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brabevia.xlgq.piano.standin.StandInPiano.Kind;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 17: what MainActivity does for the game on the phone. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The 5000-byte file the server hands out; setUp fills it with 7s, and the tests compare saved
     * files against it.
     */
    private static final byte[] APK = new byte[5000];
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private MainActivity game;
    private ShadowActivity screen;
    private HttpServer server;
    /**
     * Every Range header the server received, in order, with null where none was sent.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Latch that pauses the first request's reply after its first 100 bytes while holding is set.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Latch that pauses the replies to the second and later requests.
     */
    private final CountDownLatch holdSecond = new CountDownLatch(1);
    /**
     * Set by tests that need a download caught partway through; read on the server's threads,
     * hence volatile.
     */
    private volatile boolean holding;
    /**
     * When set, the server answers from byte 0 with status 200 even if the client asked for a
     * range.
     */
    private volatile boolean ignoringRange;
    /**
     * When set, the reply gets length 0 in sendResponseHeaders, which HttpServer sends as chunked
     * data with no Content-Length.
     */
    private volatile boolean chunked;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(APK, (byte) 7);
        // The true flag matches UsbPianoTest, where launch(kind, false) is the case that leaves
        // USB permission to be asked for.
        game = UnityHost.launch(Kind.WORLDE, true);
        // Drains what the launch produced, so each test's later heard() calls start from its own
        // actions.
        UnityHost.heard();
        screen = shadowOf(game);
        // Port 0 takes any free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips every non-digit from the header, e.g. "bytes=1200-" becomes 1200; no header
            // or ignoringRange gives 0.
            int from = range == null || ignoringRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A full reply is 200 and a partial one 206. The length is what is left, e.g. 5000 -
            // 1200 = 3800, or 0 for chunked.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, chunked ? 0 : APK.length - from);
            // The first 100 bytes are sent and flushed before any pause, so a held download has
            // part of the file to save.
            exchange.getResponseBody().write(APK, from, 100);
            exchange.getResponseBody().flush();
            try {
                if (holding) {
                    (ranges.size() == 1 ? hold : holdSecond).await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the handler then sends the rest of the bytes
                // anyway.
                Thread.currentThread().interrupt();
            }
            // Sends the rest of the file from from + 100 to its end.
            exchange.getResponseBody().write(APK, from + 100, APK.length - from - 100);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opens both latches so a paused handler thread finishes and does not hang the server's
        // stop.
        hold.countDown();
        holdSecond.countDown();
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
    }

    private File downloads() {
        // The folder under the game's external cache where the tests expect the .tmp part file and
        // the finished APK.
        return new File(game.getExternalCacheDir(), "Download");
    }

    /** Waits until the held download has saved the first 100 bytes the server sent and reported them. */
    private void awaitFirstBytesSaved() throws InterruptedException {
        File part = new File(downloads(), "game.apk.tmp");
        // Polls for up to 500 × 10 ms, about five seconds, and returns without failing if the part
        // file never reaches 100 bytes.
        for (int i = 0; i < 500 && part.length() < 100; i++) {
            Thread.sleep(10);
        }
    }

    /** The game's messages until the download reports its end. */
    private List<String> downloadUntilCallback() throws Exception {
        List<String> heard = new ArrayList<>();
        // Stops as soon as any heard message contains DownLoadGameCallback, or after about five
        // seconds.
        for (int i = 0; i < 500 && heard.stream().noneMatch(m -> m.contains("DownLoadGameCallback")); i++) {
            Thread.sleep(10);
            // Runs pending work before reading, so the game's messages are there for heard() to
            // collect.
            UnityHost.settle();
            heard.addAll(UnityHost.heard());
        }
        return heard;
    }

    @Test
    public void permissionsCountedRequestedAndRefusalsReported() {
        // 2 here is the count of the two permissions not yet granted, WRITE and PHONE.
        assertEquals(2, game.checkPermissions());
        game.requestPermissions();
        assertEquals(100, screen.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE, PHONE}, screen.getLastRequestedPermission().requestedPermissions);
        game.requestRecord();
        assertEquals(102, screen.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, screen.getLastRequestedPermission().requestedPermissions);

        // Only PHONE asks for a rationale; the two refused results that follow give just one
        // message with argument 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        game.onRequestPermissionsResult(100, new String[]{WRITE, PHONE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        game.onRequestPermissionsResult(102, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("mainGame.onRequestPermissionsResult(1)"), UnityHost.heard());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, PHONE, Manifest.permission.RECORD_AUDIO);
        // With all three granted the count drops to 0.
        assertEquals(0, game.checkPermissions());
        game.requestRecord();
        assertEquals(102, screen.getLastRequestedPermission().requestCode);
        game.requestPermissions();
        // The last request code stays 102 after requestPermissions, so no request with code 100 is
        // made once both are granted.
        assertEquals(102, screen.getLastRequestedPermission().requestCode);
    }

    @Test
    public void appSettingsAnswerTheGameAndNetworkSettingsOpen() {
        game.openAppSetting();
        ShadowActivity.IntentForResult opened = screen.getNextStartedActivityForResult();
        assertEquals(101, opened.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.brabevia.xlgq", opened.intent.getDataString());
        screen.receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result comes back to the game as onActivityResult(0), the value of
        // RESULT_CANCELED.
        assertEquals(List.of("mainGame.onActivityResult(0)"), UnityHost.heard());

        game.openNetWorkSetting();
        assertEquals(Settings.ACTION_SETTINGS, screen.getNextStartedActivity().getAction());
    }

    @Test
    public void showTipsShowsAToast() {
        game.showTips("连接钢琴");
        assertEquals("连接钢琴", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keysGoToTheGameAndBackTwiceExits() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first Back only shows a toast. The second Back within the test is what sends onExit,
        // as the message list below shows.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key codes arrive as numbers: 24 for volume up and 4 for Back. Both Back presses are
        // passed on before onExit.
        assertEquals(List.of("mainGame.onKeyDown(24)", "mainGame.onKeyUp(24)", "mainGame.onKeyDown(4)",
                "mainGame.onKeyDown(4)", "mainGame.onExit()"), UnityHost.heard());
    }

    @Test
    public void deviceDetailWifiNameAndBatteryFromThePhone() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("AA:BB:CC:00:11:22");
        shadowOf(wifi).setSSID("piano-room");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("AA:BB:CC:00:11:22", game.getDeviceDetail());
        // Compared with getSSID() itself and then checked with contains, so any quotes getSSID
        // adds around the name don't matter.
        assertEquals(wifi.getSSID(), game.GetWifiState());
        assertTrue(game.GetWifiState().contains("piano-room"));

        Context phone = RuntimeEnvironment.getApplication();
        // Each row is level, scale and status: 150 of 200 gives 75 percent, and only charging or
        // full gives true.
        int[][] cases = {{150, 200, BatteryManager.BATTERY_STATUS_CHARGING}, {100, 100, BatteryManager.BATTERY_STATUS_FULL},
                {30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING}};
        List<String> states = new ArrayList<>();
        for (int[] battery : cases) {
            // A sticky ACTION_BATTERY_CHANGED broadcast replaces the last one, so each
            // GetBatteryState call reads the row just sent.
            phone.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, battery[0])
                    .putExtra(BatteryManager.EXTRA_SCALE, battery[1]).putExtra(BatteryManager.EXTRA_STATUS, battery[2]));
            states.add(game.GetBatteryState());
        }
        assertEquals(List.of("75,true", "100,true", "30,false"), states);
    }

    @Test
    public void restartSchedulesTheLauncherAndRestartAppStartsIt() {
        game.restart();
        // Reads the intent saved in the scheduled alarm's PendingIntent to check that it starts
        // MainActivity.
        Intent alarm = shadowOf(shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), alarm.getComponent().getClassName());
        // restart() also finishes the current activity after scheduling the relaunch.
        assertTrue(game.isFinishing());

        game.RestartApp();
        Intent started = screen.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // RestartApp starts MainActivity directly, with CLEAR_TOP set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void downloadSavesReportsProgressAndInstalls() throws Exception {
        game.DownLoadGame(url(), "game.apk");
        List<String> heard = downloadUntilCallback();
        // The last progress report shows all 5000 of 5000 bytes, followed by callback 0 for
        // success.
        assertEquals("mainGame.DownLoadGameProgressCallback(5000/5000)", heard.get(heard.size() - 2));
        assertEquals("mainGame.DownLoadGameCallback(0)", heard.get(heard.size() - 1));
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads(), "game.apk").toPath()));

        // After saving, the game starts an install view of the APK through a content URI from the
        // app's file provider, with read permission granted.
        Intent install = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.brabevia.xlgq.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void halfDownloadedFileResumesFromItsLength() throws Exception {
        downloads().mkdirs();
        // A 1200-byte part file is left behind, as after an interrupted download.
        Files.write(new File(downloads(), "game.apk.tmp").toPath(), Arrays.copyOf(APK, 1200));
        game.DownLoadGame(url(), "game.apk");
        assertEquals("mainGame.DownLoadGameCallback(0)", last(downloadUntilCallback()));
        // Only one request is made, and it asks for the rest from byte 1200. The finished file
        // matching APK shows the saved part and the 3800 new bytes were joined.
        assertEquals(List.of("bytes=1200-"), ranges);
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads(), "game.apk").toPath()));
    }

    @Test
    public void serverIgnoringTheRangeOrGivingNoLengthStillGivesTheWholeFile() throws Exception {
        downloads().mkdirs();
        Files.write(new File(downloads(), "game.apk.tmp").toPath(), Arrays.copyOf(APK, 1200));
        // The server now sends all 5000 bytes with status 200 despite the part file. The result
        // still equals APK, so the old 1200 bytes are not kept in front.
        ignoringRange = true;
        game.DownLoadGame(url(), "game.apk");
        assertEquals("mainGame.DownLoadGameCallback(0)", last(downloadUntilCallback()));
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads(), "game.apk").toPath()));

        // A second download, to a new name, with no Content-Length.
        chunked = true;
        game.DownLoadGame(url(), "other.apk");
        assertEquals("mainGame.DownLoadGameCallback(0)", last(downloadUntilCallback()));
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads(), "other.apk").toPath()));
    }

    @Test
    public void downloadStartedAgainIsNotJoinedByTheStoppedOne() throws Exception {
        holding = true;
        game.DownLoadGame(url(), "game.apk");
        // The first download is now paused in the server after its first 100 bytes.
        awaitFirstBytesSaved();
        // Keeps the paused download's thread so the new one can be told apart from it.
        Thread stopped = downloadThread(null);
        game.StopDownLoadGame();
        UnityHost.settle();
        game.DownLoadGame(url(), "game.apk");
        // Waits for the second request to reach the server, about five seconds at most.
        for (int i = 0; i < 500 && ranges.size() < 2; i++) {
            Thread.sleep(10);
        }
        Thread again = downloadThread(stopped);
        // Releases the stopped download first and waits for it to end before releasing the new
        // one. The final callback 0 and the full file show the stopped thread did not spoil the
        // new download.
        hold.countDown();
        stopped.join(5000);
        holdSecond.countDown();
        again.join(5000);
        assertEquals("mainGame.DownLoadGameCallback(0)", last(downloadUntilCallback()));
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads(), "game.apk").toPath()));
    }

    private static Thread downloadThread(Thread other) {
        // Finds a live thread whose class is named DownloadApkThread, skipping other. get() throws
        // if there is none.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("DownloadApkThread") && t != other)
                .findFirst().get();
    }

    @Test
    public void downloadFailsOnBadAddressOrUnmountedStorageAndStops() throws Exception {
        game.DownLoadGame("not an address", "game.apk");
        // An address that cannot be parsed ends with callback -1.
        assertEquals("mainGame.DownLoadGameCallback(-1)", last(downloadUntilCallback()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        game.DownLoadGame(url(), "game.apk");
        // Removed external storage also ends with -1.
        assertEquals("mainGame.DownLoadGameCallback(-1)", last(downloadUntilCallback()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        holding = true;
        game.DownLoadGame(url(), "game.apk");
        awaitFirstBytesSaved();
        game.StopDownLoadGame();
        // Stopping a paused download reports -2 and leaves no finished APK.
        assertEquals("mainGame.DownLoadGameCallback(-2)", last(downloadUntilCallback()));
        assertFalse(new File(downloads(), "game.apk").exists());
    }

    @Test
    public void apkExistsDeleteAndSize() throws Exception {
        // IsExistApk and DeleteApk answer 1 or 0, and deleting a missing file gives 0.
        assertEquals(0, game.IsExistApk("game.apk"));
        assertEquals(0, game.DeleteApk("game.apk"));
        downloads().mkdirs();
        Files.write(new File(downloads(), "game.apk").toPath(), APK);
        assertEquals(1, game.IsExistApk("game.apk"));
        assertEquals(1, game.DeleteApk("game.apk"));
        assertEquals(0, game.IsExistApk("game.apk"));

        // The size comes from the server's full reply, 5000 bytes; a bad address gives 0.
        assertEquals(APK.length, game.GetApkSize(url()));
        assertEquals(0, game.GetApkSize("not an address"));
    }

    private static String last(List<String> heard) {
        return heard.get(heard.size() - 1);
    }
}
