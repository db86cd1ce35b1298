package com.melvarex.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that stores an integer ID in Message.what for each posted Runnable, so callers can ask
 * whether a runnable with that ID is still queued. post is postDelayed with zero delay.
 * removeCallbacks clears every pending message and callback.
 */
public class ObservableHandler extends Handler {

    public ObservableHandler(Looper looper) {
        super(looper);
    }

    final public boolean postDelayed(int runnableID, long delayMillis, Runnable r) {
        Message message = Message.obtain(this, r);
        message.what = runnableID;
        return sendMessageDelayed(message, delayMillis);
    }

    final public boolean post(int runnableID, Runnable r) {
        return postDelayed(runnableID, 0, r);
    }

    final public boolean hasActiveRunnable(int runnableID) {
        return hasMessages(runnableID);
    }

    // Removes all pending callbacks and messages
    public void removeCallbacks() {
        removeCallbacksAndMessages(null);
    }
}
