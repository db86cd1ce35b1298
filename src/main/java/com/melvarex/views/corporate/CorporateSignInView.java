/*
 * A sign-in screen that runs in one of two modes: a native form with title, description, login and
 * password fields, and an optional checkbox and forgotten-password link, or an embedded web login
 * widget. fillViewWithData picks the mode by whether the adapter carries a web login URL. In the
 * native form, the login button or the keyboard's Done action validates both fields and hands the
 * texts to a callback held through a weak reference. The forgotten-password link reports to the
 * same callback. onMeasure and onLayout give each visible mode the full size of this view and push
 * the native form's title down when there is spare height.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

public class CorporateSignInView extends ViewGroup {

	public interface CorporateSignInViewCallback {
		void onLoginAction(String login, String password);
		void onForgottenPasswordLinkClicked();
	}

	public static class CorporateSignInViewAdapter {
		public String corporateLogin;
		public String title;
		public String description;
		public String webLoginURL;
		public boolean isForgottenPasswordLinkVisible;
		public boolean isCheckboxVisible;
	}

	private View nativeLoginParentView;
	private View nativeLoginView;

	private TextView titleTextView;
	private TextView descriptionTextView;
	private EditText inputLogin;
	private EditText inputPassword;
	private TextInputLayout inputLayoutLogin;
	private TextInputLayout inputLayoutPassword;
	private TextView loginButtonTextView;
	private TextView forgottenPasswordTextView;
	private CheckBox checkbox;
	private ProgressBar loadingSpinner;

	private WebWidgetLayout webLoginView;

	/**
	 * Held weakly so this view does not keep its callback alive, so each use must check get() for
	 * null.
	 */
	private WeakReference<CorporateSignInViewCallback> corporateSignInViewCallbackWeakReference;

	public CorporateSignInView(Context context) {
		super(context);
	}

	public CorporateSignInView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CorporateSignInView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		nativeLoginParentView = findViewById(R.id.native_login_parent_layout);
		nativeLoginView = nativeLoginParentView.findViewById(R.id.native_login_layout);

		titleTextView = nativeLoginView.findViewById(R.id.corporate_sign_in_page_title);
		descriptionTextView = nativeLoginView.findViewById(R.id.corporate_sign_in_page_description);
		inputLayoutLogin = nativeLoginView.findViewById(R.id.input_layout_login);
		inputLogin = inputLayoutLogin.findViewById(R.id.input_login);
		inputLayoutPassword = nativeLoginView.findViewById(R.id.input_layout_password);
		inputPassword = inputLayoutPassword.findViewById(R.id.input_password);
		inputPassword.setOnEditorActionListener(onEditorActionListener);
		checkbox = nativeLoginView.findViewById(androidx.appcompat.R.id.checkbox);
		loginButtonTextView = nativeLoginView.findViewById(R.id.login_button);
		loginButtonTextView.setOnClickListener(onClickListener);

		loadingSpinner = nativeLoginView.findViewById(R.id.sign_in_loading_spinner);

		// Looked up from the whole view rather than from the native form, unlike the fields above.
		forgottenPasswordTextView = findViewById(R.id.forgotten_password_text_view);
		forgottenPasswordTextView.setOnClickListener(onClickListener);

		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

		// Starts as an empty reference so the listeners can call get() and see null before a
		// callback is set.
		corporateSignInViewCallbackWeakReference = new WeakReference<>(null);

		webLoginView = findViewById(R.id.web_login_layout);
	}

	public void fillViewWithData(CorporateSignInViewAdapter corporateSignInViewAdapter) {
		// An empty web URL selects the native form; otherwise the web widget is shown, and neither
		// branch hides the other view.
		if (Utils.isEmptyString(corporateSignInViewAdapter.webLoginURL)) {
			nativeLoginParentView.setVisibility(VISIBLE);

			titleTextView.setText(corporateSignInViewAdapter.title);
			descriptionTextView.setText(corporateSignInViewAdapter.description);

			if(!Utils.isEmptyString(corporateSignInViewAdapter.corporateLogin)) {
				// An empty stored login leaves whatever text the field already holds.
				inputLogin.setText(corporateSignInViewAdapter.corporateLogin);
			}

			// A false flag leaves the link's current visibility unchanged;
			// setForgottenPasswordLinkVisible can hide it.
			if (corporateSignInViewAdapter.isForgottenPasswordLinkVisible) {
				forgottenPasswordTextView.setVisibility(VISIBLE);
			}

			checkbox.setVisibility(corporateSignInViewAdapter.isCheckboxVisible ? VISIBLE: GONE);
		} else  {
			webLoginView.setVisibility(VISIBLE);

			// Without network the widget shows its offline message instead of loading the URL.
			if(Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
				webLoginView.showWebView();
				webLoginView.loadURL(corporateSignInViewAdapter.webLoginURL);
			} else {
				webLoginView.showOfflineMessage();
			}
		}

	}

	public void setCorporateSignInViewCallback(CorporateSignInViewCallback corporateSignInViewCallback) {
		corporateSignInViewCallbackWeakReference = new WeakReference<>(corporateSignInViewCallback);
	}

	public boolean isCheckboxChecked() {
		return checkbox.isChecked();
	}

	public void setLoaderVisible(boolean loaderVisible) {
		loadingSpinner.setVisibility(loaderVisible ? VISIBLE : GONE);
	}

	public void setForgottenPasswordLinkVisible(boolean visible) {
		forgottenPasswordTextView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setWebViewDelegate(WebWidgetLayout.WebViewDelegate webViewDelegate){
		webLoginView.setWebViewDelegate(webViewDelegate);
	}


	/**
	 * Only the Done action submits the form; returning false lets the editor still run its own
	 * handling of the action.
	 */
	private final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			triggerLoginAction();
		}
		return false;
	};

	/**
	 * Clicks are ignored while no callback is set, then dispatched by the clicked view's id.
	 */
	private final View.OnClickListener onClickListener = v -> {
		if (corporateSignInViewCallbackWeakReference.get() == null) {
			return;
		}

		if (v.getId() == R.id.login_button) {
			triggerLoginAction();
		} else if (v.getId() == R.id.forgotten_password_text_view) {
			corporateSignInViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
		}
	};

	private void triggerLoginAction() {
		// Because of the short-circuit, the password is checked only after the login passes, so at
		// most one field error is raised per attempt.
		if(validateLogin() && validatePassword()) {
			CorporateSignInViewCallback callback = corporateSignInViewCallbackWeakReference.get();
			if (callback != null) {
				// The raw texts are passed on untrimmed; trimming is used only for the emptiness
				// checks.
				callback.onLoginAction(inputLogin.getText().toString(), inputPassword.getText().toString());
			}
		}
	}

	private boolean validateLogin() {
		// Whitespace-only input counts as empty; on error the field gets focus, and on success its
		// error is turned off.
		if (inputLogin.getText().toString().trim().isEmpty()) {
			inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));
			requestFocus(inputLogin);
			return false;
		} else {
			inputLayoutLogin.setErrorEnabled(false);
			return true;
		}
	}

	private boolean validatePassword() {
		if (inputPassword.getText().toString().trim().isEmpty()) {
			inputLayoutPassword.setError(getContext().getString(R.string.password_empty_error));
			requestFocus(inputPassword);
			return false;
		} else {
			inputLayoutPassword.setErrorEnabled(false);
			return true;
		}
	}

	private void requestFocus(View view) {
		view.requestFocus();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Each visible mode is measured at exactly this view's size.
		if(nativeLoginParentView.getVisibility() == VISIBLE) {
			nativeLoginParentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
			// The form's minimum height is set after its parent has been measured in this pass.
			nativeLoginView.setMinimumHeight(height);
		}

		if(webLoginView.getVisibility() == VISIBLE) {
			webLoginView.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
		}

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(nativeLoginParentView.getVisibility() == VISIBLE) {
			final double alphaRatio = 0.381966011231047;
			// Estimated height of the form: the title, description, login, password block and
			// button heights plus six sub-margins, plus the checkbox and one more sub-margin when
			// the checkbox is visible.
			int contentHeight = titleTextView.getMeasuredHeight()
								+ descriptionTextView.getMeasuredHeight()
								+ inputLogin.getMeasuredHeight()
								+ inputLayoutPassword.getMeasuredHeight()
								+ loginButtonTextView.getMeasuredHeight()
								+ (int) (getResources().getDimension(R.dimen.ed_sub_margin) * 6)
								+ (checkbox.getVisibility() == VISIBLE ? checkbox.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.ed_sub_margin) : 0);

			if(contentHeight < nativeLoginParentView.getMeasuredHeight()) {
				// The spare height is multiplied by this fraction and used as the title's top
				// margin, e.g. height 1000 and content 600 give (int)(400 × 0.381966…) = 152px.
				int spaceTopMargin = (int) ((getMeasuredHeight() - contentHeight) * alphaRatio);
				MarginLayoutParams titleTextViewLayoutParams = (MarginLayoutParams) titleTextView.getLayoutParams();
				titleTextViewLayoutParams.topMargin = spaceTopMargin;
			} else {
				((MarginLayoutParams) titleTextView.getLayoutParams()).topMargin = (int) getResources().getDimension(R.dimen.ed_sub_margin);
			}

			nativeLoginParentView.layout(0, 0, r - l, b - t);
		}

		if(webLoginView.getVisibility() == VISIBLE) {
			// The web widget fills the whole view, like the native form.
			webLoginView.layout(0, 0, r - l, b - t);
		}

	}
}
