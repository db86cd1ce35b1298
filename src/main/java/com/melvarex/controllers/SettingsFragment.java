package com.melvarex.controllers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.StorageOptionHelper;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Allows a user to check and edit his/her settings and preferences
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared preferences object for getting access to user preferences
     */
    private SharedPreferences userPrefs;

    /**
     * Indicates whether push notifications are activated or not
     */
    private SwitchPreferenceCompat activatePushPref;

    /**
     * References object helping active the transfer of downloaded content
     * to the external storage
     */
    private StorageOptionHelper storageOptionHelper;

    /**
     * Task id for transfer started
     */
    public static final String TRANSFER_STARTED_TASK_ID = "transfer_started_task";

    /**
     * Task id for transfer completed
     */
    public static final String TRANSFER_COMPLETED_TASK_ID = "transfer_completed_task";

    /**
     * These keys must match R.xml.app_preferences. The click and change listeners compare against
     * them.
     */
    private static final String ACTIVATE_PUSH = "activate_push";
    private static final String WIFI_ONLY = "wifi_only";
    private static final String EXTERNAL_STORAGE = "external_storage";
    private static final String TRANSFER_CONTENT = "transfer_content";
    private static final String APPLICATION_UUID = "application_uuid";

    private Preference transferContentPref;
    private SwitchPreferenceCompat externalStoragePref;
    private boolean externalStorageActivated;
    private View parentView;
    private WorkerFragment workerFragment;

    /**
     * Receive preference clicks
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListener = preference -> {
        if (TextUtils.equals(preference.getKey(), ACTIVATE_PUSH)) {
            //Check whether notifications are disabled from system
            if (isNotificationDisabledFromSystem()) {
                // Only the system-disabled case is handled on click. Changes to the switch value
                // are handled in onSharedPreferenceChanged.
                displayAuthoriseNotificationDialog();
            }

        } else if (TextUtils.equals(preference.getKey(), TRANSFER_CONTENT)) {

            // externalStorageActivated holds the value last read by
            // setTransferContentActionMessage, so the message follows the current switch state.
            int messageToDisplay = externalStorageActivated ? R.string.move_to_external_storage_message : R.string.move_to_internal_storage_message;
            storageOptionHelper.showContentTransferDialog(messageToDisplay, parentView);
        } else if (TextUtils.equals(preference.getKey(), APPLICATION_UUID)) {
            //Copy UUID to clip board
            ClipboardManager clipboardManager = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(getString(R.string.uuid), getUUID());
            clipboardManager.setPrimaryClip(clipData);

            Toast.makeText(requireContext(), getString(R.string.saved_to_clip_board), Toast.LENGTH_SHORT).show();
        }
        // Returning false leaves the click unconsumed, so any intent or fragment attached to the
        // preference still runs.
        return false;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        workerFragment = WorkerFragment.getWorkerFragment();

        //Adding the preferences from resource file
        addPreferencesFromResource(R.xml.app_preferences);

        //Obtain access to user defined preferences via the PreferenceManager
        userPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        //Set up a listener for user prefs: This is so we can get callback for changes
        //to user prefs
        userPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Obtain access to view and assign it to a class variable. This will be used via a SnackBar
        parentView = view;

        //This allows us access to utility to help transfer content
        storageOptionHelper = new StorageOptionHelper(requireContext());

        activatePushPref = findPreference(ACTIVATE_PUSH);
        // This fails fast if the preference XML has no activate_push entry.
        Objects.requireNonNull(activatePushPref).setOnPreferenceClickListener(onPreferenceClickListener);

        //Configure external storage option for devices supporting external storage
        configureExternalStorageOption();

        //Set up app UUID information
        configureAppUUIDInfo();
    }

    /**
     * Set up the external storage option depending on whether it is supported or not
     */
    private void configureExternalStorageOption() {
        externalStoragePref = findPreference(EXTERNAL_STORAGE);
        transferContentPref = findPreference(getString(R.string.transfer_content_key_name));

        //Set up the label for this pref so it is either transfer contents to internal
        //or external storage depending on which one is activated.
        setTransferContentActionMessage();

        //Set up on click listener so we can catch clicks on the content transfer pref
        transferContentPref.setOnPreferenceClickListener(onPreferenceClickListener);

        // At least two root directories count as external storage being present. One root
        // directory means internal storage only.
        boolean hasExternalStorage = GenericMagDataHolder.getSharedInstance().getAllRootDirectories().size() >= 2;

        //To know whether or not we can move content to external storage, we must have an external
        //storage available
        if (!hasExternalStorage) {
            //The external storage option must remain disabled so content cannot be moved
            externalStoragePref.setChecked(false);
            setExternalStorageEnabled(false);

        } else {
            //We have an external storage. However, in the scenario where the transfer of content will
            //still be in progress but the user might navigate back to this fragment we should prevent
            //action for re-transfer. So let's check if the worker is still transferring content.
            if (workerFragment.isTransferringAppFiles()) {
                //We must prevent further action
                setExternalStorageEnabled(false);
                storageOptionHelper.showTransferInProgressMessage(parentView);
            }
        }
    }

    /**
     * Method to enable/disable the external storage preference and the content transfer action.
     * When components are disabled, the content cannot be transferred and when they are enabled,
     * content transfer can
     * @param isEnabled Whether to enable or disable components.
     */
    private void setExternalStorageEnabled(boolean isEnabled) {
        externalStoragePref.setEnabled(isEnabled);
        transferContentPref.setEnabled(isEnabled);
    }

    /**
     * Retrieve the application UUID and configure UI to display the information
     */
    private void configureAppUUIDInfo() {
        Preference applicationUuidPref = findPreference(getString(R.string.application_uuid_key_name));

        SpannableString applicationUUID = new SpannableString(getUUID());
        // The underline spans the whole id, from index 0 to its length.
        applicationUUID.setSpan(new UnderlineSpan(), 0, applicationUUID.length(), 0);

        Objects.requireNonNull(applicationUuidPref);
        applicationUuidPref.setSummary(applicationUUID);
        applicationUuidPref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * Retrieve the android UUID for this user.
     * @return The Android ID of this device.
     */
    private String getUUID() {
        // ANDROID_ID is a per-device identifier. Since API 26 it is also scoped per app signing
        // key and user.
        return Settings.Secure.getString(requireContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onStart() {
        // This is re-checked each time the screen starts, for example after returning from the
        // system notification settings.
        super.onStart();

        //Check whether the user has authorised notification or not
        configureActivatePushOption();
    }

    /**
     * Helper method to configure status of the activate push option. If device notification system
     * is disabled, the user pref must exhibit this by having this option switched off.
     */
    private void configureActivatePushOption() {
        //Check whether notifications are disabled from system
        if (isNotificationDisabledFromSystem()) {
            // The switch is only ever forced off here. It is not switched back on when the system
            // setting is re-enabled.
            activatePushPref.setChecked(false);
        }
    }

    /**
     * Helper to check whether notifications are disabled from system or not
     * @return True if notifications have been disabled from system settings and false otherwise
     */
    private boolean isNotificationDisabledFromSystem() {
        // When detached there is no context, and notifications are treated as enabled.
        if (getContext() == null) {
            return false;
        }

        return !NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
    }

    /**
     * Displays a dialog message asking the user to authorise push notifications. The user should
     * redirected to the system activity to perform the activation.
     */
    private void displayAuthoriseNotificationDialog() {

        //Build the dialog
        MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                .withTitle(getString(R.string.app_name)).withMessage(getString(R.string.authorise_notification));

        materialDialogBuilder.setPositiveButton(R.string.activate, () -> {
         Intent intent = new Intent();
         // Both branches use the same action and differ only in extras. API 26 and later read
         // EXTRA_APP_PACKAGE; older releases read app_package and app_uid.
         if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
             intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
         } else {
             intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
             intent.putExtra("app_package", requireActivity().getPackageName());
             intent.putExtra("app_uid", requireActivity().getApplicationInfo().uid);
         }
         startActivity(intent);
        });

        materialDialogBuilder.setNegativeButton(R.string.cancel);

        //Show the dialog
        materialDialogBuilder.build().showDialog();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent workerEvent) {
        if (TextUtils.equals(workerEvent.getTaskId(), TRANSFER_STARTED_TASK_ID)) {
            //For transfer started, we must disable the external storage activation switch
            //so any further attempt to transfer cannot be done.
            setExternalStorageEnabled(false);

        } else if (TextUtils.equals(workerEvent.getTaskId(), TRANSFER_COMPLETED_TASK_ID)) {
            //We must enable the external storage activation switch again and let the helper
            //handle the transfer completion.
            setExternalStorageEnabled(true);
            // Re-enabling comes first, so the helper's completion handling runs with the controls
            // usable again.
            storageOptionHelper.handleContentTransferCompletion(parentView);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        //Receives a callback whenever a shared pref changes
        if (TextUtils.equals(key, ACTIVATE_PUSH)) {
            //Check whether notifications are disabled from system
            if (isNotificationDisabledFromSystem()) {
                // While system notifications are off, AppParameters is left unchanged.
                // setChecked(false) re-enters this listener only if the value actually changed,
                // and that second pass also returns here.
                activatePushPref.setChecked(false);
                return;
            }

            // If the key is missing, push counts as enabled, so PUSH_DISABLED is false.
            AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(key, true);

            //Report activation status as a user property
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "desactivé" : "activé");

            //Notify that the push activation status has changed
            EventBus.getDefault().post(new PushActivationEvent());

        } else if (TextUtils.equals(key, WIFI_ONLY)) {
            // If the key is missing, downloads are allowed on any network.
            AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(key, false);

        } else if (TextUtils.equals(key, EXTERNAL_STORAGE)) {
            updateExternalStorageOption();
        }
    }

    /**
     * Called when user has either activated or deactivated the use of external storage.
     */
    private void updateExternalStorageOption() {
        // The order matters. File paths are rebuilt first, then the worker resolves the issue
        // path, and only then is the stored-issues map rebuilt in the background against the new
        // location.
        GenericMagDataHolder.getSharedInstance().setupFilePaths();
        workerFragment.resolveIssueFilePath();
        workerFragment.launchBackgroundTask("refresh_library_task", () -> {
            //Recreate a new hash map of downloaded issues.
            LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
        });

        // This also refreshes externalStorageActivated, which the transfer click reads.
        setTransferContentActionMessage();
    }

    /**
     * Helper method to set up the content transfer pref so it reflects the same status
     * as the external storage option pref. When the external storage option is activated,
     * and should have an action which would allow the user to transfer their contents
     * to it. When deactivated, clicking this pref should cause content to be moved to
     * internal storage.
     */
    private void setTransferContentActionMessage() {
        //What is the external storage pref status?
        externalStorageActivated = userPrefs.getBoolean(EXTERNAL_STORAGE, false);

        transferContentPref.setSummary(externalStorageActivated ? R.string.move_to_external_storage : R.string.move_to_internal_storage);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        userPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
