/*
 * A search bar ViewGroup that lays out a back button, a text field, a progress spinner and
 * previous/next buttons in one row, and slides in from above and back out. Each constructor
 * inflates its own layout, so the children exist as soon as the view is created. User actions
 * leave through a weakly held callback: button taps, confirming a non-empty trimmed keyword with
 * the IME search action, and the field becoming empty. dismissView resets the text, buttons and
 * spinner and sets the view GONE only after the slide-out animation ends, while showViewAnimated
 * makes it visible and slides it back down. Every touch that reaches the view itself is consumed,
 * so it does not pass to views beneath.
 */
package com.melvarex.reader;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class ReaderSearchView extends ViewGroup {
    private View backButton;
    private EditText searchEditText;
    private ProgressBar progressBar;
    private View previousButton;
    private View nextButton;

    /**
     * Duration in milliseconds shared by the slide-in and slide-out animations.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Held weakly so this view does not keep its callback alive; starts as a reference to null
     * until setReaderSearchViewCallback runs.
     */
    private WeakReference<ReaderSearchViewCallback> readerSearchViewCallbackWeakReference;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon appears only while the field holds text; the touch listener treats
            // its padding area as the clear button.
            if(s.length() > 0) {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            } else {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // Any edit that leaves the field empty reports a clear, whether from the icon,
                // from backspacing, from setSearchKeyword with an empty string, or from the clear
                // in dismissView's end action.
                if(readerSearchViewCallbackWeakReference.get() != null) {
                    readerSearchViewCallbackWeakReference.get().onSearchTextCleared();
                }
            }
        }
    };

    private final View.OnTouchListener onTouchListener = (view, motionEvent) -> {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // A lift at or beyond the field's right edge minus its total right padding, which
            // includes the compound drawable, counts as a tap on the clear icon.
            if (motionEvent.getRawX() >= searchEditText.getRight() - searchEditText.getTotalPaddingRight()) {
                // Clearing non-empty text already triggers onSearchTextCleared through the
                // TextWatcher, so the call below runs only when the text was already empty.
                boolean wasEmpty = searchEditText.getText().length() == 0;
                searchEditText.getText().clear();

                if(wasEmpty && readerSearchViewCallbackWeakReference.get() != null) {
                    readerSearchViewCallbackWeakReference.get().onSearchTextCleared();
                }

                // Consuming the lift keeps the field's own touch handling from also acting on this
                // tap.
                return true;
            }
        }

        return false;
    };

    private final TextView.OnEditorActionListener onEditorActionListener = (textView, action, keyEvent) -> {
        // Only the search action is handled; other IME actions return false so default handling
        // continues.
        if (action == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = searchEditText.getText().toString().trim();

            // Blank or whitespace-only input sends nothing and returns before the keyboard is
            // hidden.
            if(Utils.isEmptyString(keyword)) {
                return false;
            }

            if(readerSearchViewCallbackWeakReference.get() != null) {
                // The trimmed keyword is sent, so "  hull " is reported as "hull".
                readerSearchViewCallbackWeakReference.get().onSearchConfirmed(keyword);
            }

            Utils.hideKeyboardFromView(getContext(), searchEditText);

            return true;
        }

        return false;
    };

    private final View.OnClickListener onButtonClickListener = (view) -> {
        // With no live callback, every button tap is dropped.
        if(readerSearchViewCallbackWeakReference.get() == null) {
            return;
        }

        // One listener serves all three buttons and dispatches on the clicked view's id.
        if(view.getId() == R.id.back_button_image_view) {
            readerSearchViewCallbackWeakReference.get().onExitButtonClicked();
        } else if(view.getId() == R.id.previous_button_image_view) {
            readerSearchViewCallbackWeakReference.get().onPreviousButtonClicked();
        } else if(view.getId() == R.id.next_button_image_view) {
            readerSearchViewCallbackWeakReference.get().onNextButtonClicked();
        }
    };

    public ReaderSearchView(Context context) {
        super(context);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflating with attachToRoot true places the layout's views under this view, so the
        // findViewById lookups below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.reader_search_layout, this, true);

        backButton = findViewById(R.id.back_button_image_view);
        backButton.setOnClickListener(onButtonClickListener);

        searchEditText = findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnTouchListener(onTouchListener);
        searchEditText.setOnEditorActionListener(onEditorActionListener);

        previousButton = findViewById(R.id.previous_button_image_view);
        previousButton.setOnClickListener(onButtonClickListener);

        nextButton = findViewById(R.id.next_button_image_view);
        nextButton.setOnClickListener(onButtonClickListener);

        progressBar = findViewById(R.id.progress_bar);

        // Starting with a reference to null lets the listeners call get() before any callback is
        // set.
        readerSearchViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReaderSearchViewCallback(ReaderSearchViewCallback readerSearchViewCallback) {
        readerSearchViewCallbackWeakReference = new WeakReference<>(readerSearchViewCallback);
    }

    public void requestFocusForSearchText() {
        searchEditText.requestFocus();
        // Focus is requested first so the keyboard opens on the search field.
        Utils.showKeyboard(getContext());
    }

    public String getSearchKeyword() {
        // Returned untrimmed, unlike the keyword passed to onSearchConfirmed.
        return searchEditText.getText().toString();
    }

    public void setSearchKeyword(String keyword) {
        // Runs the TextWatcher, so an empty keyword also reports onSearchTextCleared.
        searchEditText.setText(keyword);
    }

    public void setViewVisibility(boolean visible) {
        // Hidden uses GONE rather than INVISIBLE, so the bar takes no layout space.
        setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    public void setProgressBarVisible(boolean visible) {
        if(visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setControlButtonsVisible(boolean visible) {
        if(visible) {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }

    public boolean isReaderSearchViewVisible() {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both return false.
        return (getVisibility() == View.VISIBLE);
    }

    public void showViewAnimated() {
        setViewVisibility(true);

        // The bar starts one full height above its resting place and animates to 0; before the
        // first layout getHeight is 0, so the bar then appears without sliding.
        setTranslationY(-getHeight());
        animate().setDuration(ANIMATION_DURATION).
                translationY(0).
                setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void dismissView() {
        // Translation is reset first so the slide-out always starts from the resting position,
        // even if a slide-in was cut short.
        setTranslationY(0);
        animate().setDuration(ANIMATION_DURATION).
                translationY(-getHeight()).
                setInterpolator(new AccelerateDecelerateInterpolator()).
                withEndAction(() -> {
                    // The reset waits for the animation to end; clearing non-empty text here also
                    // fires onSearchTextCleared through the TextWatcher.
                    searchEditText.getText().clear();
                    setControlButtonsVisible(false);
                    setProgressBarVisible(false);
                    setViewVisibility(false);
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        // The back button keeps its natural size, since both of its specs are UNSPECIFIED.
        backButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Previous, next and the progress bar are each measured as fixed 30 dp squares.
        previousButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));

        nextButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));

        progressBar.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));

        // The field gets the width left after back, previous and next plus 50 dp of gaps; at 3x
        // density with a 1080 px width, a 72 px back button and two 90 px buttons, that is 1080 -
        // (72 + 180 + 150) = 678 px.
        int searchEditTextWidth = (measuredWidth - (backButton.getMeasuredWidth() +
                previousButton.getMeasuredWidth() +
                nextButton.getMeasuredWidth() +
                    Utils.convertDpToPx(getContext(), 50)));

        searchEditText.measure(MeasureSpec.makeMeasureSpec(searchEditTextWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The row height is used to center every child vertically.
        int height = b - t;

        //Back Button
        int backButtonLeft = Utils.convertDpToPx(getContext(), 10);
        // Vertical centering halves the leftover height, for example (168 - 72) / 2 = 48.
        int backButtonTop = (height - backButton.getMeasuredHeight()) / 2;
        int backButtonRight = backButtonLeft + backButton.getMeasuredWidth();
        int backButtonBottom = backButtonTop + backButton.getMeasuredHeight();

        backButton.layout(backButtonLeft, backButtonTop, backButtonRight, backButtonBottom);

        //Search EditText
        int searchEditTextLeft = backButton.getRight() + Utils.convertDpToPx(getContext(), 10);
        int searchEditTextTop = (height - searchEditText.getMeasuredHeight()) / 2;
        int searchEditTextRight = searchEditTextLeft + searchEditText.getMeasuredWidth();
        int searchEditTextBottom = searchEditTextTop + searchEditText.getMeasuredHeight();

        searchEditText.layout(searchEditTextLeft, searchEditTextTop, searchEditTextRight, searchEditTextBottom);

        //Next Button
        int nextButtonRight = (r - l) - Utils.convertDpToPx(getContext(), 10);
        int nextButtonLeft = nextButtonRight - nextButton.getMeasuredWidth();
        int nextButtonTop = (height - nextButton.getMeasuredHeight()) / 2;
        int nextButtonBottom = nextButtonTop + nextButton.getMeasuredHeight();

        nextButton.layout(nextButtonLeft, nextButtonTop, nextButtonRight, nextButtonBottom);

        //Previous Button
        int previousButtonRight = nextButton.getLeft() - Utils.convertDpToPx(getContext(), 10);
        int previousButtonLeft = previousButtonRight - previousButton.getMeasuredWidth();
        int previousButtonTop = (height - previousButton.getMeasuredHeight()) / 2;
        int previousButtonBottom = previousButtonTop + previousButton.getMeasuredHeight();

        previousButton.layout(previousButtonLeft, previousButtonTop, previousButtonRight, previousButtonBottom);

        //Progress Bar
        int progressIndicatorSpace = (nextButton.getLeft() - previousButton.getRight());
        int progressBarLeft = previousButton.getRight() +
                (progressIndicatorSpace - progressBar.getMeasuredWidth()) / 2;
        int progressBarTop = (height - progressBar.getMeasuredHeight()) / 2;
        int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
        int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();

        progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Returning true consumes every touch reaching this view, so taps on empty parts of the
        // bar do not reach views below it.
        return true;
    }

    /**
     * Implemented by the host to receive the five user actions forwarded by the listeners above.
     */
    public interface ReaderSearchViewCallback {
        void onExitButtonClicked();
        void onSearchTextCleared();
        void onSearchConfirmed(String keyword);
        void onNextButtonClicked();
        void onPreviousButtonClicked();
    }
}
