/*
 * Shows a horizontally scrolling row of tappable text shortcuts, each carrying a box tag. addLink
 * inflates one item into the inner row found in initView, and taps are forwarded with that tag to
 * a weakly held callback. onLayout widens the row to the scroll view's width whenever its content
 * is narrower.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.lemondedumulticoque.R;

import java.lang.ref.WeakReference;

public class RubricShortcutsView extends HorizontalScrollView
{
    private LinearLayoutCompat horizontalLinearLayout;
    /**
     * Held weakly so the view does not keep its host alive; when nothing was set or the referent
     * has been collected, clicks are dropped silently.
     */
    private WeakReference<RubricShortcutsViewCallback> rubricShortcutsViewCallbackWeakReference;

    /**
     * Shared by every shortcut; the tag it reports is the boxTag string set on the tapped item in
     * addLink.
     */
    private final OnClickListener onClickListener = view -> {

        if (rubricShortcutsViewCallbackWeakReference.get() != null)
            rubricShortcutsViewCallbackWeakReference.get().onLinkClicked(view.getTag().toString());
    };

    public RubricShortcutsView(Context context)
    {
        super(context);
        initView();
    }

    public RubricShortcutsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public RubricShortcutsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.overview_rubric_shortcuts_layout, this, true);

        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        horizontalLinearLayout = findViewById(R.id.shortcuts_layout);

        // Starts as an empty reference so the click listener can call get() without first checking
        // the field for null.
        rubricShortcutsViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setRubricShortcutsViewCallback(RubricShortcutsViewCallback rubricShortcutsViewCallback)
    {
        rubricShortcutsViewCallbackWeakReference = new WeakReference<>(rubricShortcutsViewCallback);
    }

    public void addLink(String boxTag, String linkTitle)
    {
        // Not attached on inflation, since a HorizontalScrollView holds a single child; the item
        // is added to the inner row below instead.
        FrameLayout shortcutTextViewLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.shortcut_text_view, this, false);
        TextView titleTextView = shortcutTextViewLayout.findViewById(R.id.text_view);
        titleTextView.setText(linkTitle);
        shortcutTextViewLayout.setTag(boxTag);
        shortcutTextViewLayout.setOnClickListener(onClickListener);
        horizontalLinearLayout.addView(shortcutTextViewLayout);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        int scrollViewWidth = r - l;
        // Only a row narrower than the scroll view is laid out again: 300 px of items in a 400 px
        // view now spans 0 to 400, while a wider row keeps its measured width and scrolls.
        if (scrollViewWidth > horizontalLinearLayout.getMeasuredWidth())
            horizontalLinearLayout.layout(0, 0, scrollViewWidth, horizontalLinearLayout.getMeasuredHeight());
    }

    public interface RubricShortcutsViewCallback
    {
        void onLinkClicked(String boxTag);
    }
}
