/*
 * Keeps one Socket.IO connection to the chat server alive while the service runs, and turns server
 * pushes into conversation updates through SocketConnector. onCreate registers a connectivity
 * receiver and derives the socket token from stored credentials. Each start command then connects
 * the shared socket in AppController.socket, or reconnects it if it already exists. Every connect
 * fetches pending conversations, and each "conversations" event updates state per conversation.
 * onDestroy disconnects the socket, removes its listeners and clears the shared reference, so a
 * later start builds a new socket.
 */
package com.lantafen.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantafen.app.AppController;
import com.lantafen.receivers.NetworkChangeReceiver;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import socket.SocketConnector;

public class ChatSocketService extends Service {
    
    private String socketToken;

    private SocketConnector messageHandler;

    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    /**
     * Runs on every connect, including automatic reconnects, so conversations missed while offline
     * are fetched again.
     */
    private  final Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            messageHandler.fetchPendingConversations(socketToken);
        }
    };

    private static void onDisconnect(Object... args) {
    }

    private static void onConnectError(Object... args) {
    }

    private static void onConnectTimeout(Object... args) {
    }

    private final Emitter.Listener disconnectListener = args -> onDisconnect(args);

    private final Emitter.Listener connectErrorListener = args -> onConnectError(args);

    private final Emitter.Listener connectTimeoutListener = args -> onConnectTimeout(args);

    /**
     * The payload is either a JSON object that maps conversation ID to count, or a bare ID. For
     * example, {"12":3} calls updateConversation(12, 3).
     */
    private final Emitter.Listener conversationsListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                // A second argument means the server asked for an acknowledgement. It is sent
                // before parsing, so the message is acknowledged even when parsing fails.
                if (args.length > 1) ((Ack) args[1]).call();

                // A bare payload such as "12" parses as a primitive. getAsJsonObject then throws,
                // and the catch treats the value as a single ID.
                final JsonObject convos = new JsonParser().parse(args[0].toString()).getAsJsonObject();
                final Object[] keys = convos.keySet().toArray();
                // Walks the keys in keySet order, parsing each key as the ID and reading its value
                // as the count.
                for (int a = 0; a < convos.size(); a++) {
                    messageHandler.updateConversation(Long.parseLong(keys[a].toString()), convos.get(keys[a].toString()).getAsInt());
                }

            } catch (Exception e) {
                // The payload is a single conversation ID
                messageHandler.updateConversation(Long.parseLong(args[0].toString()), 1);
            }

            Log.w("CHAT_SOCKET", "New message!");
        }
    };

    /**
     * Reuses an existing socket and calls connect only when it is not connected, so repeated start
     * commands never open a second connection.
     */
    private void connectSocket() {


        if (AppController.socket != null) {

            if (!AppController.socket.connected()) AppController.socket.connect();

        } else {

            // Without a stored auth token there is nothing to authenticate with, so the service
            // stops itself instead of connecting.
            if (socketToken == null) {
                stopSelf();
                return;
            }

            IO.Options options = new IO.Options();
            // forceNew requests a fresh manager rather than a cached one. Turning upgrade off with
            // a websocket-only transport skips polling, and the timeout is in milliseconds, so 10
            // seconds.
            options.forceNew = true;
            options.reconnection = true;
            options.secure = true;
            options.timeout = 10000;
            options.upgrade = false;
            options.transports = new String[] {"websocket"};
            // The server reads the token from the handshake query string, for example
            // "socket_token=7_abc".
            options.query = "socket_token=" + socketToken;

            try {
                AppController.socket = IO.socket("https://cs.app.example", options);
            } catch (URISyntaxException e) {
                // The URI is a constant and always valid
            }

            // Listeners are attached before connect so the first connect event reaches
            // connectListener.
            AppController.socket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
            AppController.socket.on("connect_timeout", connectTimeoutListener);
            AppController.socket.on(Socket.EVENT_CONNECT, connectListener);
            AppController.socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
            AppController.socket.on("conversations", conversationsListener);
            AppController.socket.connect();
        }
    }

    private void disconnectSocket() {
        if (AppController.socket == null) return;
        AppController.socket.disconnect();
        // off must receive the same listener instances that connectSocket registered, which is why
        // they are held in final fields.
        AppController.socket.off(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
        AppController.socket.off("connect_timeout", connectTimeoutListener);
        AppController.socket.off(Socket.EVENT_CONNECT, connectListener);
        AppController.socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
        AppController.socket.off("conversations", conversationsListener);
        AppController.socket = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the base context, and unregistered in onDestroy with the same receiver
        // instance.
        getBaseContext().registerReceiver(networkReceiver, filter);
        final SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // The token has the form "<user_id>_<auth_token>", so user 7 with token "abc" gives
        // "7_abc". Without a stored auth token it stays null.
        String authToken = preferences.getString("auth_token", null);
        socketToken = authToken == null ? null : preferences.getLong("user_id", 0) + "_" + authToken;
        this.messageHandler = new SocketConnector(this);
    }

    @Override
    public void onDestroy() {
        disconnectSocket();
        getBaseContext().unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intentIn) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectSocket();
        // START_STICKY asks the system to recreate the service after it is killed. The redelivered
        // call carries a null intent, which this method does not read.
        return START_STICKY;
    }
}
