/*
 * Robolectric tests of the startup checks MainActivity runs for each device series and root state.
 * Each test sets the model, display id and root flag through Host.device, prepares installed
 * packages, files or preferences, and starts the activity. It then reads what the activity did:
 * the next started activity, a dialog, a stopped service, shell commands or deleted files. The
 * third Host.device argument is true only in the tests that expect root actions.
 */
package com.evtavio.updater.ChecksAndSetup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.evtavio.updater.API.AppUpdates;
import com.evtavio.updater.API.OSUpdates;
import com.evtavio.updater.MainActivity;
import com.evtavio.updater.Service.Service;
import com.topjohnwu.superuser.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartupCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppUpdates.APP_UPDATES_CHECKED = true;
        OSUpdates.OS_UPDATES_CHECKED = true;
        // FileProvider keeps the first test's files folder; each test has a new one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private void install(String pkg) {
        // Registers only a package name, because these tests care whether a package is present,
        // not its version.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void assertInstaller(Intent intent, String apk) throws Exception {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer receives a content URI under the app's FileProvider files path, not a
        // plain file path.
        assertEquals("content://com.evtavio.updater/files/" + apk, intent.getDataString());
        // A non-zero length shows the APK was copied into filesDir before its installer was
        // opened.
        assertTrue(new File(app.getFilesDir(), apk).length() > 0);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void rootedSeriesWithoutMagiskStartsItsInstaller() throws Exception {
        // A V4 display id without root and with nothing extra installed, so the bundled APK's
        // installer should open.
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", false);
        MainActivity activity = start();
        assertInstaller(shadowOf(activity).getNextStartedActivity(), "Magisk.apk");
        // Only the installer may start; a second started activity would mean the flow went on past
        // the missing package.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void magiskWithoutRootAsksForRootThenStopsTheService() {
        // A V4b series with the package installed and given a launcher activity, but without root.
        Host.device("CI_pad_v4", "CARPE_V4b_JKR_105", false);
        install("com.topjohnwu.magisk");
        ComponentName magisk = new ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.ui.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(magisk);
        // The launcher filter lets the package manager resolve a launch intent for that package.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(magisk, launcher);
        MainActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Missing", shadowOf(dialog).getTitle().toString());
        // Nothing starts until the dialog is confirmed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Confirming must stop the service, open the package's launcher activity and kill the
        // process.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(magisk, shadowOf(activity).getNextStartedActivity().getComponent());
        // Under Robolectric killProcess only records the pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rootOnV4ClearsOldZipsRemovesAppsAndInstallsGpsTune2() throws Exception {
        // A rooted V4 with all three target packages installed and both backup zips present in
        // filesDir.
        Host.device("CI_pad_v4", "CARPE_V4_JKR_105", true);
        for (String pkg : new String[]{"com.mediatek.batterywarning", "mattecarra.accapp", "com.evtavio.gpstune"}) install(pkg);
        File system = new File(app.getFilesDir(), "boot_system_back.zip"), data = new File(app.getFilesDir(), "boot_system_data_back.zip");
        assertTrue(system.createNewFile() && data.createNewFile());
        MainActivity activity = start();

        // With no pending system update, the leftover zips are deleted.
        assertFalse(system.exists() || data.exists());
        // The expected commands, in order: each package is removed with pm for user 0, and the
        // extra non-pm command comes right after the second package.
        assertEquals(List.of("pm uninstall --user 0 com.mediatek.batterywarning", "pm uninstall --user 0 mattecarra.accapp",
                "/dev/acca --uninstall", "pm uninstall --user 0 com.evtavio.gpstune"), Shell.COMMANDS);
        // Once the old package is removed, the installer for its replacement APK is opened.
        assertInstaller(shadowOf(activity).getNextStartedActivity(), "gpstune2.apk");
    }

    @Test
    public void pendingUpdateKeepsItsZipsAndGpsTuneIsOnlyForV4() throws Exception {
        // A rooted V4b with pending_system_update set to 1 in default preferences.
        Host.device("CI_pad_v4", "CARPE_V4b_JKR_105", true);
        install("com.evtavio.gpstune");
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("pending_system_update", "1").commit();
        File system = new File(app.getFilesDir(), "boot_system_back.zip");
        assertTrue(system.createNewFile());
        MainActivity activity = start();

        // The pending update keeps its zip. On V4b the installed package is neither removed nor
        // replaced, so there are no commands and no installer.
        assertTrue(system.exists());
        assertTrue(Shell.COMMANDS.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingWriteSettingsOpensItsScreen() {
        Host.device("CI_pad_001", "CARPE_CI_105", false);
        // Denying the write-settings app op makes the permission check fail at startup.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = start();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        // The settings screen is opened for this app through a package: URI.
        assertEquals("package:com.evtavio.updater", opened.getDataString());
    }
}
