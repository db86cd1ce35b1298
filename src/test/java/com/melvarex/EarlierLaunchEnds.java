package com.melvarex;

import android.os.Looper;
import android.view.Choreographer;

import com.bumptech.glide.Glide;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Before each test's application, ends what the earlier test's launch left running, as the end of its
 * process would: its network calls (a late answer would reach the new application), its images, and the
 * frame callbacks its screens left on the main thread's Choreographer, which outlives each test. Run during
 * the set-up, while no application exists, those would lay out a closed screen and fail.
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
        }
        Glide.tearDown();
        for (int type = Choreographer.CALLBACK_INPUT; type <= Choreographer.CALLBACK_COMMIT; type++) {
            Choreographer.getInstance().removeCallbacks(type, null, null);
        }
    }
}
