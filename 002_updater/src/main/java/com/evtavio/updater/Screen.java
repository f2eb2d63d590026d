/*
 * Offers screen settings: an always-on switch, a rotation lock switch, and four orientation icons
 * that appear only while the lock is on. Starting values come from the static fields of
 * ScreenManager in LoadStates. User changes are sent through a ServiceBinder that is bound in
 * onResume and unbound in onPause; actions taken while unbound change the widgets but not the
 * service. At creation, the overlay permission settings page is opened if the app cannot draw over
 * other apps.
 */
package com.evtavio.updater;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.evtavio.updater.Service.ScreenManager;
import com.evtavio.updater.Service.ServiceBinder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class Screen extends AppCompatActivity implements ServiceBinder.onBinderConnected {

    private ServiceBinder serviceBinder;

    private SwitchCompat ScreenAlwaysOnSwitch, LockRotationSwitch;
    private ImageView Portrait, PortraitInverted, Landscape, LandscapeInverted;
    private ConstraintLayout SelectRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen);
        // The binder is only created here; this activity first calls bindService in onResume.
        serviceBinder = new ServiceBinder(this, this);

        ScreenAlwaysOnSwitch = findViewById(R.id.ScreenAlwaysOnSwitch);
        LockRotationSwitch = findViewById(R.id.LockRotationSwitch);
        Portrait = findViewById(R.id.Portrait);
        PortraitInverted = findViewById(R.id.PortraitInverted);
        Landscape = findViewById(R.id.Landscape);
        LandscapeInverted = findViewById(R.id.LandscapeInverted);
        SelectRotation = findViewById(R.id.SelectRotation);
        // The picker starts hidden; LoadStates shows it when the lock is already on.
        SelectRotation.setVisibility(View.INVISIBLE);

        // A toggle made while unbound only flips the switch.
        ScreenAlwaysOnSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(serviceBinder.isBinded()) serviceBinder.getScreenManager().setScreenAlwaysOn(b);
        });

        // The picker is shown or hidden only when the service is bound, so toggling while unbound
        // flips the switch without changing the picker.
        LockRotationSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b) {
                if(serviceBinder.isBinded()) {
                    serviceBinder.getScreenManager().setScreenOrientationLock(true);
                    SelectRotation.setVisibility(View.VISIBLE);
                }
            } else {
                if(serviceBinder.isBinded()) {
                    serviceBinder.getScreenManager().setScreenOrientationLock(false);
                    SelectRotation.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Orientation codes: 0 landscape, 1 portrait, 2 landscape inverted, 3 portrait inverted
        Portrait.setOnClickListener(view -> {
            // Both zoom animations start together with no delay. The tapped icon is tinted with
            // the accent colour and the other three black. Orientation code 1 is sent only when
            // ScreenManager.SCREEN_LOCK_ROTATION is set and the service is bound; otherwise only
            // the highlight changes.
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(Portrait);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(Portrait);
            Portrait.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            PortraitInverted.setColorFilter(Color.BLACK);
            Landscape.setColorFilter(Color.BLACK);
            LandscapeInverted.setColorFilter(Color.BLACK);
            if(ScreenManager.SCREEN_LOCK_ROTATION)
                if(serviceBinder.isBinded()) serviceBinder.getScreenManager().setScreenOrientation(1);
        });

        PortraitInverted.setOnClickListener(view -> {
            // Same pattern, sending code 3.
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(PortraitInverted);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(PortraitInverted);
            PortraitInverted.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            Portrait.setColorFilter(Color.BLACK);
            Landscape.setColorFilter(Color.BLACK);
            LandscapeInverted.setColorFilter(Color.BLACK);
            if(ScreenManager.SCREEN_LOCK_ROTATION)
                if(serviceBinder.isBinded()) serviceBinder.getScreenManager().setScreenOrientation(3);
        });

        Landscape.setOnClickListener(view -> {
            // Same pattern, sending code 0.
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(Landscape);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(Landscape);
            Landscape.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            Portrait.setColorFilter(Color.BLACK);
            PortraitInverted.setColorFilter(Color.BLACK);
            LandscapeInverted.setColorFilter(Color.BLACK);
            if(ScreenManager.SCREEN_LOCK_ROTATION)
                if(serviceBinder.isBinded()) serviceBinder.getScreenManager().setScreenOrientation(0);
        });

        LandscapeInverted.setOnClickListener(view -> {
            // Same pattern, sending code 2.
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(LandscapeInverted);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(LandscapeInverted);
            LandscapeInverted.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            Portrait.setColorFilter(Color.BLACK);
            PortraitInverted.setColorFilter(Color.BLACK);
            Landscape.setColorFilter(Color.BLACK);
            if(ScreenManager.SCREEN_LOCK_ROTATION)
                if(serviceBinder.isBinded()) serviceBinder.getScreenManager().setScreenOrientation(2);
        });

        // Runs after the listeners are attached, so its setChecked calls trigger them. Because
        // this activity has not bound yet, they skip the service calls, and LoadStates sets the
        // picker visibility itself.
        LoadStates();

        // Request code 20 marks the overlay permission request. The check runs on every creation,
        // so the settings page reopens each time until permission is granted.
        if(!Settings.canDrawOverlays(getApplicationContext()))
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName())), 20);

    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unbindService in onPause; while unbound, the switches and icons do not reach
        // the service.
        serviceBinder.bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        serviceBinder.unbindService();
    }

    private void LoadStates(){
        // Reads static state rather than querying the service, so it works before binding
        // completes.
        if(ScreenManager.SCREEN_LOCK_ROTATION) {
            LockRotationSwitch.setChecked(true);
            SelectRotation.setVisibility(View.VISIBLE);
        } else {
            LockRotationSwitch.setChecked(false);
            SelectRotation.setVisibility(View.INVISIBLE);
        }
        // Only the saved orientation is tinted; the others keep their layout colour, and a value
        // outside 0 to 3 tints none.
        switch(ScreenManager.SCREEN_ORIENTATION){
            case 1: {
                Portrait.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                break;
            }
            case 3: {
                PortraitInverted.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                break;
            }
            case 0: {
                Landscape.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                break;
            }
            case 2: {
                LandscapeInverted.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                break;
            }
        }
        // Setting this switch also fires its listener, which sends nothing while unbound.
        ScreenAlwaysOnSwitch.setChecked(ScreenManager.SCREEN_ALWAYS_ON);
    }
}
