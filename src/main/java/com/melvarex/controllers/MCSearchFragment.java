/*
 * Shows a web search page inside a WebWidgetLayout, loading a URL signed with a per-request token.
 * onViewCreated creates the WebWidgetController and loads a URL built from the first protected URL
 * that uses the MC_1 or MC_2 algorithm. An UnlockContentEvent clears history and rebuilds the URL
 * so the current subscription type is sent. The back button is delegated to the controller, and
 * the fragment stays on the EventBus from onCreate to onDestroy.
 */
package com.melvarex.controllers;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.BackButtonDelegate;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MCSearchFragment extends Fragment {

    private WebWidgetLayout webWidgetLayout;
    private WebWidgetController webWidgetController;
    /**
     * The lambda reads webWidgetController only when back is pressed. That lets it be installed in
     * onCreateView, before the controller is created in onViewCreated.
     */
    private final BackButtonDelegate backButtonDelegate = () -> webWidgetController.isBackPressedEventIntercepted();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webWidgetLayout = (WebWidgetLayout) inflater.inflate(R.layout.mc_search_layout, container, false);
        ((MainActivity) requireActivity()).setBackButtonDelegate(backButtonDelegate);
        return webWidgetLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webWidgetController = new WebWidgetController(requireActivity(), webWidgetLayout);
        buildAndCallUrl();
    }

    private void buildAndCallUrl() {
        String completeUrl = getMCSearchUrl();
        webWidgetController.setUrl(completeUrl);
        webWidgetController.loadWebView();
    }

    private String getMCSearchUrl() {
        // Stays empty when no protected URL uses MC_1 or MC_2; the first match ends the search.
        String mcSearchCompleteUrl = "";
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        for (ProtectedUrl currentProtectedUrl : genericMagDataHolder.getProtectedUrlList()) {
            if (currentProtectedUrl.getProtectionAlgorithm() == ProtectionAlgoType.MC_1 || currentProtectedUrl.getProtectionAlgorithm() == ProtectionAlgoType.MC_2) {
                mcSearchCompleteUrl = buildMCSearchUrl(currentProtectedUrl.getBaseURL(), currentProtectedUrl.getProtectionAlgorithm());
                break;
            }
        }
        return mcSearchCompleteUrl;
    }

    private String buildMCSearchUrl(String baseUrl, ProtectionAlgoType protectionAlgoType) {
        // Generate needed data fields
        String randomString = Integer.toString(new Random().nextInt(1000000000) + 100000);
        long requestTimestampInMillis = System.currentTimeMillis();
        String requestTimestamp = Long.toString(requestTimestampInMillis);
        // Get subscriptionType
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // A store subscription takes precedence over an editor subscription. An empty editor
        // profile falls back to NONE, the same as having no subscription.
        String subscriptionType = "";
        if (secureDataHandler.hasActiveStoreSubscription()) {
            subscriptionType = "STORE";
        } else if (secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
            subscriptionType = secureDataHandler.getActiveEditorSubscription().getProfile();
        }
        if (Utils.isEmptyString(subscriptionType)) {
            subscriptionType = "NONE";
        }

        // Compute requestToken by calling JNI method and sha1 function
        String requestToken = getBaseMCToken(AppParameters.APP_ID, requestTimestamp, randomString, subscriptionType);
        // Compute sha1 of requestToken
        requestToken = Utils.sha1(requestToken);

        // Final computation done with requestToken & chosen protection algorithm
        try {
            requestToken = Utils.HMAC(requestToken, ProtectedURLHelper.getProtectionAlgorithmSecret(protectionAlgoType));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // Finally, add query parameters to the url param
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("randomString", randomString)
                .appendQueryParameter("requestTimestamp", requestTimestamp)
                .appendQueryParameter("requestToken", requestToken)
                .appendQueryParameter("subscriptionType", subscriptionType);
        // When the controller reports a non-empty current URL, that URL is passed along as
        // redirectURL.
        if (!Utils.isEmptyString(webWidgetController.getCurrentUrl())) {
            uriBuilder.appendQueryParameter("redirectURL", webWidgetController.getCurrentUrl());
        }
        Uri completeUri = uriBuilder.build();
        return completeUri.toString();
    }

    /**
     * Retrieves the base token used for the search request.
     *
     * @param applicationId    the application id.
     * @param requestTimeStamp the current time in milliseconds.
     * @param randomString     a random number.
     * @param subscriptionType "STORE", the editor subscription profile or "NONE".
     * @return the base token.
     */
    private static native String getBaseMCToken(String applicationId, String requestTimeStamp, String randomString, String subscriptionType);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The controller exists only after onViewCreated has run, so state saved before then holds
        // nothing from it.
        if (webWidgetController != null) {
            webWidgetController.saveStateToBundle(outState);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // History is cleared before reloading, so back navigation cannot return to pages loaded
        // under the previous subscription type.
        webWidgetController.clearHistory();
        // reload with new subscription information
        buildAndCallUrl();
    }

    @Override
    public void onDestroyView() {
        // The web page is torn down together with the view, while the EventBus registration lasts
        // until onDestroy.
        webWidgetController.destroyWebPage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
