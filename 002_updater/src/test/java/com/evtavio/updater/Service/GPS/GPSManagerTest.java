/*
 * Tests GPSManager and the AssistNow workers under Robolectric, with a LocationManager shadow that
 * records every sendExtraCommand in SENT. Fixes are delivered through that shadow and handled on a
 * HandlerThread whose looper the test idles. WorkManager runs the assist workers on its own
 * threads, so awaitSent polls SENT. setUp clears the GPSManager statics and SENT before each test.
 * The tests cover the start-up command, which fixes are kept, the position saved on stop, the
 * conditions under which nothing starts, cached and downloaded assist data sent in 512-byte
 * chunks, hex formatting, and the UBX checksum of each command frame.
 */
package com.evtavio.updater.Service.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.startup.AppInitializer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.evtavio.updater.Service.GPS.AssistNow.AssistOfflineWorker;
import com.evtavio.updater.Service.GPS.AssistNow.AssistOnlineWorker;
import com.evtavio.updater.Service.GPS.AssistNow.UbloxSendAssistOfflineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPSManagerTest.RecordingLocationManager.class)
public class GPSManagerTest {
    @Implements(LocationManager.class)
    public static class RecordingLocationManager extends ShadowLocationManager {
        /**
         * Worker threads append while the test thread reads, so a copy-on-write list keeps each
         * read consistent.
         */
        static final List<String> SENT = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
            // The format matches sent(), so tests can compare whole strings.
            SENT.add(provider + " " + command + " " + extras.getString(LocationManagerUtils.UBX_DATA_KEY));
            return true;
        }
    }

    /**
     * Holds the directory passed to Host.serve and the empty and full files given to
     * flashAssistOffline.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("CARPE_MANAGER", Context.MODE_PRIVATE);
    private HandlerThread thread;

    @Before
    public void setUp() throws Exception {
        // These statics survive from one test to the next in the same run.
        GPSManager.LAST_LOCATION = null;
        GPSManager.ACCURACY = 0;
        GPSManager.LAST_FIX = 0;
        RecordingLocationManager.SENT.clear();
        // Commands are sent under this device id. The permission test switches to the other id and
        // expects nothing.
        Host.device("CI_pad_v4", "CARPE_V4b_JKR_105", true);
        Host.startProviders();
        thread = new HandlerThread("CARPE_MANAGER");
        thread.start();
    }

    @After
    public void tearDown() {
        thread.quitSafely();
    }

    private static String sent(byte[] data) {
        // HexFormat gives two lower-case digits per byte, the same form bytesToHexString is
        // checked for below.
        return "gps " + LocationManagerUtils.UBX_COMMAND + " " + HexFormat.of().formatHex(data);
    }

    private void fix(float accuracy, double lat) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(-0.1);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        // Idling the thread's looper runs the listener before the caller asserts on the statics.
        shadowOf(thread.getLooper()).idle();
    }

    private static void awaitSent(int n) throws InterruptedException {
        // Polls for up to 500 × 20 ms = 10 s until n entries arrive, then waits 300 ms more so
        // that any extra sends also land before an exact-list assertion.
        for (int i = 0; i < 500 && RecordingLocationManager.SENT.size() < n; i++) Thread.sleep(20);
        Thread.sleep(300);
    }

    @Test
    public void m9DeviceSends2HzKeepsFixesAndStoresLastPosition() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GPSManager gps = new GPSManager(app, new Handler(thread.getLooper()));
        // With the permission granted, the constructor sends one frame before returning. The
        // cached-file test identifies it as setSpeed2Hz.
        assertEquals(List.of("gps ubx_command b562068a0a000001000001002130f401e2da"), RecordingLocationManager.SENT);

        fix(5, 51.5);
        assertTrue(GPSManager.LAST_FIX > 0);
        assertEquals(5f, GPSManager.ACCURACY, 0);
        // A 20 m fix updates ACCURACY but not LAST_LOCATION, which keeps the 5 m position at 51.5.
        fix(20, 52);
        assertEquals(20f, GPSManager.ACCURACY, 0);
        assertEquals(51.5, GPSManager.LAST_LOCATION.getLatitude(), 0);
        GPSManager.LAST_FIX = 0;
        // A 50 m fix still sets LAST_FIX, but ACCURACY stays at 20.
        fix(50, 53);
        assertTrue(GPSManager.LAST_FIX > 0);
        assertEquals(20f, GPSManager.ACCURACY, 0);

        // onStop removes the gps location requests and saves the kept position, not the latest
        // fix, to the lastLat and lastLon preferences.
        gps.onStop();
        assertTrue(shadowOf(lm).getLocationRequests("gps").isEmpty());
        assertEquals(51.5, Utils.getDouble(prefs, "lastLat", 0), 0);
        assertEquals(-0.1, Utils.getDouble(prefs, "lastLon", 0), 0);
    }

    @Test
    public void nothingStartsWithoutM9ChipOrLocationPermission() throws Exception {
        // The first instance lacks the permission, and the second has it under the other device
        // id. Neither sends a command, requests updates or enqueues online assist work.
        new GPSManager(app, new Handler(thread.getLooper()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        new GPSManager(app, new Handler(thread.getLooper()));
        assertTrue(RecordingLocationManager.SENT.isEmpty());
        assertTrue(shadowOf(lm).getLocationRequests("gps").isEmpty());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("CARPE-ASSISTONLINE").get().isEmpty());
    }

    @Test
    public void cachedAssistFilesAreSentAtStartOnlyWithinTheHour() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Files.write(new File(app.getFilesDir(), "assistOnlineData.ubx").toPath(), new byte[]{1, 2});
        Files.write(new File(app.getFilesDir(), "assistOfflineData.ubx").toPath(), new byte[]{3, 4});
        // The online file is two hours old and the offline file one minute old, so only the
        // offline data goes out. Its two bytes are sent zero-padded to a 512-byte chunk, after the
        // speed frame.
        prefs.edit().putLong("lastAssistOnline", System.currentTimeMillis() - 7200000L)
                .putLong("lastAssistOffline", System.currentTimeMillis() - 60000L).commit();
        new GPSManager(app, new Handler(thread.getLooper()));
        awaitSent(2);
        assertEquals(List.of(sent(UbloxM9Commands.setSpeed2Hz), sent(Arrays.copyOf(new byte[]{3, 4}, 512))), RecordingLocationManager.SENT);
        // The next start within the hour keeps the offline schedule.
        WorkManager wm = WorkManager.getInstance(app);
        UUID kept = wm.getWorkInfosForUniqueWork("CARPE-ASSISTOFFLINE").get().get(0).getId();
        new GPSManager(app, new Handler(thread.getLooper()));
        // The same work id is still enqueued, so the second start did not replace the unique
        // offline work.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfoById(kept).get().getState());
    }

    @Test
    public void assistNowWorkersDownloadAndSendBothFiles() throws Exception {
        long start = System.currentTimeMillis();
        // Patterned bytes make each chunk boundary visible. The 1300 offline bytes give chunks
        // 0-512, 512-1024 and 1024-1300, the last padded with zeros to 512. The 100 online bytes
        // go out as one frame without padding.
        byte[] online = new byte[100], offline = new byte[1300];
        for (int i = 0; i < offline.length; i++) offline[i] = (byte) (i * 7 + 1);
        for (int i = 0; i < online.length; i++) online[i] = (byte) (i * 3 + 2);
        new File(tmp.getRoot(), "assistnow").mkdirs();
        Files.write(new File(tmp.getRoot(), "assistnow/online.ubx").toPath(), online);
        Files.write(new File(tmp.getRoot(), "assistnow/offline.ubx").toPath(), offline);
        Host.serve(tmp.getRoot());

        WorkManager wm = WorkManager.getInstance(app);
        OneTimeWorkRequest on = OneTimeWorkRequest.from(AssistOnlineWorker.class), off = OneTimeWorkRequest.from(AssistOfflineWorker.class);
        wm.enqueue(List.of(on, off));
        // Future.get throws checked exceptions, which are rewrapped because the condition cannot
        // throw them.
        Host.idleUntil(() -> {
            try {
                return wm.getWorkInfoById(on.getId()).get().getState().isFinished() && wm.getWorkInfoById(off.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        awaitSent(4);

        List<String> got = new ArrayList<>(RecordingLocationManager.SENT);
        // The two workers run concurrently, so the online frame is removed by value wherever it
        // falls, while the offline chunks must keep their order.
        assertTrue(got.remove(sent(online)));
        assertEquals(List.of(sent(Arrays.copyOfRange(offline, 0, 512)), sent(Arrays.copyOfRange(offline, 512, 1024)),
                sent(Arrays.copyOfRange(offline, 1024, 1536))), got);
        // Both workers stamp their last-run time in preferences.
        assertTrue(prefs.getLong("lastAssistOnline", 0) >= start);
        assertTrue(prefs.getLong("lastAssistOffline", 0) >= start);
    }

    @Test
    public void hexIsTwoLowerCaseDigitsPerByteAndOfflineChunksAreWhole() throws Exception {
        assertEquals("0aff05b5", UbloxM9Commands.bytesToHexString(new byte[]{0x0A, (byte) 0xFF, 0x05, (byte) 0xB5}));
        assertNull(UbloxM9Commands.bytesToHexString(null));
        // Both null and empty input give null rather than an empty string.
        assertNull(UbloxM9Commands.bytesToHexString(new byte[0]));

        byte[] exact = new byte[1024];
        Arrays.fill(exact, (byte) 0x5A);
        File empty = tmp.newFile(), full = tmp.newFile();
        Files.write(full.toPath(), exact);
        new UbloxSendAssistOfflineData().flashAssistOffline(app, empty);
        // An empty file sends nothing, and exactly 1024 bytes give two full chunks with no padded
        // third.
        new UbloxSendAssistOfflineData().flashAssistOffline(app, full);
        awaitSent(2);
        assertEquals(List.of(sent(Arrays.copyOf(exact, 512)), sent(Arrays.copyOf(exact, 512))), RecordingLocationManager.SENT);
    }

    @Test
    public void everyFrameCarriesTheUbxChecksumOfItsOwnBytes() throws Exception {
        // Every public byte[] field counts as a frame and is read with a null receiver, so each
        // must be static.
        for (java.lang.reflect.Field field : UbloxM9Commands.class.getFields()) {
            if (field.getType() != byte[].class) continue;
            byte[] frame = (byte[]) field.get(null);
            int a = 0, b = 0;
            // The UBX checksum runs over every byte between the two sync bytes and the two
            // trailing checksum bytes. CK_A sums the bytes and CK_B sums the running CK_A, both
            // mod 256.
            for (int i = 2; i < frame.length - 2; i++) {
                a = (a + (frame[i] & 0xFF)) & 0xFF;
                b = (b + a) & 0xFF;
            }
            assertEquals(field.getName(), a << 8 | b, (frame[frame.length - 2] & 0xFF) << 8 | (frame[frame.length - 1] & 0xFF));
        }
    }
}
