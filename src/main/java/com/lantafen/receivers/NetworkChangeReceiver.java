package com.lantafen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lantafen.app.AppController;

/**
 * Registered by the chat socket service for connectivity changes. When the device is connected
 * again, the shared socket is reconnected if it exists and is not connected.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()
                && AppController.socket != null && !AppController.socket.connected()) {
            AppController.socket.connect();
        }
    }
}
