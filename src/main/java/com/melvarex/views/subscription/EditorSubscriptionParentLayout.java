/*
 * Hosts a login subscription view and a logout subscription view in one frame and shows one at a
 * time. Both are found once after inflation and exposed through getters so the host can fill them
 * and set their callbacks.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.lemondedumulticoque.R;

public class EditorSubscriptionParentLayout extends FrameLayout {

    private View loginViewParent;
    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private View logoutViewParent;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    public EditorSubscriptionParentLayout(Context context) {
        super(context);
    }

    public EditorSubscriptionParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        loginViewParent = findViewById(R.id.login_parent_layout);
        editorSubscriptionLoginView = loginViewParent.findViewById(R.id.login_layout);
        logoutViewParent = findViewById(R.id.logout_parent_layout);
        editorSubscriptionLogoutView = logoutViewParent.findViewById(R.id.logout_layout);
    }

    public EditorSubscriptionLoginView getEditorSubscriptionLoginView() {
        return editorSubscriptionLoginView;
    }

    public EditorSubscriptionLogoutView getEditorSubscriptionLogoutView() {
        return editorSubscriptionLogoutView;
    }

    /**
     * Sets both parents in one call, so after it exactly one is VISIBLE and the other is GONE.
     */
    public void showLoginInterface(boolean isLoginInterface) {
        if (isLoginInterface) {
            loginViewParent.setVisibility(VISIBLE);
            logoutViewParent.setVisibility(GONE);
        } else {
            loginViewParent.setVisibility(GONE);
            logoutViewParent.setVisibility(VISIBLE);
        }
    }

    /**
     * Before the frame measures its children, both views get this layout's height as their minimum
     * height. The logout view raises its measured height to at least that value, and the login
     * view measures its free space against it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        editorSubscriptionLoginView.setMinimumHeight(height);
        editorSubscriptionLogoutView.setMinimumHeight(height);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
