package ua.brilelia.network.fcm;

import android.app.Service;

import unnamed.CastUtils;
import unnamed.ServiceComponent;

/**
 * Base for WorkerDownService that injects the service through a service component of the app component.
 */
public abstract class Hilt_WorkerDownService extends Service {
    public boolean isInjected = false;

    public void injectIfNecessary() {
        if (!isInjected) {
            isInjected = true;
            ServiceComponent.of(this).injectWorkerDownService((WorkerDownService) CastUtils.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        injectIfNecessary();
        super.onCreate();
    }
}
