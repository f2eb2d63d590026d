/*
 * A client-side helper that starts and binds Service, keeps the LocalBinder once it is connected
 * and then calls the supplied listener. After that it passes manager requests through to the
 * running service.
 */
package com.evtavio.updater.Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evtavio.updater.Service.Charging.ChargingManager;

public class ServiceBinder {

    private final Context context;
    private Service.LocalBinder binder = null;

    private final onBinderConnected onBinderConnectedInterface;

    public ServiceBinder(Context context, onBinderConnected onBinderConnectedInterface) {
        this.context = context;
        this.onBinderConnectedInterface = onBinderConnectedInterface;
    }

    public void bindService(){

        // The service is started as well as bound when there is no live binder, so it keeps
        // running after clients unbind.
        if(binder == null || binder.getService() == null){
            try {
                context.startService(new Intent(context, Service.class));
            } catch (SecurityException e) {
                Log.v("DMD2", "StartService Security Exception: " + e);
            }
        }
        try {
            // Binding is asynchronous: the binder arrives later through mServiceConnection, and a
            // failure is only logged.
            context.bindService(new Intent(context, Service.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.v("DMD2", "OBD Binding Exception: " + e);
        }
    }

    public void unbindService(){
        // Unbinds even before the connection arrives or after a disconnect, since the bind is
        // registered either way; without a bind the exception is only logged.
        binder = null;
        try {
            context.unbindService(mServiceConnection);
        } catch (Exception e) {
            Log.v("DMD2", "unbindFusedService Exception: " + e);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
        }

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (Service.LocalBinder) iBinder;
            // The binder is stored before the callback runs, so the listener can use the getters
            // right away.
            onBinderConnectedInterface.onServiceConnected();
        }
    };

    public boolean isBinded(){
        // Returns true only once connected and while the binder's process is alive and its service
        // can be reached.
        return binder != null && binder.isBinderAlive() && binder.getService() != null;
    }

    /**
     * These getters need a live connection, since binder is null before connecting, after a
     * disconnect and after unbinding. Check isBinded first.
     */
    public ScreenManager getScreenManager(){
        return binder.getService().getScreenManager();
    }

    public AutoPowerManager getAutoPowerManager(){
        return binder.getService().getAutoPowerManager();
    }

    public ChargingManager getChargingManager(){
        return binder.getService().getChargingManager();
    }

    public interface onBinderConnected{
        void onServiceConnected();
    }

}
