/*
 * Builds a vertical login form that a host fills with a title and description, then reports login,
 * forgotten-password and create-account actions through a weakly held callback. Child views are
 * looked up once in onFinishInflate, so every other method assumes inflation has finished. A login
 * is sent only after both trimmed fields pass the empty checks, and a shared text watcher clears
 * error states as the user types. Each layout pass recomputes the title's top margin so that short
 * content sits lower in the available height.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

/**
 * Extends LinearLayoutCompat, so the parent class stacks the children and this class only adjusts
 * the title's top margin before that happens.
 */
public class EditorSubscriptionLoginView extends LinearLayoutCompat {

    private TextView titleTextView;
    private TextView descriptionTextView;

    private TextInputLayout inputLayoutLogin;
    private EditText inputLogin;

    private TextInputLayout inputLayoutPassword;
    private EditText inputPassword;

    private TextView loginButtonTextView;

    private ProgressBar loadingSpinner;

    private TextView forgottenPasswordTextView;

    private TextView createAccountTextView;

    /**
     * Held weakly, so this view does not keep the host alive; the host must keep its own
     * reference, or the listeners will read null and do nothing.
     */
    private WeakReference<EditorSubscriptionLoginViewCallback> editorSubscriptionLoginViewCallbackWeakReference;

    public EditorSubscriptionLoginView(Context context) {
        super(context);
    }

