package com.melvarex;

import android.os.Looper;
import android.view.Choreographer;

import com.bumptech.glide.Glide;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Before each test's application, ends what the earlier test's launch left running, as the end of its
 * process would: its network calls (a late answer would reach the new application), its threads that load
 * images, its images, and the frame callbacks its screens left on the main thread's Choreographer, which
 * outlives each test. Run during the set-up, while no application exists, those would lay out a closed
 * screen and fail.
 */
public class EarlierLaunchEnds implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        if (Looper.myLooper() == null) {
            return;
        }
        GenericMagDataHolder earlier = ReflectionHelpers.getStaticField(GenericMagDataHolder.class, "genericMagDataHolder");
        if (earlier != null) {
            earlier.getVolleyRequestQueue().cancelAll(request -> true);
            earlier.getVolleyRequestQueue().stop();
            finish(earlier.getExecutor());
        }
        FCAdManager earlierAds = ReflectionHelpers.getStaticField(FCAdManager.class, "fcAdManager");
        if (earlierAds != null) {
            finish(ReflectionHelpers.getField(earlierAds, "executorService"));
        }
        Glide.tearDown();
        for (int type = Choreographer.CALLBACK_INPUT; type <= Choreographer.CALLBACK_COMMIT; type++) {
            Choreographer.getInstance().removeCallbacks(type, null, null);
        }
    }

    /**
     * Lets the pool's threads end what they started, uninterrupted, while Glide still exists. These threads
     * call Glide (the FC ad's second image, the reader's page thumbnails); one that reached Glide after its
     * tear-down would set Glide up again for the closed application, whose package is gone during the next
     * set-up, and Glide 4.11 then refuses every later Glide.get in this JVM.
     */
    private static void finish(ExecutorService pool) {
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
