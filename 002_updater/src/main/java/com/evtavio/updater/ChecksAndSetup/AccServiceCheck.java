/*
 * Keeps the on-device acc tool at the version in AccVersion, reinstalling it from bundled assets
 * on a mismatch. AccCheck asks a root shell for the installed version. On a mismatch it clears old
 * archives from the app's files directory, runs the uninstall command, copies the bundled archive
 * there and calls installAcc. installAcc copies the bundled install script beside the archive and
 * runs it as root with the argument acc. Every command goes through the libsu root shell, so root
 * must already be granted.
 */
package com.evtavio.updater.ChecksAndSetup;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.topjohnwu.superuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

public class AccServiceCheck {

    /**
     * Expected version text; AccCheck only looks for it as a substring of the first line the
     * version command prints.
     */
    public static String AccVersion = "v2022.6.4";

    /**
     * Returns the stdout lines of the version command run as root; the list is empty when the
     * command prints nothing.
     */
    public static List<String> getAccVersion() {
        Shell.Result result = Shell.su("/dev/acca --version").exec();
        Log.v("ChargeCheck", "AccVersion: " + result.getOut());
        return result.getOut();
    }

    public static void AccCheck(Context context) {
        Log.v("ChargeCheck", "AccCheck");
        List<String> AccVersionCurrent = getAccVersion();
        String AccVersionNow = "0";
        // With no output the value stays "0", which never contains the expected text, so a missing
        // tool also leads to a reinstall.
        if (!AccVersionCurrent.isEmpty()) {
            AccVersionNow = AccVersionCurrent.get(0);
        }
        if(!AccVersionNow.contains(AccVersion)) {
            File[] files = context.getFilesDir().listFiles();
            // listFiles returns null when the directory can't be listed, and requireNonNull then
            // throws out of AccCheck before any reinstall.
            if (Objects.requireNonNull(files).length > 0) {
                for (File f : context.getFilesDir().listFiles()) {
                    // Matches by substring, so the acc-master.tar.gz copied by an earlier run is
                    // removed too.
                    if (f.getAbsolutePath().contains(".tar")) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                }
            }
            Log.v("ChargeCheck", "Update Acc");
            Shell.su("/dev/acc -U|--uninstall").exec();
            AssetManager assets = context.getAssets();
            String toFile = context.getFilesDir() + "/acc-master.tar.gz";
            // The streams are closed also when the copy fails.
            try (InputStream inputfile = assets.open("acc-master.tar");
                 OutputStream outputfile = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputfile.read(buffer)) != -1) {
                    outputfile.write(buffer, 0, length);
                }
                inputfile.close();
                outputfile.flush();
                outputfile.close();

                File checkinstall = new File(toFile);
                if (checkinstall.exists()) {
                    installAcc(context);
                }

            } catch (Exception e) {
                // Any failure during copy or install is only logged, and AccCheck returns
                // normally.
                Log.v("ChargeCheck", "Error Copy FW " + e.getMessage());
            }
        }
    }

    private static void installAcc(Context context) {
        Log.v("ChargeCheck", "installAcc");
        AssetManager assets = context.getAssets();
        String toFile = context.getFilesDir() + "/install-tarball.sh";
        // The streams are closed also when the copy fails.
        try (InputStream inputfile = assets.open("install-tarball.sh");
             OutputStream outputfile = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputfile.read(buffer)) != -1) {
                outputfile.write(buffer, 0, length);
            }
            inputfile.close();
            outputfile.flush();
            outputfile.close();
            File checkinstall = new File(toFile);
            if (checkinstall.exists()) {
                // The script is passed to sh as an argument, so it needs no executable bit after
                // the copy.
                Shell.Result result = Shell.su("sh " + checkinstall.getAbsolutePath() + " acc").exec();
                Log.v("ChargeCheck", "AccVersion: " + result.getOut());
            }

        } catch (Exception e) {
            Log.v("BTAPP", "Error Copy FW " + e.getMessage());
        }
    }

}
