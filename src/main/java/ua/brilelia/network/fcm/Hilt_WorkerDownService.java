package ua.brilelia.network.fcm;

import android.app.Service;

import dagger.hilt.internal.UnsafeCasts;

import unnamed.ServiceComponent;

/**
 * Base for WorkerDownService that injects the service through a service component of the app component.
 */
public abstract class Hilt_WorkerDownService extends Service {
    public boolean isInjected = false;

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            ServiceComponent.of(this).injectWorkerDownService((WorkerDownService) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        injectIfNecessary();
        super.onCreate();
    }
}
