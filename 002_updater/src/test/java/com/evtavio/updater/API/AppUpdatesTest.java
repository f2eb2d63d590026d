/*
 * Robolectric tests of the app update check. Each test installs packages through the shadow
 * package manager, writes a tab-separated apps.tsv (package, available version, comma-separated
 * ROM tags) into the folder handed to Host.serve, runs the check and reads the static results on
 * AppUpdates. Those results are static, so setUp resets them and the private listener field before
 * every test. check() clears the done flag, so each wait belongs to the current run.
 */
package com.evtavio.updater.API;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtavio.updater.AppShelf;
import com.evtavio.updater.MainActivity;
import com.evtavio.updater.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        // AppUpdates keeps its count, list, flag and listeners in static fields that outlive a
        // single test, so all of them are put back here; otherwise one test's results would show
        // up in the next.
        AppUpdates.APP_UPDATES_NUMBER = 0;
        AppUpdates.APP_UPDATES_CHECKED = false;
        AppUpdates.APP_UPDATES.clear();
        ReflectionHelpers.setStaticField(AppUpdates.class, "updatesListeners", null);
        OSUpdates.OS_UPDATES_CHECKED = false;
        OSUpdates.OS_UPDATE_AVAILABLE = false;
        OSUpdates.LATEST_OS_VERSION = "";
        // The display id ends in _105 and begins with CARPE_CI_001_; the ROM tag column in the
        // cases below is chosen against it. The false third argument is the no-root case.
        Host.device("CI_pad_001", "CARPE_CI_001_105", false);
        Host.serve(data.getRoot());
    }

    private void apps(String... lines) throws Exception {
        // Each call replaces apps.tsv entirely, so a second call in one test drops every earlier
        // line.
        Files.write(data.getRoot().toPath().resolve("apps.tsv"), Arrays.asList(lines));
    }

    private void installed(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        // Registers just a package name and versionName, which is the installed version the check
        // compares against.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void check() throws Exception {
        // Without clearing the flag first, a stale true from an earlier check would end idleUntil
        // at once and the assertions would read old results.
        AppUpdates.APP_UPDATES_CHECKED = false;
        new AppUpdates(app).checkForAppsUpdates();
        Host.idleUntil(() -> AppUpdates.APP_UPDATES_CHECKED);
    }

    @Test
    public void periodicCheckCountsUpdatesNotifiesAndBadgesHome() throws Exception {
        installed("com.evtavio.one", "1.0");
        installed("com.evtavio.two", "2.0");
        // The expected count is 2. one has 1.0 below 1.5 on all_roms, two has 2.0 below 2.5 and
        // the display id begins with its second tag, and absent is not installed, so it is
        // skipped.
        apps("com.evtavio.one\t1.5\tall_roms", "com.evtavio.two\t2.5\tCARPE_V4_JKR_,CARPE_CI_001_", "com.evtavio.absent\t9\tall_roms");
        Host.startProviders();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the worker's initial delay
            return AppUpdates.APP_UPDATES_CHECKED;
        });

        assertEquals(2, AppUpdates.APP_UPDATES_NUMBER);
        // The same run must post one notification, on its own named channel, that opens AppShelf,
        // and must show the count on the home badge.
        Notification shown = shadowOf(notifications).getNotification(AppUpdates.APP_UPDATES_NOTIFICATION_ID);
        assertEquals("System App Updates", notifications.getNotificationChannel(shown.getChannelId()).getName().toString());
        assertEquals("Update for System Apps", shadowOf(shown).getContentTitle().toString());
        assertEquals(AppShelf.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        View badge = home.findViewById(R.id.Apps_Pending_Updates);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", ((TextView) home.findViewById(R.id.Apps_Pending_Count)).getText().toString());

        // The only line now matches the installed 1.0 exactly, so everything must be withdrawn:
        // count 0, notification cancelled and the badge INVISIBLE rather than GONE.
        apps("com.evtavio.one\t1.0\tall_roms");
        check();
        assertEquals(0, AppUpdates.APP_UPDATES_NUMBER);
        assertNull(shadowOf(notifications).getNotification(AppUpdates.APP_UPDATES_NOTIFICATION_ID));
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void countsOnlyInstalledAppsWithALowerNumericVersionForThisRom() throws Exception {
        // Of five installed cases, the equal version and the newer installed version are skipped,
        // a.other lists only a V4 tag, and a.nine and a.three remain.
        installed("a.same", "1.5");
        installed("a.newer", "2.0");
        installed("a.other", "1.0");
        installed("a.nine", "9.0");
        installed("a.three", "1.2.9");
        apps("a.same\t1.5\tall_roms", "a.newer\t1.9\tall_roms", "a.other\t2.0\tCARPE_V4_JKR_", "a.nine\t10.0\tCARPE_CI_001_", "a.three\t1.2.10\tall_roms");
        check();
        // Each dotted part is compared as a number. Compared as text, 10.0 would sort below 9.0
        // and 1.2.10 below 1.2.9, and both would be dropped.
        assertEquals(2, AppUpdates.APP_UPDATES_NUMBER);
        assertEquals(2, AppUpdates.APP_UPDATES.size());
        // Each entry is {package, installed version, available version}, in apps.tsv line order.
        assertArrayEquals(new String[]{"a.nine", "9.0", "10.0"}, AppUpdates.APP_UPDATES.get(0));
        assertArrayEquals(new String[]{"a.three", "1.2.9", "1.2.10"}, AppUpdates.APP_UPDATES.get(1));
    }
}