    public EditorSubscriptionLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.editor_subscription_page_title);
        descriptionTextView = findViewById(R.id.editor_subscription_page_description);

        inputLayoutLogin = findViewById(R.id.input_layout_login);
        inputLogin = inputLayoutLogin.findViewById(R.id.input_login);
        // One watcher serves both fields and rechecks both of them on every edit.
        inputLogin.addTextChangedListener(textWatcher);

        inputLayoutPassword = findViewById(R.id.input_layout_password);
        inputPassword = inputLayoutPassword.findViewById(R.id.input_password);
        inputPassword.addTextChangedListener(textWatcher);
        // Only the password field can submit from the keyboard; the login field has no action
        // listener.
        inputPassword.setOnEditorActionListener(onEditorActionListener);

        loginButtonTextView = findViewById(R.id.login_button);
        loginButtonTextView.setOnClickListener(onClickListener);

        loadingSpinner = findViewById(R.id.loading_spinner);

        forgottenPasswordTextView = findViewById(R.id.forgotten_password_text_view);
        forgottenPasswordTextView.setOnClickListener(onClickListener);

        createAccountTextView = findViewById(R.id.create_account_button);
        createAccountTextView.setOnClickListener(onClickListener);

        // Asks the input method to hide any keyboard open for this view's window token.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        // Starts with an empty reference rather than null, so the listeners can call get() before
        // a callback is set and read null instead of failing on the reference itself.
        editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Copies the adapter's texts into the header. The two flags can only show the optional links:
     * a false flag leaves the current visibility as it is, so hiding a link needs the setters
     * below.
     */
    public void fillViewWithData(EditorSubscriptionLoginViewAdapter editorSubscriptionLoginViewAdapter) {
        titleTextView.setText(editorSubscriptionLoginViewAdapter.title);
        descriptionTextView.setText(editorSubscriptionLoginViewAdapter.description);
        if (editorSubscriptionLoginViewAdapter.isForgottenPasswordLinkVisible) {
            forgottenPasswordTextView.setVisibility(VISIBLE);
        }
        if (editorSubscriptionLoginViewAdapter.isCreateAccountButtonVisible) {
            createAccountTextView.setVisibility(VISIBLE);
        }
    }

    public void setEditorSubscriptionLoginViewCallback(EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback) {
        this.editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLoginViewCallback);
    }

    public void setLoaderVisible(boolean isVisible) {
        loadingSpinner.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setForgottenPasswordLinkVisible(boolean isForgottenPasswordLinkVisible) {
        forgottenPasswordTextView.setVisibility(isForgottenPasswordLinkVisible ? VISIBLE : GONE);
    }

    public void setCreateAnAccountButtonVisible(boolean isCreateAnAccountButtonVisible) {
        createAccountTextView.setVisibility(isCreateAnAccountButtonVisible ? VISIBLE : GONE);
    }

    /**
     * Checks the login before the password, so an empty login is reported and focused while the
     * password stays unchecked. Only when both pass are the trimmed values handed to the callback,
     * and both callers confirm a callback is set before calling this.
     */
    private void triggerLoginAction() {
        if (!validateLogin()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }

        editorSubscriptionLoginViewCallbackWeakReference.get().onLoginAction(inputLogin.getText().toString().trim(), inputPassword.getText().toString().trim());
    }

    /**
     * Treats whitespace-only input as empty; on success it turns the error state off so that an
     * earlier message disappears.
     */
    private boolean validateLogin() {
        if (inputLogin.getText().toString().trim().isEmpty()) {
            inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));
            requestFocus(inputLogin);
            return false;
        } else {
            inputLayoutLogin.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same rule as validateLogin, applied to the password field with its own error message.
     */
    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getContext().getString(R.string.password_empty_error));
            requestFocus(inputPassword);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private void requestFocus(View view) {
        view.requestFocus();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sums the measured heights of the children that are always shown, plus six margins; each
        // visible optional link adds its own height and one more margin.
        int totalHeight = titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + inputLayoutLogin.getMeasuredHeight() + inputLayoutPassword.getMeasuredHeight() + loginButtonTextView.getMeasuredHeight();
        totalHeight += (int) (getResources().getDimension(R.dimen.ed_sub_margin) * 6);
        if (forgottenPasswordTextView.getVisibility() == VISIBLE) {
            totalHeight += forgottenPasswordTextView.getMeasuredHeight();
            totalHeight += (int) getResources().getDimension(R.dimen.ed_sub_margin);
        }
        if (createAccountTextView.getVisibility() == VISIBLE) {
            totalHeight += createAccountTextView.getMeasuredHeight();
            totalHeight += (int) getResources().getDimension(R.dimen.ed_sub_margin);
        }

        // Push the content down so the free space is split along the golden ratio
        if (totalHeight < getMeasuredHeight()) {
            // Example: with a measured height of 1800 px and content totalling 1200 px, the 600 px
            // of free space gives a top margin of (int)(600 × 0.381966) = 229 px.
            int margin = (int) ((getMeasuredHeight() - totalHeight) * 0.381966011231047);
            ((ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams()).topMargin = margin;
        } else {
            ((ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams()).topMargin = (int) getResources().getDimension(R.dimen.ed_sub_margin);
        }

        // Runs after the margin is set, so the LinearLayout placement in this same pass already
        // uses the new top margin.
        super.onLayout(changed, l, t, r, b);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        // Clears the error only on fields that now contain text; emptying a field raises no error
        // until the next login attempt.
        @Override
        public void afterTextChanged(Editable editable) {
            if (!Utils.isEmptyString(inputLogin.getText().toString())) {
                inputLogin.setError(null);
                inputLayoutLogin.setErrorEnabled(false);
            }

            if (!Utils.isEmptyString(inputPassword.getText().toString())) {
                inputPassword.setError(null);
                inputLayoutPassword.setErrorEnabled(false);
            }
        }
    };

    /**
     * Returns false in every case, so the keyboard action still gets its default handling after
     * any login attempt. Nothing happens until a callback is set.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, event) -> {
        if (editorSubscriptionLoginViewCallbackWeakReference.get() == null) {
            return false;
        }

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            triggerLoginAction();
        }
        return false;
    };

    /**
     * Routes the three clickable children by view id; every click is ignored while no callback is
     * set.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (editorSubscriptionLoginViewCallbackWeakReference.get() == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.login_button:
                triggerLoginAction();
                break;
            case R.id.forgotten_password_text_view:
                editorSubscriptionLoginViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
                break;
            case R.id.create_account_button:
                editorSubscriptionLoginViewCallbackWeakReference.get().onCreateAccountButtonClicked();
                break;
        }
    };

    /**
     * Implemented by the host; onLoginAction receives the trimmed login and password.
     */
    public interface EditorSubscriptionLoginViewCallback {
        void onLoginAction(String email, String password);

        void onForgottenPasswordLinkClicked();

        void onCreateAccountButtonClicked();
    }

    /**
     * Plain data holder that fillViewWithData reads once; changing it later has no effect on the
     * view.
     */
    public static class EditorSubscriptionLoginViewAdapter {
        public String title;
        public String description;
        public boolean isForgottenPasswordLinkVisible;
        public boolean isCreateAccountButtonVisible;
    }
}
