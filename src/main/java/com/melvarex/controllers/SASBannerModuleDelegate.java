/*
 * Keeps the banner layouts registered through addSASBanner and, after a content unlock, sets their
 * visibility. When the user counts as a subscriber and AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS is
 * set, every layout is hidden.
 */
package com.melvarex.controllers;

import android.view.View;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.views.overview.SASBannerLayout;

import java.util.ArrayList;
import java.util.List;

class SASBannerModuleDelegate {
    private final List<SASBannerLayout> sasBannerLayoutList;

    SASBannerModuleDelegate() {
        sasBannerLayoutList = new ArrayList<>();
    }

    void addSASBanner(SASBannerLayout bannerLayout) {
        sasBannerLayoutList.add(bannerLayout);
    }

    boolean isSASHiddenForSubscribers() {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Either an active store subscription or a connection to the editor's account makes the
        // user a subscriber.
        boolean isSubscriber = secureDataHandler.hasActiveStoreSubscription()
                || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        // Banners are hidden only when both the subscriber check and the app flag hold.
        return isSubscriber && AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS;
    }

    void handleUnlockContentEvent() {
        // Banners are shown again when the condition no longer holds, except a layout that holds
        // no banner (SDK absent), which stays GONE.
        if (isSASHiddenForSubscribers()) {
            for (SASBannerLayout bannerLayout : sasBannerLayoutList) {
                bannerLayout.setVisibility(View.GONE);
            }
        } else {
            for (SASBannerLayout bannerLayout : sasBannerLayoutList) {
                bannerLayout.setVisibility(bannerLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
