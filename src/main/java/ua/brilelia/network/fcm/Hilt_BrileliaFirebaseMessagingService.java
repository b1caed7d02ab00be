package ua.brilelia.network.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.hilt.internal.UnsafeCasts;

import unnamed.ServiceComponent;

/**
 * Base for BrileliaFirebaseMessagingService that injects the service through a service component of the app component.
 */
public abstract class Hilt_BrileliaFirebaseMessagingService extends FirebaseMessagingService {
    public boolean isInjected = false;

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            ServiceComponent.of(this).injectFirebaseService((BrileliaFirebaseMessagingService) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        injectIfNecessary();
        super.onCreate();
    }
}
