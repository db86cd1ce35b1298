/*
 * Loads and shows a full-screen interstitial ad through ad SDK classes reached only by reflection,
 * so a missing class or method just prints a stack trace. displaySASInterstitial counts the call
 * and returns early for subscribers when ads are hidden for them. Otherwise it builds a placement
 * and a manager, attaches a dynamic proxy as the manager's listener and starts loading. The proxy
 * reacts only to onInterstitialAdLoaded: it checks the manager's ad status on the main thread and
 * calls show on a match. Callers compare currentCount with
 * AppParameters.SAS_INTERSTITIAL_PAGE_COUNT, and destroySASInterstitial releases the most recent
 * manager.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SASInterstitialHelper extends ContextWrapper {

    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
    private static final String SAS_INTERSTITIAL_MANAGER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager";
    private static final String AD_STATUS_CLASS_NAME = "com.smartadserver.android.library.model.SASAdStatus";
    private static final String INTERSTITIAL_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager$InterstitialListener";

    /**
     * Holds the manager from the latest displaySASInterstitial call. The listener handler and
     * destroySASInterstitial both act on this field.
     */
    private Object interstitialManager;
    private int currentCount;
    private final InvocationHandler invocationHandler =
            (proxy, method, args) -> {
                // Every other listener method falls straight through to the return below.
                if (method.getName().equals("onInterstitialAdLoaded")) {
                    // The status check and show are posted to the main looper whatever thread the
                    // SDK callback runs on.
                    Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                    handler.post(() -> {
                        try {
                            Class<?> sasInterstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
                            Method adStatusMethod = sasInterstitialManagerClass.getMethod("getAdStatus");
                            Object adStatus = adStatusMethod.invoke(interstitialManager);
                            Class<?> adStatusClass = Class.forName(AD_STATUS_CLASS_NAME);
                            // The status is compared by string form with the enum constant at
                            // ordinal 2, and show is called only on a match.
                            if (TextUtils.equals(adStatusClass.cast(adStatus).toString(),
                                    adStatusClass.getEnumConstants()[2].toString())) {
                                Method showMethod = sasInterstitialManagerClass.getMethod("show");
                                showMethod.invoke(interstitialManager);
                            }
                        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                                | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    });
                }
                // The proxy itself is returned for every listener call; void callbacks discard it.
                return proxy;
            };

    public SASInterstitialHelper(Context base) {
        super(base);
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void incrementCount() {
        currentCount++;
    }

    public boolean isInterstitialAllowedToDisplay() {
        // The check is equality, so with a page count of 5 it is true only at count 4. It stays
        // false past that until setCurrentCount resets the count.
        return currentCount == AppParameters.SAS_INTERSTITIAL_PAGE_COUNT - 1;
    }

    /**
     * Displays a SAS Interstitial advertisement.
     *
     * @param pageId SAS Page Id
     */
    public void displaySASInterstitial(int siteId, String pageId, long formatId) {
        // The count advances before the subscriber check, so skipped displays still count.
        currentCount++;
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        boolean isSubscriber = secureDataHandler.hasActiveStoreSubscription()
                || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        if (isSubscriber && AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS) {
            return;
        }
        try {
            // Get the AdPlacement model class, and its corresponding constructor
            Class<?> adPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
            // The constructor takes (long, String, long, String, boolean). The int siteId passed
            // below is widened to long by reflection.
            Constructor<?> adPlacementConstructor = adPlacementClass.getConstructor(
                    long.class, String.class, long.class, String.class, boolean.class);
            // Get the AdPlacement instance
            Object adPlacement = adPlacementConstructor.newInstance(siteId, pageId, formatId, "", true);
            // Get the InterstitialManager class, and its corresponding constructor
            Class<?> interstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
            Constructor<?> interstitialManagerConstructor =
                    interstitialManagerClass.getConstructor(Context.class, adPlacementClass);
            // Get the InterstitialManager instance
            interstitialManager =
                    interstitialManagerConstructor.newInstance(getBaseContext(), adPlacement);
            // Get the InterstitialListener class interface, and the invocation handler
            ClassLoader classLoader = interstitialManagerClass.getClassLoader();
            Class<?> interstitialListenerInterface = Class.forName(INTERSTITIAL_LISTENER_CLASS_NAME);
            final Object interstitialListener = Proxy.newProxyInstance(
                    classLoader, new Class[]{interstitialListenerInterface}, invocationHandler);
            // Bind the listener to the interstitial manager
            Method interstitialListenerSetter = interstitialManagerClass
                    .getMethod("setInterstitialListener", interstitialListenerInterface);
            // The cast only checks the proxy's type before the setter is invoked.
            interstitialListenerSetter.invoke(interstitialManager,
                    interstitialListenerInterface.cast(interstitialListener));

            // Load an interstitial advertisement
            Method loadAdMethod = interstitialManagerClass.getMethod("loadAd");
            loadAdMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException
                | NoSuchMethodException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys a SAS Interstitial object.
     */
    public void destroySASInterstitial() {
        // No manager exists if every display returned early for a subscriber or failed before the
        // manager was created.
        if (interstitialManager == null) {
            return;
        }
        try {
            // Get the InterstitialManager class, and its onDestroy method.
            Class<?> interstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
            Method destroyMethod = interstitialManagerClass.getMethod("onDestroy");
            // Destroy the InterstitialManager
            destroyMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException
                | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
