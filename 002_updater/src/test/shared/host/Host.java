package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.topjohnwu.superuser.Shell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Does Android's part for the apps under Robolectric: the device identity, the start-up provider,
 * the services an app starts or binds, the server stand-in, and reading back what the screen shows.
 */
public final class Host {
    private Host() {}

    /** The tablet's identity, and a root shell that has run nothing yet. */
    public static void device(String model, String display, boolean root) {
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        Shell.ROOT = root;
        Shell.COMMANDS.clear();
        Shell.OUTPUTS.clear();
    }

    /**
     * Gives the tablet a validated network, as a device has (WorkManager counts a network as
     * CONNECTED only once it is validated), and installs the manifest's androidx.startup provider,
     * which starts WorkManager on a device.
     */
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (ProviderInfo provider : providers) {
            if (provider.name.equals(InitializationProvider.class.getName())) {
                // A new application each test: the WorkManager of an earlier one is forgotten.
                WorkManagerImpl.setDelegate(null);
                ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
                ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
                Robolectric.setupContentProvider(InitializationProvider.class, provider.authority);
            }
        }
    }

    /** Creates every service the app has asked to start, and hands its binder to bindService. */
    public static List<android.app.Service> startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<android.app.Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            android.app.Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
            started.add(service);
        }
        idle();
        return started;
    }

    /**
     * Serves the given folder as the apps' servers (the names resolve here through the hosts file).
     * The running server is kept in the JVM's properties, as each Robolectric sandbox has its own
     * copy of this class.
     */
    public static synchronized void serve(File dataDir) throws Exception {
        Object running = System.getProperties().get("host.server");
        if (running != null) running.getClass().getMethod("stop").invoke(running);
        System.getProperties().put("host.server", StandInServer.start(dataDir, new File(System.getProperty("stubs.dir"), "target/tls/server.p12")));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the apps' network and worker replies arrive there. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** The texts of the visible views, then the latest dialog and toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getTitle() + "]\n");
        texts(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append("\n  ").append(shadowOf(dialog).getMessage()).append("\n");
        }
        if (ShadowToast.getLatestToast() != null) out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
