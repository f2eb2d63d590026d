/*
 * Robolectric tests of the ROM update check on a rooted V4 device. setUp builds a roms/v4 folder
 * under the served root holding three small image files, and latest() writes its version.txt. Each
 * test runs checkOSUpdate and then reads the static flags on OSUpdates, the notification, the home
 * badge and the MD5 checksums stored in default shared preferences. Static state and both classes'
 * listener fields are reset first. The tests wait for the data_md5 key as the sign that a run has
 * finished.
 */
package com.evtavio.updater.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.evtavio.updater.MainActivity;
import com.evtavio.updater.R;
import com.evtavio.updater.SystemUpdate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class OSUpdatesTest {
    /**
     * FILES and KEYS are paired by index: the checksum of FILES[i] is expected under KEYS[i].
     */
    private static final String[] FILES = {"boot.img", "boot_system_back.zip", "boot_system_data_back.zip"};
    private static final String[] KEYS = {"boot_md5", "system_md5", "data_md5"};
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The app's default preferences file, named after the package name plus _preferences.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    private File rom;

    @Before
    public void setUp() throws Exception {
        OSUpdates.OS_UPDATES_CHECKED = false;
        OSUpdates.OS_UPDATE_AVAILABLE = false;
        OSUpdates.LATEST_OS_VERSION = "";
        ReflectionHelpers.setStaticField(OSUpdates.class, "updatesListeners", null);
        ReflectionHelpers.setStaticField(AppUpdates.class, "updatesListeners", null);
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        rom = data.newFolder("roms", "v4");
        // The files hold {0,42}, {1,42} and {2,42}, so their checksums differ and a value stored
        // under the wrong key would not match.
        for (int i = 0; i < FILES.length; i++) Files.write(new File(rom, FILES[i]).toPath(), new byte[]{(byte) i, 42});
        Host.serve(data.getRoot());
    }

    private void latest(String version) throws Exception {
        Files.writeString(new File(rom, "version.txt").toPath(), version);
    }

    private static String md5(File file) throws Exception {
        // Signum 1 makes BigInteger read the digest as unsigned, and %032x pads to 32 hex digits,
        // so a digest with leading zero bytes still gives the full-length string.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
    }

    @Test
    public void newerRomIsNotifiedBadgedAndItsChecksumsStored() throws Exception {
        // 106 is above the device's 105 with the same V4 prefix, so an update must be reported.
        latest("CARPE_V4_JKR_106");
        Host.startProviders();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        new OSUpdates(app).checkOSUpdate();
        // The wait ends once data_md5 is present; the loop at the end then expects all three keys.
        Host.idleUntil(() -> prefs.contains("data_md5"));

        assertTrue(OSUpdates.OS_UPDATE_AVAILABLE);
        assertTrue(OSUpdates.OS_UPDATES_CHECKED);
        assertEquals("CARPE_V4_JKR_106", OSUpdates.LATEST_OS_VERSION);
        Notification shown = shadowOf(notifications).getNotification(OSUpdates.OS_UPDATES_NOTIFICATION_ID);
        assertEquals(SystemUpdate.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.System_Pending_Update).getVisibility());
        assertEquals("!", ((TextView) home.findViewById(R.id.System_Pending_Count)).getText().toString());
        // Every file's checksum must match what was stored under its paired key.
        for (int i = 0; i < FILES.length; i++) assertEquals(KEYS[i], md5(new File(rom, FILES[i])), prefs.getString(KEYS[i], null));
    }

    @Test
    public void dottedRomVersionsCompareByTheirParts() throws Exception {
        // Replaces the setUp device with a dotted display id. 1.0.10 beats 1.0.9 only when the
        // last part is compared as the number 10 rather than as text.
        Host.device("CI_pad_v4", "CARPE_V4_JKR_1.0.9", true);
        latest("CARPE_V4_JKR_1.0.10");
        new OSUpdates(app).checkOSUpdate();
        Host.idleUntil(() -> prefs.contains("data_md5"));
        assertTrue(OSUpdates.OS_UPDATE_AVAILABLE);
    }

    @Test
    public void onlyAnAnswerForThisRomCountsAndAnOlderOneClearsTheUpdate() throws Exception {
        List<Boolean> heard = new ArrayList<>();
        // The listener records each availability value it is told, so the list shows both how many
        // calls came and with what.
        OSUpdates.addListener(heard::add);
        // The test starts from an update already flagged and notified, so that the older answer
        // has something to clear.
        OSUpdates.OS_UPDATE_AVAILABLE = true;
        Utils.showNotification(app, SystemUpdate.class, "ROM-UPDATES", "System ROM Updates", "Update for ROM", "new", OSUpdates.OS_UPDATES_NOTIFICATION_ID);
        // 99 is below 105, so this answer is older than the running ROM.
        latest("CARPE_V4_JKR_99");
        new OSUpdates(app).checkOSUpdate();
        Host.idleUntil(() -> prefs.contains("data_md5"));
        assertFalse(OSUpdates.OS_UPDATE_AVAILABLE);
        assertNull(shadowOf(notifications).getNotification(OSUpdates.OS_UPDATES_NOTIFICATION_ID));
        // Exactly one false: the cleared update is announced once.
        assertEquals(List.of(false), heard);

        // An answer naming another ROM: nothing may change, which only time can show.
        prefs.edit().clear().commit();
        heard.clear();
        // The flags are set back so that any handling of the next answer would show up as a
        // change.
        OSUpdates.OS_UPDATES_CHECKED = false;
        OSUpdates.OS_UPDATE_AVAILABLE = true;
        // A V5 answer for a V4 device.
        latest("CARPE_V5_JKR_107");
        new OSUpdates(app).checkOSUpdate();
        // With no completion signal to wait for, the host runs for about 75 × 20 ms = 1.5 s before
        // the checks.
        for (int i = 0; i < 75; i++) {
            Host.idle();
            Thread.sleep(20);
        }
        assertTrue(OSUpdates.OS_UPDATE_AVAILABLE);
        assertFalse(OSUpdates.OS_UPDATES_CHECKED);
        // LATEST_OS_VERSION still holds the value from the first half, so the answer for the other
        // ROM was not stored.
        assertEquals("CARPE_V4_JKR_99", OSUpdates.LATEST_OS_VERSION);
        assertTrue(heard.isEmpty());
        // The preferences were cleared above, so no checksum key may come back.
        assertTrue(prefs.getAll().isEmpty());
    }
}
