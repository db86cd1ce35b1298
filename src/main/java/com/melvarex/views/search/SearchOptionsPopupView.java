/*
 * A popup view group that lets the user pick a keyword-combination mode and a sort order from two
 * radio groups, then reports the choice through a callback. Child views are looked up once
 * inflation finishes, so the inflated content must supply the title, both radio groups and both
 * buttons under the expected ids before any measure, layout or click happens. On confirm, the
 * checked radio buttons are packed into a two-slot int array, and setSearchOptions does the
 * reverse by checking a child at an index taken from each slot. Measuring stacks the children
 * vertically, and layout places them top to bottom with fixed dp gaps, with the two buttons side
 * by side around the center.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class SearchOptionsPopupView  extends ViewGroup {
    private TextView titleTextView;
    private RadioGroup keywordCombinationRadioGroup;
    private RadioGroup sortByRadioGroup;
    private TextView positiveButton;
    private TextView negativeButton;

    private WeakReference<SearchOptionsPopupViewCallback> searchOptionsPopupViewCallbackWeakReference;

    public SearchOptionsPopupView(Context context) {
        super(context);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchOptionsPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface SearchOptionsPopupViewCallback {
        void onConfirmButtonClicked(int[] searchOptions);

        void onCancelButtonClicked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation has added them, so they are looked up here rather
        // than in the constructors.
        initView();
    }

    private void initView() {
        titleTextView = findViewById(R.id.title_text_view);
        keywordCombinationRadioGroup = findViewById(R.id.keyword_combination_option);
        sortByRadioGroup = findViewById(R.id.sort_by_option);

        positiveButton = findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(onClickListener);

        negativeButton = findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onClickListener);

        // Resets the callback to an empty reference, so setSearchOptionsPopupViewCallback must be
        // called after inflation or its callback is dropped here.
        searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setSearchOptionsPopupViewCallback(SearchOptionsPopupViewCallback searchOptionsPopupViewCallback) {
        searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(searchOptionsPopupViewCallback);
    }

    private final View.OnClickListener onClickListener = view -> {
        // With no live callback the click is ignored before either radio group is read; a weakly
        // held callback can also vanish once nothing else references it.
        if (searchOptionsPopupViewCallbackWeakReference.get() == null) {
            return;
        }

        if (view.getId() == R.id.positive_button) {
            // [0]: keyword combination (0 default, 1 OR, 2 EQUAL), [1]: sort order (0 default, 1 by date)
            int[] searchOptions = new int[2];
            // Any other checked button, or none checked (getCheckedRadioButtonId gives -1), leaves
            // slot 0 at 0; for example OR plus date gives {1, 1}, and EQUAL with the default sort
            // gives {2, 0}.
            if (keywordCombinationRadioGroup.getCheckedRadioButtonId()
                    == R.id.keyword_combination_or_button) {
                searchOptions[0] = 1;
            } else if (keywordCombinationRadioGroup.getCheckedRadioButtonId()
                    == R.id.keyword_combination_equal_button) {
                searchOptions[0] = 2;
            }

            if (sortByRadioGroup.getCheckedRadioButtonId() == R.id.sort_by_date_button) {
                searchOptions[1] = 1;
            }

            searchOptionsPopupViewCallbackWeakReference.get().onConfirmButtonClicked(searchOptions);
        } else if (view.getId() == R.id.negative_button) {
            searchOptionsPopupViewCallbackWeakReference.get().onCancelButtonClicked();
        }
    };

    /**
     * Maps each stored value v to child v + 1 of its group, so {2, 0} checks the fourth keyword
     * child and the second sort child. The array needs at least two elements, and the children at
     * those indexes must be RadioButtons or the cast fails.
     */
    public void setSearchOptions(int[] searchOptions) {
        ((RadioButton)keywordCombinationRadioGroup.getChildAt(searchOptions[0] + 1))
                .setChecked(true);
        ((RadioButton)sortByRadioGroup.getChildAt(searchOptions[1] + 1))
                .setChecked(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title and buttons take their natural size, while both radio groups are capped at the
        // parent width.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        keywordCombinationRadioGroup.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        sortByRadioGroup.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The incoming height is replaced by the children's sum plus 80 dp. Only one button height
        // is counted because both buttons share a row. The onLayout gaps use 15 + 15 + 20 + 15 =
        // 65 dp, which leaves 15 dp below the buttons.
        height = titleTextView.getMeasuredHeight() + keywordCombinationRadioGroup.getMeasuredHeight()
                + sortByRadioGroup.getMeasuredHeight() + positiveButton.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 80);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the title, for example a 600 px parent and a 200 px title give left 200.
        int left = (r-l - titleTextView.getMeasuredWidth())/2;
        int top = Utils.convertDpToPx(getContext(), 15);
        int right = left + titleTextView.getMeasuredWidth();
        int bottom = top + titleTextView.getMeasuredHeight();
        titleTextView.layout(left, top, right, bottom);

        // Both groups sit at a 15 dp left inset, 15 dp under the title and 20 dp apart.
        left = Utils.convertDpToPx(getContext(), 15);
        top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        right = left + keywordCombinationRadioGroup.getMeasuredWidth();
        bottom = top + keywordCombinationRadioGroup.getMeasuredHeight();
        keywordCombinationRadioGroup.layout(left, top, right, bottom);

        left = Utils.convertDpToPx(getContext(), 15);
        top = keywordCombinationRadioGroup.getBottom() + Utils.convertDpToPx(getContext(), 20);
        right = left + sortByRadioGroup.getMeasuredWidth();
        bottom = top + sortByRadioGroup.getMeasuredHeight();
        sortByRadioGroup.layout(left, top, right, bottom);

        // The buttons share one row 15 dp below the sort group. Positive starts 10 dp right of
        // center and negative ends 10 dp left of it, leaving a 20 dp gap; negative reuses the same
        // top.
        left = (r-l)/2 + Utils.convertDpToPx(getContext(), 10);
        top = sortByRadioGroup.getBottom() + Utils.convertDpToPx(getContext(), 15);
        right = left + positiveButton.getMeasuredWidth();
        bottom = top + positiveButton.getMeasuredHeight();
        positiveButton.layout(left, top, right, bottom);

        right = (r-l)/2 - Utils.convertDpToPx(getContext(), 10);
        left = right - negativeButton.getMeasuredWidth();
        bottom = top + negativeButton.getMeasuredHeight();
        negativeButton.layout(left, top, right, bottom);
    }
}
