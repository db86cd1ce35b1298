package com.melvarex.controllers;

import com.melvarex.helpers.ProtectedURLHelper;

/**
 * What a WebFragment shows: its title, an optional URL to share, either inline HTML or a resolver
 * that works out the (protected) URL each time the page is loaded, and whether the page handles
 * content unlocks itself.
 */
public class WebFragmentParams {

    private final String title;
    private final String sharedURL;
    private final String htmlData;
    private final boolean unlockContentEventHandled;
    private final ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

    private WebFragmentParams(Builder builder) {
        // The builder's values are copied, so reusing the builder later does not change the
        // parameters of a fragment already shown.
        title = builder.title;
        sharedURL = builder.sharedURL;
        htmlData = builder.htmlData;
        unlockContentEventHandled = builder.unlockContentEventHandled;
        protectedURLResolver = builder.protectedURLResolver;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Empty or null when there is nothing to share.
     */
    public String getSharedURL() {
        return sharedURL;
    }

    /**
     * Empty or null when the page is loaded from the resolved URL.
     */
    public String getHtmlData() {
        return htmlData;
    }

    /**
     * True when the page must not be reloaded on a content unlock.
     */
    public boolean isUnlockContentEventHandled() {
        return unlockContentEventHandled;
    }

    public ProtectedURLHelper.ProtectedURLResolver getProtectedURLResolver() {
        return protectedURLResolver;
    }

    public static class Builder {
        private String title;
        private String sharedURL;
        private String htmlData;
        private boolean unlockContentEventHandled;
        private ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withSharedURL(String sharedURL) {
            this.sharedURL = sharedURL;
            return this;
        }

        public Builder withHtmlData(String htmlData) {
            this.htmlData = htmlData;
            return this;
        }

        public Builder withUnlockContentEventHandled(boolean unlockContentEventHandled) {
            this.unlockContentEventHandled = unlockContentEventHandled;
            return this;
        }

        /**
         * The resolver is kept and only called when the page is loaded.
         */
        public Builder withProtectedURLResolver(ProtectedURLHelper.ProtectedURLResolver protectedURLResolver) {
            this.protectedURLResolver = protectedURLResolver;
            return this;
        }

        public WebFragmentParams build() {
            return new WebFragmentParams(this);
        }
    }
}
