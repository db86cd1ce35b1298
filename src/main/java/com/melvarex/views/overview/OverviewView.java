/*
 * Builds a screen from a toolbar with three menu items, a vertical content container that callers
 * fill at run time, and a progress bar that this view places itself. onFinishInflate looks up
 * every child and menu item, so it must run before any other method is called. Menu clicks are
 * passed to a callback that is held only weakly. Adding and removing content is posted to the
 * message queue rather than done at once. onMeasure stretches short content to the height of its
 * parent, and onLayout can then push the last child down to the golden-section point once
 * centerContent has been called.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

public class OverviewView extends CoordinatorLayout {

    public interface OverviewViewCallback {
        void onEditorLoginButtonClicked();
        void onSearchButtonClicked();
        void onCorporateConnectionButtonClicked();
    }

    private LinearLayoutCompat contentView;
    private ProgressBar progressBar;
    private View parentContentView;
    /**
     * Set by centerContent and cleared by clearOverview; onLayout reads it on every pass.
     */
    private boolean isContentCentered;
    private MenuItem searchMenuItem, corporateMenuItem;
    private MenuItem loginMenuItem;

    /**
     * Weak, so this view does not keep the callback's owner alive; get() returns null once that
     * owner has been collected.
     */
    private WeakReference<OverviewViewCallback> overviewViewCallbackWeakReference;

    /**
     * Returns false in every branch, so the toolbar treats each click as unhandled; ids that match
     * none of the three items are ignored, and nothing happens while no callback is set.
     */
    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = item -> {
        if(overviewViewCallbackWeakReference.get() == null) return false;

        if(item.getItemId() == R.id.action_login){
            overviewViewCallbackWeakReference.get().onEditorLoginButtonClicked();
        }else if(item.getItemId() == R.id.action_search){
            overviewViewCallbackWeakReference.get().onSearchButtonClicked();
        }else if(item.getItemId() == R.id.action_corporate){
            overviewViewCallbackWeakReference.get().onCorporateConnectionButtonClicked();
        }
        return false;
    };

    public OverviewView(Context context) {
        super(context);
    }

    public OverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // All three items start hidden and only appear through the set...Visible methods.
        toolbar.inflateMenu(R.menu.toolbar_overview_menu);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);

        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        searchMenuItem.setVisible(false);

        loginMenuItem = toolbar.getMenu().findItem(R.id.action_login);
        loginMenuItem.setVisible(false);

        corporateMenuItem = toolbar.getMenu().findItem(R.id.action_corporate);
        corporateMenuItem.setVisible(false);
        // On tablets, and on phones in portrait, the scroll flags are cleared so the toolbar stays
        // in place instead of scrolling away; phones in landscape keep the flags from the layout.
        // The cast needs the toolbar's parent to be an AppBarLayout.
        if(getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams appbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            appbarLayoutParams.setScrollFlags(0);
        }

        parentContentView = findViewById(R.id.parent_content_view);
        contentView = findViewById(R.id.content_view);
        progressBar = findViewById(R.id.progress_bar);

        // An empty reference rather than null, so the click listener can call get() safely before
        // any callback is set.
        overviewViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setOverviewViewCallback(OverviewViewCallback overviewViewCallback) {
        overviewViewCallbackWeakReference = new WeakReference<>(overviewViewCallback);
    }

    /**
     * Posted, so the add runs on the UI thread after the current message; calls made on one thread
     * are queued in order, which keeps the order of children and spacers.
     */
    public void addChildView(View view){
        post(() -> contentView.addView(view));
    }

    public void removeChildViewWithTag(String tag) {
        post(() -> {
            // Searches the whole OverviewView tree, not only contentView, and takes the first view
            // that carries the tag.
            View viewToRemove = findViewWithTag(tag);
            contentView.removeView(viewToRemove);
        });
    }

    public void addSpaceBetweenViews() {
        Space space = new Space(getContext());
        // A blank 10dp by 10dp square added through the same posted path as any other child.
        space.setLayoutParams(new ViewGroup.LayoutParams(Utils.convertDpToPx(getContext(), 10), Utils.convertDpToPx(getContext(), 10)));
        addChildView(space);
    }

    public void setEditorSubscriptionButtonVisible(boolean editorSubscriptionVisible){
        loginMenuItem.setVisible(editorSubscriptionVisible);
    }

    public void setSearchButtonVisible(boolean isSearchButtonVisible){
        searchMenuItem.setVisible(isSearchButtonVisible);
    }

    public void setCorporateSignInButtonVisible(boolean isCorporateSignInButtonVisible){
        corporateMenuItem.setVisible(isCorporateSignInButtonVisible);
    }

    public void centerContent(){
        // Only sets the flag and requests no layout; it takes effect on the next layout pass.
        isContentCentered = true;
    }

    public void clearOverview() {
        // The removal is queued but the flag is cleared at once, so a layout pass that runs before
        // the posted removal already skips the centering.
        post(() -> contentView.removeAllViews());
        isContentCentered = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // After the normal measure, content shorter than its parent is measured again at exactly
        // the parent's height, so the golden-section margin is based on the full visible height;
        // for example, a parent of 1000px and content of 600px gives content of 1000px, while
        // taller content keeps its own height.
        if(contentView.getMeasuredHeight() < parentContentView.getMeasuredHeight()){
            contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Centered horizontally. Vertically, the action bar height is subtracted before halving;
        // for example, a height of 1000, a bar of 100 and an action bar of 150 give a top of (1000
        // - 100 - 150) / 2 = 375.
        int left = (r - l - progressBar.getMeasuredWidth()) / 2;
        int top = (b - t - progressBar.getMeasuredHeight() - Utils.getActionBarHeight(getContext())) / 2;
        int right = left + progressBar.getMeasuredWidth();
        int bottom = top + progressBar.getMeasuredHeight();

        progressBar.layout(left, top, right, bottom);

        // Skipped while contentView has no child. setLayoutParams
        // requests another layout, which recomputes the same margin.
        if (isContentCentered && contentView.getChildCount() > 0){
            // Only the last child is moved; earlier children keep their margins.
            View viewAtBottom = contentView.getChildAt(contentView.getChildCount() - 1);
            // Centers the last child on the golden-section point of the content height
            int viewAtBottomTopMargin = (int) (contentView.getMeasuredHeight() * 0.381966011231047) - viewAtBottom.getMeasuredHeight() / 2;
            LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) viewAtBottom.getLayoutParams();
            // Replaces all four margins, so any left, right or bottom margin the child had is set
            // to zero.
            params.setMargins(0, viewAtBottomTopMargin, 0, 0);
            viewAtBottom.setLayoutParams(params);
        }
    }
}
