/*
 * Shows live battery and charging figures and lets the user set auto power-off, auto power-on and
 * AI charge through the running service. A ServiceBinder is bound in onResume. Once
 * onServiceConnected fires, the activity registers as a listener on the charging manager, and its
 * reportBattery calls fill the text views and a three-line status summary. onPause removes the
 * listener and unbinds. Switch changes reach the service only while it is bound, and the root-only
 * rows are shown only on isRootedSeries builds.
 */
package com.evtavio.updater;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evtavio.updater.Service.Charging.AccHelper;
import com.evtavio.updater.Service.Charging.ChargingManagerInterface;
import com.evtavio.updater.Service.ServiceBinder;

import java.util.Locale;

public class PowerCharge extends AppCompatActivity implements ChargingManagerInterface, ServiceBinder.onBinderConnected {

    private ServiceBinder serviceBinder;

    private TextView charging_status_text, kernel_level_text, temperature_text, current_now_text, charge_source_text, corrected_level_text, battery_voltage_text, capacity_text, aiChargeStateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences are read here only to set the initial switch positions.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("CARPE_MANAGER", MODE_PRIVATE);

        serviceBinder = new ServiceBinder(this, this);

        setContentView(R.layout.power_charge);

        charging_status_text = findViewById(R.id.charging_status_text);
        kernel_level_text = findViewById(R.id.kernel_level_text);
        temperature_text = findViewById(R.id.temperature_text);
        current_now_text = findViewById(R.id.current_now_text);
        charge_source_text = findViewById(R.id.charge_source_text);
        corrected_level_text = findViewById(R.id.corrected_level_text);
        battery_voltage_text = findViewById(R.id.battery_voltage_text);
        capacity_text = findViewById(R.id.capacity_text);

        ConstraintLayout AiChargeBox = findViewById(R.id.AiChargeBox);
        aiChargeStateText = findViewById(R.id.ChargeState);

        SwitchCompat AutoPowerOff = findViewById(R.id.StartOnBootSwitch);
        SwitchCompat AutoPowerOn = findViewById(R.id.AutoTurnOnSwitch);
        ConstraintLayout AiChargeBlock = findViewById(R.id.AiCharge);
        SwitchCompat AiChargeSwitch = findViewById(R.id.AiChargeSwitch);

        // Initial states are set before any change listener is attached, so restoring them does
        // not call the service. When the key is absent, AiCharge defaults to on and AutoTurnOff to
        // off.
        if(sp.getBoolean("AiCharge", true)) AiChargeSwitch.setChecked(true);
        if(sp.getBoolean("AutoTurnOff", false)) AutoPowerOff.setChecked(true);

        AutoPowerOff.setOnCheckedChangeListener((compoundButton, b) -> {
            // A toggle made while unbound is dropped: the switch flips but nothing is sent.
            if(serviceBinder.isBinded()) serviceBinder.getAutoPowerManager().setAutoTurnOffPermanent(b);
        });

        // The auto power-on row exists only on rooted builds, and its preference defaults to on.
        // On other builds the row is removed from the layout.
        if(MainActivity.isRootedSeries()){
            if(sp.getBoolean("AutoTurnOn", true)) AutoPowerOn.setChecked(true);
            AutoPowerOn.setOnCheckedChangeListener((compoundButton, b) -> {
                if(serviceBinder.isBinded()) serviceBinder.getAutoPowerManager().setAutoTurnOnPermanent(b);
            });
        } else {
            findViewById(R.id.AutoTurnOn).setVisibility(View.GONE);
        }

        AiChargeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(serviceBinder.isBinded()) serviceBinder.getChargingManager().setAiCharge(b);
        });

        // The AI charge controls and the status box likewise appear only on rooted builds.
        if(MainActivity.isRootedSeries()){
            AiChargeBox.setVisibility(View.VISIBLE);
            AiChargeBlock.setVisibility(View.VISIBLE);
        } else {
            AiChargeBox.setVisibility(View.GONE);
            AiChargeBlock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Binding is redone on every resume. The listener is added in onServiceConnected rather
        // than here, because the charging manager is reached through the connected binder.
        serviceBinder.bindService();
    }

    @Override
    public void onServiceConnected(){
        serviceBinder.getChargingManager().addListener(this);
    }

    @Override
    public void onPause(){
        // The listener is removed before unbinding, while the charging manager is still reachable
        // through the binder.
        serviceBinder.getChargingManager().removeListener(this);
        serviceBinder.unbindService();
        super.onPause();
    }

    @Override
    public void reportBattery(int level, int newLevel, double voltage, int temp, String chargeSource, boolean temperatureWarning, int internalCurrentNow, int internalCapacity, boolean isCharging, boolean usbDetection, boolean acOrM8Detection) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if(kernel_level_text != null) kernel_level_text.setText(level+"%");
            if(charge_source_text != null) charge_source_text.setText(chargeSource);
            if(corrected_level_text != null) corrected_level_text.setText(newLevel+"%");
            if(temperature_text != null) temperature_text.setText(temp+"ºC");
            if(battery_voltage_text != null) battery_voltage_text.setText(String.format(Locale.UK, "%.2f", voltage)+"V");
            if(current_now_text != null) current_now_text.setText(internalCurrentNow+"mA");
            if(capacity_text != null) capacity_text.setText(internalCapacity+"mA/h");
            // The status line appends the active charging profile from AccHelper whether the
            // device is charging or not.
            if(charging_status_text != null) {
                if (isCharging)
                    charging_status_text.setText("Charging " + AccHelper.CHARGING_PROFILE_IN_USE);
                else
                    charging_status_text.setText("Discharging " + AccHelper.CHARGING_PROFILE_IN_USE);
            }
            {
                String powerStatusInfo;
                String temperatureInfo;
                String batteryInfo;

                // USB takes precedence over AC/M8 when both flags are set. Charging with neither
                // flag still reports AC/M8/Pins.
                if (isCharging) {
                    if (usbDetection) {
                        powerStatusInfo = "USB Charging detected, allowing maximum battery level.";
                    } else if (acOrM8Detection) {
                        powerStatusInfo = "AC/M8/Pins detected, charge cycles for optimal battery life.";
                    } else {
                        powerStatusInfo = "AC/M8/Pins detected.";
                    }
                } else {
                    powerStatusInfo = "Not connected to power source.";
                }

                if (temperatureWarning) {
                    temperatureInfo = "Temperature is High! Applying cool down logic.";
                } else {
                    temperatureInfo = "Temperature is good.";
                }

                // Bands the corrected level into three ranges: at most 20, above 20 and below 60,
                // and 60 or more. For example, newLevel 45 with acOrM8Detection gives the catch-up
                // message, and newLevel 75 without it gives the AI Charge disabled message.
                if (newLevel <= 20) {
                    batteryInfo = "Battery level bellow 20%, screen max brightness reduction enforced.";
                } else if (newLevel < 60) {
                    if (acOrM8Detection) {
                        batteryInfo = "Battery level bellow resume target (60%), trying to catchup!";
                    } else {
                        batteryInfo = "Battery level bellow 60%, connect to power for optimal level.";
                    }
                } else {
                    if (acOrM8Detection) {
                        batteryInfo = "Battery level above resume target (60%). Automatic cycles enabled!";
                    } else {
                        batteryInfo = "AI Charge mode is disabled. We recommend that you turn it on.";
                    }
                }

                // The three messages are joined, one per line, into the AI charge box.
                aiChargeStateText.setText(powerStatusInfo + "\n" + temperatureInfo + "\n" + batteryInfo);
            }

        });
    }
}
