package com.evtavio.gpstune2;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.evtavio.updater.Service.GPS.UbloxM9Commands;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import serialport.SerialHelper;

/**
 * Foreground service that forwards GPS fixes to the screen, writes rate and set-up frames to the
 * u-blox chip and sends it AssistNow data once per start. The chip calls are static, so the screen
 * can use them whether or not the service is running.
 */
public class Service extends android.app.Service {
    private static final String TAG = "GPSTuneService";
    private static final String CHANNEL_ID = "gpstune_channel";
    /**
     * 38400 is the chip's factory rate, which resetChip restores, so the port stays usable after a
     * reset. setFastBaudRAM is never sent: it moves the chip to 115200 and this port would lose it.
     */
    private static final String PORT = "/dev/ttyS1";
    private static final int BAUD = 38400;
    private static final String ONLINE_URL = "https://online-live1.services.u-blox.com/GetOnlineData.ashx?token=YOUR_ASSISTNOW_TOKEN;datatype=eph,alm,aux,pos;format=mga;gnss=gps,qzss,glo,bds,gal";
    private static final String OFFLINE_URL = "https://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_ASSISTNOW_TOKEN;gnss=gps,glo;format=mga;period=1;resolution=1";

    /** Rate in Hz; 2 selects setSpeed2Hz and any other value setSpeed5Hz. */
    public static int SPEED = 5;
    public static String GPSHz = "5Hz";
    /**
     * Open only while a batch of frames is being written, so isOpen() means busy.
     */
    public static SerialHelper serialHelper = new SerialHelper(PORT, BAUD);
    /** Kept so a screen registering later can show what happened while none was registered. */
    public static String lastActivityMessage = "";
    /** Set by the screen between onResume and onPause; callbacks may come from any thread. */
    public static ServiceInterface activityInterface;

    /**
     * One thread writes every batch, so batches never interleave on the port. It is created again
     * if a static call comes after onDestroy shut it down.
     */
    private static ExecutorService portExecutor;

    private HandlerThread handlerThread;
    private LocationManager locationManager;
    /** A download still running at onDestroy finishes, but its data is then not sent. */
    private volatile boolean destroyed;

    // All three optional callbacks are overridden because they are abstract before API 30.
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            ServiceInterface target = activityInterface;
            if (target != null)
                target.locationUpdate(location);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService requires startForeground within a few seconds, so it comes first.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build());

        handlerThread = new HandlerThread("GPSTUNE_SERVICE");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // minTime 0 and minDistance 0 deliver every fix. The main looper is used because the
            // handler thread can be blocked for up to 30 s by a download.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        }

        // Two posts, so quitting the thread in onDestroy drops the second download if still queued.
        handler.post(() -> assistNow("AssistNow Online", ONLINE_URL, "assistonlinestamp", true));
        handler.post(() -> assistNow("AssistNow Offline", OFFLINE_URL, "assistofflinestamp", false));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // As in the updater: not recreated after a kill; the screen starts it again on resume.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        if (handlerThread != null)
            handlerThread.quit();
        synchronized (Service.class) {
            // The close is queued behind any batch in progress, so it never cuts one off.
            if (portExecutor != null) {
                portExecutor.execute(serialHelper::close);
                portExecutor.shutdown();
                portExecutor = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Sends only the rate frame for SPEED.
     */
    public static void setRefresh() {
        GPSHz = SPEED + "Hz";
        status("Setting " + GPSHz + "...");
        send(GPSHz + " set", rateFrame());
    }

    /**
     * Enables one navigation solution per measurement and the UBX PVT, SAT and SIG outputs, then
     * sets the rate for SPEED. With reset the chip first returns to its defaults (1 Hz). NMEA is
     * left on: the fixes shown come through Android's location stack, which may depend on it.
     */
    public static void initializeChip(boolean reset) {
        GPSHz = SPEED + "Hz";
        status(reset ? "Resetting chip..." : "Initialising chip...");
        byte[][] setup = {UbloxM9Commands.enableNAV, UbloxM9Commands.enableUBXpvt,
                UbloxM9Commands.enableUBXnavSat, UbloxM9Commands.enableUBXnavSig, rateFrame()};
        if (reset) {
            byte[][] all = new byte[setup.length + 1][];
            all[0] = UbloxM9Commands.resetChip;
            System.arraycopy(setup, 0, all, 1, setup.length);
            setup = all;
        }
        send("Chip initialised at " + GPSHz, setup);
    }

    private static byte[] rateFrame() {
        return SPEED == 2 ? UbloxM9Commands.setSpeed2Hz : UbloxM9Commands.setSpeed5Hz;
    }

    /**
     * Holds the class lock, like onDestroy, so nothing is queued on an executor being shut down.
     */
    private static synchronized void runOnPort(Runnable task) {
        if (portExecutor == null)
            portExecutor = Executors.newSingleThreadExecutor();
        portExecutor.execute(task);
    }

    /**
     * Queues one batch and returns at once; done is reported only if every frame was written.
     */
    private static void send(String done, byte[]... frames) {
        runOnPort(() -> {
            if (writeFrames(frames))
                status(done);
        });
    }

    /**
     * Runs on the port thread: open, write, close. The port is closed again even after an error.
     */
    private static boolean writeFrames(byte[]... frames) {
        try {
            serialHelper.open();
            for (byte[] frame : frames)
                serialHelper.send(frame);
            return true;
        } catch (Exception e) {
            status("Port error: " + e.getMessage());
            return false;
        } finally {
            serialHelper.close();
        }
    }

    /**
     * Runs on the handler thread. Only data that was downloaded and written to the chip moves the
     * stamp and the screen; any failure just reports a status.
     */
    private void assistNow(String name, String address, String key, boolean online) {
        status("Downloading " + name + "...");
        byte[] data;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                status(name + " failed: HTTP " + code);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            }
            data = out.toByteArray();
        } catch (Exception e) {
            Log.v(TAG, name + " download: " + e);
            status(name + " failed: " + e.getMessage());
            return;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (data.length == 0) {
            status(name + " failed: empty data");
            return;
        }
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        if (destroyed)
            return;
        runOnPort(() -> {
            if (!writeFrames(data))
                return;
            long time = System.currentTimeMillis();
            pref.edit().putLong(key, time).apply();
            ServiceInterface target = activityInterface;
            if (target != null) {
                if (online)
                    target.updateAssistOnline(time);
                else
                    target.updateAssistOffline(time);
            }
            status(name + " sent");
        });
    }

    /**
     * The one status path: remembered for the next screen, and shown now if one is registered.
     */
    private static void status(String text) {
        lastActivityMessage = text;
        ServiceInterface target = activityInterface;
        if (target != null)
            target.status(text);
    }
}
