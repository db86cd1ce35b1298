/*
 * Holds the sign-in view and a sign-out container as children and shows exactly one of them at a
 * time through showLoginInterface. onFinishInflate resolves both children from the inflated
 * layout. It must therefore have run before showLoginInterface, the getters or onMeasure are used,
 * or those fields are still null. Before each measure pass, the sign-out view's minimum height is
 * set to the height offered to this layout, so the sign-out content is at least as tall as the
 * frame.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.lemondedumulticoque.R;

public class CorporateAccountParentLayout extends FrameLayout {

	private CorporateSignInView corporateSignInView;

	private View logoutViewParent;
	private CorporateSignOutView corporateSignOutView;

	public CorporateAccountParentLayout(Context context) {
		super(context);
	}

	public CorporateAccountParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CorporateAccountParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		corporateSignInView = findViewById(R.id.login_parent_layout);

		logoutViewParent = findViewById(R.id.logout_parent_layout);
		// The sign-out view is looked up inside its container, while showLoginInterface toggles
		// the container itself.
		corporateSignOutView = logoutViewParent.findViewById(R.id.logout_layout);
	}

	public CorporateSignInView getCorporateSignInView() {
		return corporateSignInView;
	}

	public CorporateSignOutView getCorporateSignOutView() {
		return corporateSignOutView;
	}

	public void showLoginInterface(boolean isVisible) {
		if(isVisible) {
			corporateSignInView.setVisibility(VISIBLE);
			logoutViewParent.setVisibility(GONE);
		} else {
			corporateSignInView.setVisibility(GONE);
			logoutViewParent.setVisibility(VISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The minimum height is set before FrameLayout measures its children, so it already
		// applies in this pass.
		corporateSignOutView.setMinimumHeight(height);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
