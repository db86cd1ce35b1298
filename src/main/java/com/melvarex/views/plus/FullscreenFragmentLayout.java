/*
 * Stacks a toolbar at the top and a content view that fills the remaining height. The toolbar's
 * navigation button forwards presses to a weakly held BackPressedCallback. onFinishInflate finds
 * both children by id and wires the navigation listener, so setTitle and the measure and layout
 * passes need inflation to have finished.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.widget.BackPressedCallback;

import java.lang.ref.WeakReference;

public class FullscreenFragmentLayout extends ViewGroup {

    private Toolbar toolbar;
    private View contentLayout;
    /**
     * Weak, so this view does not keep the callback alive; the owner must hold its own reference,
     * or presses are dropped.
     */
    private WeakReference<BackPressedCallback> backPressedCallbackWeakReference;

    public FullscreenFragmentLayout(Context context) {
        super(context);
    }

    public FullscreenFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Built along with the view, before onFinishInflate, so it is ready to hand to the toolbar
     * there. When the reference is empty, a press does nothing.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (backPressedCallbackWeakReference.get() != null) {
            backPressedCallbackWeakReference.get().onBackButtonPressed();
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(onClickListener);
        contentLayout = findViewById(R.id.content_layout);
        // Starts empty so the listener has a reference to query. A callback set before this point
        // is replaced, so setBackPressedCallback must be called after inflation.
        backPressedCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBackPressedCallback(BackPressedCallback backPressedCallback) {
        backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (toolbar.getVisibility() == VISIBLE) {
            toolbar.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The content gets the full width and exactly the height the toolbar leaves, e.g. 1920 −
        // 168 = 1752px.
        contentLayout.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight - toolbar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left, top, right, bottom;

        if (toolbar.getVisibility() == VISIBLE) {
            left = 0;
            top = 0;
            right = left + toolbar.getMeasuredWidth();
            bottom = top + toolbar.getMeasuredHeight();

            toolbar.layout(left, top, right, bottom);
        }

        left = 0;
        // The content starts at the toolbar's bottom edge, so it sits directly beneath it.
        top = toolbar.getBottom();
        right = left + contentLayout.getMeasuredWidth();
        bottom = top + contentLayout.getMeasuredHeight();

        contentLayout.layout(left, top, right, bottom);
    }
}
