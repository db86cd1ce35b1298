package com.melvarex.lemondedumulticoque;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound, then started, by MainActivity so that it lives as long as the task. When the user removes
 * the task from the recent apps, the application's resources are released and the service stops.
 */
public class OnClearFromRecentService extends Service {

    /** A binder for clients in the same process. */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system once killed: there is nothing to clean up in a new process.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        GenericMagDataHolder.getSharedInstance().cleanupResources();
        stopSelf();
    }

    /**
     * A class to use for the client binding interface.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns an instance of the current service.
         */
        public OnClearFromRecentService getService() {
            return OnClearFromRecentService.this;
        }
    }
}
