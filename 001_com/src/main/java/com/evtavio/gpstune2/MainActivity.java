/*
 * Shows the GPS receiver's status and lets the user pick its update rate, while a background
 * Service does the device work. onCreate restores the saved rate and AssistNow timestamps from
 * shared preferences. onResume starts the service once fine location is granted and registers this
 * activity in Service.activityInterface; onPause clears it. Through that field the service calls
 * the four ServiceInterface callbacks, each of which moves to the UI thread before touching views.
 * The rate buttons change Service's static SPEED and GPSHz only when its serial link is absent or
 * closed.
 */
package com.evtavio.gpstune2;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements ServiceInterface {
    private ConstraintLayout Button1hz,Button2hz,Button5hz;
    private TextView LastLocUpdate,LastLocAccuracy,Status,LastAssistOnline,LastAssistOffline;
    private String LastUpdateTime = "... ";
    private SharedPreferences.Editor editor;
    /**
     * Wall-clock time of the previous location callback; 0 means there has been none yet, so the
     * first interval shows the placeholder text.
     */
    long LastTime=0;
    /**
     * Accuracy in metres currently on screen; starting at 10 means a worse first fix leaves 10.0m
     * displayed.
     */
    private float lastAccuracy=10;
    /**
     * Counts consecutive fixes between 5 and 30 m that were worse than the shown value.
     */
    private int badAccuracyCount=0;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button1hz=findViewById(R.id.Button1hz);
        Button2hz=findViewById(R.id.Button2hz);
        Button5hz=findViewById(R.id.Button5hz);

        LastLocUpdate=findViewById(R.id.LastLocUpdate);
        LastLocAccuracy=findViewById(R.id.LastLocAccuracy);
        Status=findViewById(R.id.Status);
        LastAssistOnline=findViewById(R.id.LastAssistOnline);
        LastAssistOffline=findViewById(R.id.LastAssistOffline);

        // This name matches the default shared preferences file; the editor is kept for the rate
        // buttons.
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        editor = pref.edit();
        // A stored timestamp of 0, the default when the key is absent, is shown as Never;
        // otherwise the epoch milliseconds are formatted in the default time zone and locale.
        if(pref.getLong("assistonlinestamp",0)==0){
            LastAssistOnline.setText("Last AssistNow Online: Never");

        }else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            Date resultdate = new Date(pref.getLong("assistonlinestamp", 0));
            LastAssistOnline.setText("Last AssistNow Online: " + sdf.format(resultdate));

        }
        if(pref.getLong("assistofflinestamp",0)==0){
            LastAssistOffline.setText("Last AssistNow Offline: Never");

        }else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            Date resultdate = new Date(pref.getLong("assistofflinestamp", 0));
            LastAssistOffline.setText("Last AssistNow Offline: " + sdf.format(resultdate));

        }
        // Without fine location the service is stopped and both location permissions are
        // requested; onResume starts it again once the grant is in place.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent myService = new Intent(this, com.evtavio.gpstune2.Service.class);
            stopService(myService);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 8755);
        }
        // The rate defaults to 5 when nothing is stored; a stored value other than 5 or 2 leaves
        // Service.SPEED and both button backgrounds as they are.
        if(pref.getInt("SPEED",5)==5){
            Service.SPEED=5;

            Button2hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_inactive));
            Button5hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_active));
        }
        else if(pref.getInt("SPEED",5)==2){
            Service.SPEED=2;

            Button2hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_active));
            Button5hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_inactive));
        }


        // Both zoom animations start together and last 100 ms; Set1Hz is posted 200 ms later so
        // the animation finishes first.
        Button1hz.setOnClickListener(view -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Button1hz);
            YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Button1hz);


            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Runs on the main thread once the click animation is done
                Set1Hz();
            }, 200);

        });
        Button2hz.setOnClickListener(view -> Set2Hz());
        Button5hz.setOnClickListener(view -> Set5Hz());
    }
    /**
     * Under the same not-busy test as the rate buttons, asks the service to set up the chip;
     * SPEED, GPSHz, the saved preference and the button backgrounds stay unchanged.
     */
    private void Set1Hz(){
        if(Service.serialHelper==null||!Service.serialHelper.isOpen()) {
            Service.initializeChip(true);

        }
        else{
            FancyToast.makeText(this, "System Busy, try again in some minutes!", FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();


        }

    }
    /**
     * Busy means Service.serialHelper exists and is open; then nothing changes and a toast asks
     * the user to retry.
     */
    private void Set2Hz(){
        if(Service.serialHelper==null||!Service.serialHelper.isOpen()) {

            Service.GPSHz="2Hz";
            Service.SPEED=2;
            Button2hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_active));
            Button5hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_inactive));
            // The saved rate is read back in onCreate on the next launch.
            editor.putInt("SPEED",2);
            editor.apply();
            // Called only after GPSHz and SPEED already hold the new rate.
            Service.setRefresh();
        }
        else{
            FancyToast.makeText(this, "System Busy, try again in some minutes!", FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();


        }

    }
    private void Set5Hz(){
        if(Service.serialHelper==null||!Service.serialHelper.isOpen()) {
            Service.GPSHz="5Hz";
            Service.SPEED=5;
            Button2hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_inactive));
            Button5hz.setBackground(AppCompatResources.getDrawable(this,R.drawable.button_active));
            editor.putInt("SPEED",5);
            editor.apply();
            Service.setRefresh();
        }
        else{
            FancyToast.makeText(this, "System Busy, try again in some minutes!", FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();


        }

    }
    @Override
    protected void onResume(){
        super.onResume();
        // The running check avoids a second start; from Android O on, a service started this way
        // must go through startForegroundService.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED&&!isMyServiceRunning(this)) {
            Intent intentService = new Intent(this, com.evtavio.gpstune2.Service.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentService);
            } else {
                startService(intentService);
            }
        }
        // Status callbacks only reach this activity while it is registered, so the last stored
        // message is copied in on resume.
        Status.setText(Service.lastActivityMessage);
        Service.activityInterface=this;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    private boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (com.evtavio.gpstune2.Service.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the service holds no reference to a paused activity.
        Service.activityInterface=null;
        super.onPause();
    }

    @Override
    public void locationUpdate(Location location) {
        // Callbacks may come from any thread, so all view and field work runs on the UI thread,
        // which also keeps LastTime, lastAccuracy and badAccuracyCount on one thread.
        runOnUiThread(()->{
            // The interval is time between callbacks, not fix age: calls 200 ms apart show 200ms,
            // and the first call keeps the placeholder.
            if(LastTime!=0){
                LastUpdateTime=""+ (System.currentTimeMillis() - LastTime);
            }
            LastTime=System.currentTimeMillis();
            if(LastLocUpdate!=null)
                LastLocUpdate.setText("Last location interval: "+LastUpdateTime+"ms ago.");
            if(LastLocAccuracy!=null){
                // A smaller accuracy value is always shown and becomes the new reference.
                if(location.getAccuracy()<lastAccuracy){
                    lastAccuracy=location.getAccuracy();
                    LastLocAccuracy.setText("Last location accuracy: "+location.getAccuracy()+"m");
                    badAccuracyCount=0;
                }
                else if(location.getAccuracy()>lastAccuracy) {
                    // Fixes worse than 30 m are never displayed and leave badAccuracyCount
                    // unchanged.
                    if(location.getAccuracy()>30){
                        LastLocAccuracy.setText("Last location accuracy: "+lastAccuracy+"m");


                    }
                    else if(location.getAccuracy()<5){
                        LastLocAccuracy.setText("Last location accuracy: "+location.getAccuracy()+"m");
                        badAccuracyCount=0;
                        lastAccuracy=location.getAccuracy();

                    }
                    else{
                        // Between 5 and 30 m the old value stays until the count passes 8: with 4
                        // m shown and a run of 12 m fixes, nine show 4.0m and the tenth shows
                        // 12.0m; the increment after it leaves the count at 1, not 0.
                        if(badAccuracyCount>8){
                            badAccuracyCount=0;
                            LastLocAccuracy.setText("Last location accuracy: "+location.getAccuracy()+"m");
                            lastAccuracy=location.getAccuracy();
                        }
                        else{
                            LastLocAccuracy.setText("Last location accuracy: "+lastAccuracy+"m");

                        }
                        badAccuracyCount++;
                    }
                }
                else{
                    badAccuracyCount=0;
                    LastLocAccuracy.setText("Last location accuracy: "+location.getAccuracy()+"m");
                    lastAccuracy=location.getAccuracy();
                }
            }
        });
    }

    @Override
    public void status(String status) {
        // The text replaces whatever onResume copied from lastActivityMessage.
        runOnUiThread(() -> {
            if(Status!=null)
                Status.setText(status);

        });
    }

    @Override
    public void updateAssistOnline(long time) {
        // time is epoch milliseconds, formatted like the stored stamp in onCreate; only the view
        // changes, no preference is written here.
        runOnUiThread(()->{
            if(LastAssistOnline!=null){
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                Date resultdate = new Date(time);
                LastAssistOnline.setText("Last AssistNow Online: "+ sdf.format(resultdate));

            }
        });
    }

    @Override
    public void updateAssistOffline(long time) {
        runOnUiThread(()->{
            if(LastAssistOffline!=null){
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                Date resultdate = new Date(time);
                LastAssistOffline.setText("Last AssistNow Offline: "+ sdf.format(resultdate));

            }
        });
    }
}
