/*
 * Runs a foreground service that owns one instance of each manager, creating them lazily and
 * sharing them through LocalBinder. In onCreate it records its start time, builds the managers,
 * takes a partial wake lock and posts a low-priority notification. It then finishes set-up on a
 * background HandlerThread: a screen on/off receiver, sensor listeners and, on the rooted series,
 * a reset of the recovery script. The same thread then runs SetClock, which calls
 * ChargingManager.clockedAction and refreshes the notification text about once a second. onDestroy
 * stops the managers, sensors, handler thread and receiver in turn.
 */
package com.evtavio.updater.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.evtavio.updater.MainActivity;
import com.evtavio.updater.R;
import com.evtavio.updater.Service.Charging.AccHelper;
import com.evtavio.updater.Service.Charging.ChargingManager;
import com.evtavio.updater.Service.GPS.GPSManager;
import com.topjohnwu.superuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Service extends android.app.Service {

    private final String CHANNEL_ID = "carpe_manager_channel";
    /**
     * Static so that AutoPowerManager can read it and ignore no-charge reports from the first 6
     * seconds.
     */
    public static long SERVICE_ON_CREATE_TIME = 0;
    private PowerManager.WakeLock wakeLock;
    private NotificationManager mNotificationManager;
    /**
     * Cached so that the first displayNotification call sets the notification up and later calls
     * only change its text.
     */
    private Notification.Builder builder;
    private Handler mServiceHandler;

    /**
     * Hands bound clients this very instance, so in-process callers reach the same managers the
     * clock loop uses.
     */
    public final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        public Service getService() {
            return Service.this;
        }
    }

    private SensorManager sensorManager;
    private Notification serviceNotification;
    private ScreenManager screenManager;
    private AutoPowerManager autoPowerManager;
    private GPSManager gpsManager;
    private ChargingManager chargingManager;
    private SensorEventListener eventListener;


    /**
     * Each manager getter builds its object on first use and then returns that same instance.
     */
    public ScreenManager getScreenManager(){
        if(screenManager == null)
            screenManager = new ScreenManager(getApplicationContext());
        return screenManager;
    }

    public AutoPowerManager getAutoPowerManager(){
        if(autoPowerManager == null)
            autoPowerManager =  new AutoPowerManager(getApplicationContext());
        return autoPowerManager;
    }

    public GPSManager getGpsManager(){
        if(gpsManager == null)
            gpsManager = new GPSManager(getApplicationContext(), getServiceHandler());
        return gpsManager;
    }

    /**
     * Passes getAutoPowerManager(), so charging code and binder clients act on the same
     * AutoPowerManager.
     */
    public ChargingManager getChargingManager(){
        if(chargingManager == null)
            chargingManager = new ChargingManager(getApplicationContext(), getServiceHandler(), getAutoPowerManager());
        return chargingManager;
    }

    static{
        // Sets up the default root shell on the rooted series before any Shell call creates it.
        if(MainActivity.isRootedSeries()) {
            // Set in a static block so it applies before any Shell.su call in this class; stderr
            // is merged into the output and a timeout of 10 is set.
            Shell.setDefaultBuilder(Shell.Builder.create()
                    .setFlags(Shell.FLAG_REDIRECT_STDERR)
                    .setTimeout(10));
        }
    }

    /**
     * A single worker thread, started on first call; the GPS and charging managers, sensor
     * callbacks and the clock loop all use its looper.
     */
    public Handler getServiceHandler() {
        if (mServiceHandler == null) {
            HandlerThread mHandlerThread = new HandlerThread("CARPE_MANAGER");
            mHandlerThread.start();
            mServiceHandler = new Handler(mHandlerThread.getLooper());
        }
        return mServiceHandler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; a client must start or bind
        // it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when clients bind again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Set before the managers are built so the 6-second window counts from service creation.
        SERVICE_ON_CREATE_TIME = System.currentTimeMillis();
        //Init Required Managers
        this.getServiceHandler();
        this.getScreenManager();
        this.getAutoPowerManager();
        this.getGpsManager();
        this.getChargingManager();

        //WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CARPE-MANAGER::ManagerService");
        // The timeout of 59,999,940,000 ms is about 694 days.
        wakeLock.acquire(59999940000L);
        //Notification for Foreground Service
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance and a null sound keep the once-a-second text updates silent.
        NotificationChannel mChannel = new NotificationChannel( CHANNEL_ID, "CARPE Manager", NotificationManager.IMPORTANCE_LOW);
        mChannel.setSound(null, null);
        mNotificationManager.createNotificationChannel(mChannel);
        serviceNotification = displayNotification("Loading...");
        // Id 3 matches the notify call in displayNotification, so updates replace this
        // notification.
        startForeground(3, serviceNotification);

        // The rest of set-up runs on the worker thread, after onCreate has returned.
        this.getServiceHandler().post(() -> {
            //Register Screen Broadcast Receiver
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenBroadCastReceiver, screenStateFilter);
            //Register Sensors
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Its callbacks are empty, so readings are ignored and only the registrations
            // themselves have an effect.
            eventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {}
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            registerSensors();

            //This is for OpenRecoveryScript empty the file so no loop
            if(MainActivity.isRootedSeries())
                resetRecoveryScript();

            //Start Loop
            SetClock();
        });
    }

    /**
     * Registers each sensor type the device reports, with delivery on the worker thread. It is
     * called again whenever the screen turns on, after the screen-off unregister.
     */
    private void registerSensors(){
        if(sensorManager != null) {
            //Register Accelerometer
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(eventListener, accelerometer, SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
            //Register Gravity
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
                Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                sensorManager.registerListener(eventListener, gravity, SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
            //Register Accelerometer Uncalibrated
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED) != null) {
                Sensor accelerometerUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
                sensorManager.registerListener(eventListener, accelerometerUncalibrated, SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
            //Register Gyroscope
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                sensorManager.registerListener(eventListener, gyroscope, SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
            //Register Gyroscope Uncalibrated
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) != null) {
                Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
                sensorManager.registerListener(eventListener, gyroscope, SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
            //Register Geomagnetic Rotation Vector
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null) {
                Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                sensorManager.registerListener(eventListener, rotation, SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
            //Register Magnetic Field
            if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                sensorManager.registerListener(eventListener, mag,  SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
            //Register Magnetic Field Uncalibrated
            if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) != null) {
                Sensor magUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
                sensorManager.registerListener(eventListener, magUncalibrated, SensorManager.SENSOR_DELAY_UI, getServiceHandler());
            }
        }
    }

    /**
     * Copies the empty asset into the files directory and, as root, remounts /cache read-write and
     * overwrites /cache/recovery/openrecoveryscript with it. Errors are only logged.
     */
    private void resetRecoveryScript(){
        AssetManager mgr = getAssets();
        String outFileName = getFilesDir() + "/openrecoveryscript_empty";

        OutputStream os = null;
        InputStream is = null;
        try {

            is = mgr.open("openrecoveryscript_empty");
            os = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1)
                os.write(buffer, 0, read);

            is.close();
            os.flush();
            os.close();

            File file = new File(outFileName);
            if(file.exists()) {
                //Mount RW Partition //(Root)
                Shell.su("mount -o remount,rw /cache").exec();
                //Copy File
                Shell.su("cp -r " + outFileName + " /cache/recovery/openrecoveryscript").exec();
            }
        }catch (Exception e) {
            Log.v("RECOVERYCHECK","Error Copy FW " + e.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        //Release Power Manager Lock
        this.wakeLock.release();
        // Both getters create a manager if it is missing, so these calls always have an object to
        // stop.
        this.getGpsManager().onStop();
        this.getChargingManager().onStop();

        //Unregister Sensors
        if(sensorManager != null && eventListener != null)
            sensorManager.unregisterListener(eventListener);

        //Cancel Handler
        if (mServiceHandler != null)
            try {
                // Removing all callbacks and quitting the thread also stops the self-reposting clock
                // loop.
                mServiceHandler.removeCallbacksAndMessages(null);
                mServiceHandler.getLooper().quitSafely();
            }catch (Exception e){
                Log.v("DMD2", e.toString());
            }

        //Unregister all Broadcast; it was never registered if the setup had not run yet.
        try {
            unregisterReceiver(screenBroadCastReceiver);
        } catch (IllegalArgumentException e) {
            Log.v("DMD2", e.toString());
        }
        super.onDestroy();
    }


    /**
     * On the first call it builds the notification, with a tap action that opens MainActivity
     * through its parent stack, and returns it without posting, since startForeground posts it.
     * Later calls change the text and post the notification under id 3.
     */
    private Notification displayNotification(String str) {
        if(builder == null) {
            builder = new Notification.Builder(this, CHANNEL_ID);
            Intent notificationIntent = new Intent(this, Service.class);
            notificationIntent.putExtra("com.evtavio.carpe_manager.started_from_notification", true);

            Intent startIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(startIntent);
            PendingIntent pendingIntent = stackBuilder. getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setSmallIcon(R.drawable.ic_logo_black);
            builder.setColor(getResources().getColor(R.color.colorNotHighlight));
            builder.setContentTitle("CARPE Tab Monitor");
            builder.setContentText(str);
            builder.setContentIntent(pendingIntent);
        }else{
            builder.setContentText(str);
            mNotificationManager.notify(3, builder.build());
        }

        return builder.build();
    }

    //Screen State Broadcast Receiver
    private final BroadcastReceiver screenBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver was registered without a handler, so onReceive runs on the main thread,
            // not the worker thread.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                getChargingManager().setScreenState(false);
                if(sensorManager != null && eventListener != null)
                    sensorManager.unregisterListener(eventListener);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                getChargingManager().setScreenState(true);
                registerSensors();
            }
        }
    };

    /**
     * Held in a field so that every postDelayed queues the same Runnable, which
     * removeCallbacksAndMessages(null) in onDestroy clears.
     */
    private final Runnable ClockTimer = this::SetClock;

    /**
     * Runs on the worker thread, first from the set-up post in onCreate and then once per second
     * from itself.
     */
    private void SetClock() {
        getChargingManager().clockedAction();

        if(!MainActivity.isUbloxM9Chip()) {
            serviceNotification = displayNotification("Current: " + ChargingManager.CURRENT_NOW_STRING + " - Voltage: " + ChargingManager.BATTERY_VOLTAGE_STRING + " - Temperature: " + ChargingManager.BATTERY_TEMPERATURE_STRING + "ºC");
        }else{
            String fixString;
            String timeString;

            // A fix younger than 3000 ms counts as fixed; for example, a fix 1200 ms old with
            // accuracy 3.44 gives "Fixed | 3.4m | 1200ms".
            long fixAge = System.currentTimeMillis() - GPSManager.LAST_FIX;
            if(fixAge < 3000){
                fixString = "Fixed";
                timeString = (int) fixAge + "ms";
            }else{
                fixString = "No Fix";
                timeString = "Waiting";
            }
            // Locale.UK keeps the decimal separator a dot whatever the device locale.
            fixString += " | " +  String.format(Locale.UK,"%.1f",GPSManager.ACCURACY) + "m";

            serviceNotification = displayNotification(
                    "Battery: " + ChargingManager.USER_BAT_LEVEL + " | " + ChargingManager.BATTERY_TEMPERATURE_STRING + "ºC | " + ChargingManager.CURRENT_NOW_STRING + " | " + AccHelper.CHARGING_PROFILE_IN_USE
                            + "  ||  GPS: "  + fixString + " | " + timeString);

        }
        // Reschedules itself about once a second until onDestroy clears and quits the handler.
        getServiceHandler().postDelayed(ClockTimer,1000);
    }

}
