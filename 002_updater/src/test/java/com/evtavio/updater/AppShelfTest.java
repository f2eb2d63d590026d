/*
 * Robolectric test of the AppShelf screen fed by the app update check. setUp resets the static
 * AppUpdates state, serves a temporary folder and installs one package at 1.0. check() writes
 * apps.tsv and waits for a finished run. The test follows the list text through the activity
 * lifecycle: updated while resumed, left alone while paused, refreshed on resume.
 */
package com.evtavio.updater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.evtavio.updater.API.AppUpdates;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppShelfTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppUpdates.APP_UPDATES_NUMBER = 0;
        AppUpdates.APP_UPDATES.clear();
        AppUpdates.APP_UPDATES_CHECKED = false;
        ReflectionHelpers.setStaticField(AppUpdates.class, "updatesListeners", null);
        Host.device("CI_pad_001", "CARPE_CI_001_105", false);
        Host.serve(data.getRoot());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.evtavio.one";
        info.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void check(String... apps) throws Exception {
        Files.write(data.getRoot().toPath().resolve("apps.tsv"), Arrays.asList(apps));
        // Clearing the done flag before the run ties the wait to this run, not to an earlier one.
        AppUpdates.APP_UPDATES_CHECKED = false;
        new AppUpdates(app).checkForAppsUpdates();
        Host.idleUntil(() -> AppUpdates.APP_UPDATES_CHECKED);
    }

    @Test
    public void shelfListsTheFoundUpdatesLiveAndOtherwiseSaysUpToDate() throws Exception {
        ActivityController<AppShelf> shelf = Robolectric.buildActivity(AppShelf.class).setup();
        TextView list = shelf.get().findViewById(R.id.AppShelfList);
        // Until a check has finished, the shelf shows its not-checked message.
        assertEquals(AppShelf.NOT_CHECKED_MESSAGE, list.getText().toString());

        // The absent package is not installed, so only one line appears, formatted as package:
        // installed -> available.
        check("com.evtavio.one\t1.5\tall_roms", "com.evtavio.absent\t2.0\tall_roms");
        assertEquals("com.evtavio.one: 1.0 -> 1.5", list.getText().toString());

        shelf.pause();
        // While the shelf is paused, a finished check must not rewrite the list, so it still shows
        // the old update.
        check("com.evtavio.one\t1.0\tall_roms");
        assertEquals("com.evtavio.one: 1.0 -> 1.5", list.getText().toString());
        shelf.resume();
        // On resume the shelf reads the current empty result and shows the up-to-date message.
        assertEquals(AppShelf.UP_TO_DATE_MESSAGE, list.getText().toString());
    }
}
