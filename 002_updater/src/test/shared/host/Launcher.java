package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as Android would on a tablet whose identity is given as -Dmodel and -Ddisplay
 * (-Droot=true for a rooted one), against the server stand-in on stubs/sample-data, and prints
 * what the screen shows. -Dapp names the app's package when a run builds both. Run through the
 * README's start commands; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getPackageName().equals(System.getProperty("app", app.getPackageName()))) return;
        Host.device(System.getProperty("model", "CI_pad_v4"), System.getProperty("display", "CARPE_V4_JKR_105"), Boolean.getBoolean("root"));
        Host.serve(new File(System.getProperty("stubs.dir"), "sample-data"));
        Host.startProviders();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        Host.startServices();
        // About three seconds pass on the app's clock and for its threads.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Host.idle();
        System.out.println("\n" + Host.screen(activity));
    }
}
