// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging):
// the Service an app extends to get pushes, with the open methods onMessageReceived(RemoteMessage),
// onNewToken(String) and onDeletedMessages(). Own code, written from what the app's messaging
// service needs. Java, not Kotlin, so Kotlin subclasses may override the Service methods (onBind,
// onStartCommand) with either nullability of Intent, as with the real Java class.
//
// The run does FCM's part: it builds a RemoteMessage and either calls onMessageReceived itself or
// starts the service with messageIntent(...) / newTokenIntent(...); onStartCommand then dispatches
// it synchronously on the calling thread (the real service uses a background thread) and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    /** The action apps declare in their manifest for this service. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Stand-in action carrying a new token (extra EXTRA_TOKEN). */
    public static final String ACTION_NEW_TOKEN = "stubs.fcm.NEW_TOKEN";
    /** Stand-in action telling the service that pending messages were dropped. */
    public static final String ACTION_DELETED_MESSAGES = "stubs.fcm.DELETED_MESSAGES";
    public static final String EXTRA_MESSAGE = "stubs.fcm.message";
    public static final String EXTRA_TOKEN = "stubs.fcm.token";

    /** Called for each message delivered to this device. */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    /** Called when the device gets a new registration token. */
    public void onNewToken(@NonNull String token) {
    }

    /** Called when FCM dropped messages that could not be delivered. */
    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handleIntent(intent);
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Dispatches an intent made by messageIntent / newTokenIntent / deletedMessagesIntent. */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_MESSAGING_EVENT.equals(action)) {
            Bundle packed = intent.getBundleExtra(EXTRA_MESSAGE);
            if (packed != null) {
                onMessageReceived(RemoteMessage.fromBundle(packed));
            }
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null) {
                onNewToken(token);
            }
        } else if (ACTION_DELETED_MESSAGES.equals(action)) {
            onDeletedMessages();
        }
    }

    /** The start intent that delivers message to the given service class. */
    @NonNull
    public static Intent messageIntent(@NonNull Context context,
                                       @NonNull Class<? extends FirebaseMessagingService> service,
                                       @NonNull RemoteMessage message) {
        return new Intent(context, service)
                .setAction(ACTION_MESSAGING_EVENT)
                .putExtra(EXTRA_MESSAGE, message.toBundle());
    }

    /** The start intent that tells the given service class about a new token. */
    @NonNull
    public static Intent newTokenIntent(@NonNull Context context,
                                        @NonNull Class<? extends FirebaseMessagingService> service,
                                        @NonNull String token) {
        return new Intent(context, service).setAction(ACTION_NEW_TOKEN).putExtra(EXTRA_TOKEN, token);
    }

    @NonNull
    public static Intent deletedMessagesIntent(@NonNull Context context,
                                               @NonNull Class<? extends FirebaseMessagingService> service) {
        return new Intent(context, service).setAction(ACTION_DELETED_MESSAGES);
    }
}
