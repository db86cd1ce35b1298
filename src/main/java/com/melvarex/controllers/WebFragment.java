/*
 * Shows a full-screen dialog with a toolbar and a web widget that loads either inline HTML or a
 * resolved protected URL. Parameters given to newInstance live in a plain field. They are copied
 * into a retained child fragment and read back from it when the view is recreated; if none are
 * found, the dialog closes. The fragment is registered on EventBus from onCreate to onDestroy. It
 * reloads on unlock events and hands billing events to OnBillingEventAction. A weakly held
 * delegate is told when the dialog shows and is dismissed. Back presses go to the web history
 * first.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebFragment extends AppCompatDialogFragment {

    private OnBillingEventAction onBillingEventAction;
    /**
     * Held weakly so this fragment does not keep the delegate alive. onCreateView makes sure the
     * reference itself is non-null before the dialog listeners call get() on it.
     */
    private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference;
    private WebWidgetController webWidgetController;

    private Toolbar toolbar;

    private WebFragmentParams webFragmentParams;
    private WebFragmentDataHolder holder;

    /**
     * The parameters are set on the field, not the arguments bundle, so only this instance has
     * them until onViewCreated copies them into the retained holder.
     */
    public static WebFragment newInstance(WebFragmentParams webFragmentParams) {
        WebFragment webFragment = new WebFragment();
        webFragment.webFragmentParams = webFragmentParams;

        return  webFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Matched by the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        // setStyle has to run before the dialog is created; doing it in onCreate guarantees that.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);

        startDialogDataHolder();
    }

    /**
     *  Attaches a retained child fragment that keeps the web fragment parameters
     *  across configuration changes.
     */
    private void startDialogDataHolder() {
        holder = (WebFragmentDataHolder) getChildFragmentManager().findFragmentByTag(
                WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG);

        // A holder found by its tag is reused, so after recreation the earlier parameters are
        // still reachable.
        if (holder == null) {
            holder = new WebFragmentDataHolder();

            getChildFragmentManager().beginTransaction()
                    .add(holder, WebFragmentDataHolder.WEB_FRAGMENT_DATA_HOLDER_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.full_screen_web_fragment_layout, container, false);
        WebWidgetLayout webWidgetLayout = fragmentView.findViewById(R.id.web_widget_layout);
        toolbar = fragmentView.findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(navigationOnClickListener);

        // Uses the activity as context; the controller performs UI actions for intercepted links
        // with it as base context.
        webWidgetController = new WebWidgetController(requireActivity(), webWidgetLayout);

        onBillingEventAction = new OnBillingEventAction(requireContext());
        // Starts with an empty reference so get() returns null, unless a delegate was set before
        // the view was created.
        if (dialogFragmentDelegateWeakReference == null) {
            dialogFragmentDelegateWeakReference = new WeakReference<>(null);
        }

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState == null) {
            /** Save parameters inside holder in order
             *  to use them after the view has been recreated.
             */
            holder.webFragmentParams = webFragmentParams;

        } else {
            /** Restore parameters from the retained holder
             */
            webFragmentParams = holder.webFragmentParams;
        }

        // A holder rebuilt after the process was killed has no parameters, which are not saved: the
        // dialog is closed.
        if (webFragmentParams == null) {
            dismissAllowingStateLoss();
            return;
        }

        // The title is read from the holder, which by now holds the same parameters as the field
        // in both branches above.
        toolbar.setTitle(holder.webFragmentParams.getTitle());

        // The share menu is added only when a shared URL exists, so shareTextUrl is reachable only
        // in that case.
        if (!Utils.isEmptyString(webFragmentParams.getSharedURL())) {
            toolbar.inflateMenu(R.menu.toolbar_share_colored_menu);
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }

        callUrl();
    }

    /**
     *  Passes new parameters to the WebFragment which is still displayed and reloads it.
     */
    public void updateWebFragmentParams(WebFragmentParams webFragmentParams) {
        // The field and the holder are updated together, so a later view recreation does not
        // restore the old parameters. The holder must already exist, which means this is valid
        // only after onCreate.
        this.webFragmentParams = holder.webFragmentParams = webFragmentParams;

        callUrl();
    }

    private final View.OnClickListener navigationOnClickListener = clickedView -> dismiss();

    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = menuItem -> {
        shareTextUrl();
        // Returning false reports the menu click as not consumed.
        return false;
    };

    private void shareTextUrl() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_action));

        // The share text is share_article_title formatted with the title and then the shared URL.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_article_title,
                                                                                 webFragmentParams.getTitle(),
                                                                                 webFragmentParams.getSharedURL()));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.select_app_to_share)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the web widget first. If the web view can go back, it navigates one
        // page back and the dialog stays open. Only when there is no history does the default
        // handling close the dialog.
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!webWidgetController.isBackPressedEventIntercepted()) {
                    super.onBackPressed();
                }
            }
        };

        // The delegate is read when the dialog is shown, so a delegate set after the dialog was
        // created is still notified.
        dialog.setOnShowListener(dialogInterface -> {
            if (dialogFragmentDelegateWeakReference.get() != null) {
                dialogFragmentDelegateWeakReference.get().onShowDialog();
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        webWidgetController.resumeWebPage();
    }

    @Override
    public void onPause() {
        webWidgetController.pauseWebPage();

        super.onPause();
    }

    public void setDialogFragmentDelegate(DialogFragmentDelegate dialogFragmentDelegate) {
        // Replaces any earlier delegate; the show and dismiss handlers read it at event time.
        dialogFragmentDelegateWeakReference = new WeakReference<>(dialogFragmentDelegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // The editor subscription screen is closed even while this fragment is paused; only the
        // progress message depends on being resumed.
        Utils.closeEditorSubscriptionScreen(requireActivity());

        // Dismiss waiting progress only if fragment is not paused
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        // History is cleared before the optional reload, so back presses cannot return to pages
        // loaded before the unlock.
        webWidgetController.clearHistory();

        // Parameters that handle unlock events themselves skip the reload; otherwise callUrl loads
        // the content again.
        if (!webFragmentParams.isUnlockContentEventHandled()) {
            callUrl();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing events that arrive while the fragment is not resumed are dropped, not queued.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, requireView());
        }
    }

    private void callUrl() {
        // Inline HTML takes precedence; otherwise the protected URL is resolved again on each
        // load. The HTML is always passed on, so parameters without it clear earlier HTML.
        if (Utils.isEmptyString(webFragmentParams.getHtmlData())) {
            webWidgetController.setUrl(webFragmentParams.getProtectedURLResolver().resolveProtectedUrl());
        }
        webWidgetController.setHtmlData(webFragmentParams.getHtmlData());

        webWidgetController.loadWebView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        dialog.cancel();

        if (dialogFragmentDelegateWeakReference.get() != null) {
            dialogFragmentDelegateWeakReference.get().onDismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // The web page is destroyed before super.onDestroyView, just as onPause pauses it before
        // super.onPause.
        webWidgetController.destroyWebPage();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * A fragment with no UI that only carries the parameters. setRetainInstance keeps the same
     * instance, and so its field, across configuration changes, but not across process death.
     */
    public static class WebFragmentDataHolder extends Fragment {
        private static final String WEB_FRAGMENT_DATA_HOLDER_TAG = "web_fragment_data_holder" ;
        private WebFragmentParams webFragmentParams ;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }
    }
}
