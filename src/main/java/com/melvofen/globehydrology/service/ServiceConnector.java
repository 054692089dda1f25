/*
 * Adapts ServiceConnection to ServiceListener. connect binds BackgroundUploader with
 * BIND_AUTO_CREATE, onServiceConnected unwraps the LocalBinder, and both callbacks forward to the
 * listener when one is set. Set the listener before connect, or the connection isn't reported.
 */
package com.melvofen.globehydrology.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the BackgroundUploader and hands the bound service to its ServiceListener.
 */
public class ServiceConnector implements ServiceConnection {

    private ServiceListener<BackgroundUploader> listener;
    /**
     * Kept so that onServiceDisconnected hands the listener the same instance it was given on
     * connect.
     */
    private BackgroundUploader service;

    public void setServiceListener(ServiceListener<BackgroundUploader> listener) {
        this.listener = listener;
    }

    public void connect(Context context) {
        context.bindService(new Intent(context, BackgroundUploader.class), this, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context context) {
        // Valid only after connect; unbinding doesn't call onServiceDisconnected.
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds because BackgroundUploader.onBind returns its LocalBinder.
        service = ((BackgroundUploader.LocalBinder) binder).getService();
        if (listener != null) {
            listener.onConnect(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (listener != null) {
            listener.onDisconnect(service);
        }
    }
}
