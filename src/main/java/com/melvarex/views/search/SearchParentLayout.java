/*
 * A coordinator layout that hosts a search toolbar and a content search view and turns toolbar
 * input into callback events: a keyboard search submit, a tap on the field's clear icon, the
 * options icon and the navigation button. Children are found in onFinishInflate, after which the
 * callback is reset to an empty weak reference, so setSearchToolbarCallback has to be called after
 * inflation. Each listener checks that reference and does nothing when it is empty. Helper methods
 * let the owner read the trimmed phrase, clear or focus the field and reach the content view, and
 * onMeasure sizes the search field after the normal coordinator measurement.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class SearchParentLayout extends CoordinatorLayout {
    private Toolbar toolbar;
    private EditText searchEditText;
    private ImageView optionsImageView;
    private ContentSearchView contentSearchView;

    private WeakReference<SearchToolbarCallback> searchToolbarCallbackWeakReference;

    public SearchParentLayout(Context context) {
        super(context);
    }

    public SearchParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface SearchToolbarCallback {
        void onSearchAction(String charSequence);

        void onClearButtonClicked();

        void onOptionsButtonClicked();

        void onBackButtonClicked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = findViewById(R.id.toolbar);
        searchEditText = toolbar.findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(onEditorActionListener);
        searchEditText.setOnTouchListener(onTouchListener);
        optionsImageView = toolbar.findViewById(R.id.search_options);
        optionsImageView.setOnClickListener(optionsClickListener);
        toolbar.setNavigationOnClickListener(onBackButtonClickListener);

        contentSearchView = findViewById(R.id.content_search_view);

        searchToolbarCallbackWeakReference = new WeakReference<>(null);
    }

    public void setSearchToolbarCallback(SearchToolbarCallback searchToolbarCallback) {
        searchToolbarCallbackWeakReference = new WeakReference<>(searchToolbarCallback);
    }

    private final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Whitespace-only input trims to empty, so the action is left unhandled by returning
            // false, with no callback and no keyboard change.
            String searchPhrase = searchEditText.getText().toString().trim();

            if (Utils.isEmptyString(searchPhrase)) {
                return false;
            }

            if (searchToolbarCallbackWeakReference.get() != null) {
                searchToolbarCallbackWeakReference.get().onSearchAction(searchPhrase);
            }

            // Hides the keyboard and consumes the action even when no callback is registered.
            Utils.hideKeyboardFromView(getContext(), searchEditText);

            return true;
        }

        return false;
    };

    // Detects a tap on the clear drawable at the end of the search field
    private final OnTouchListener onTouchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of getCompoundDrawables is the right-hand drawable; without one there is
            // nothing to hit, so the touch falls through.
            Drawable clearDrawable = searchEditText.getCompoundDrawables()[2];
            if (clearDrawable == null) {
                return false;
            }
            // Hits when the raw x is at least the field's right edge minus the icon width; for
            // example right 900 with a 48 px icon accepts x of 852 and above. A miss, or no
            // callback, returns false so the field handles the touch normally.
            if (event.getRawX() >= (searchEditText.getRight() - clearDrawable.getBounds().width())
                    && searchToolbarCallbackWeakReference.get() != null) {
                searchToolbarCallbackWeakReference.get().onClearButtonClicked();

                return true;
            }
        }

        return false;
    };

    private final OnClickListener optionsClickListener = view -> {
        if (searchToolbarCallbackWeakReference.get() != null) {
            searchToolbarCallbackWeakReference.get().onOptionsButtonClicked();
        }
    };

    private final OnClickListener onBackButtonClickListener = view -> {
        if (searchToolbarCallbackWeakReference.get() != null) {
            searchToolbarCallbackWeakReference.get().onBackButtonClicked();
        }
    };

    public String getSearchPhrase() {
        return searchEditText.getText().toString().trim();
    }

    public void clearSearchInput() {
        searchEditText.getText().clear();
    }

    public void requestSearchInputFocus() {
        searchEditText.requestFocus();
        Utils.showKeyboard(getContext());
    }

    public ContentSearchView getContentSearchView() {
        return contentSearchView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call comes first so the toolbar and options icon have measured widths. The
        // limits set below take effect when the field is next measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is the toolbar minus twice the icon width minus 80 dp, less another 50 dp on
        // tablets. For example, a 1080 px toolbar, a 96 px icon and 80 dp = 240 px give 648 px.
        // The max width sits one dp above the min, pinning the field near that width.
        int searchEditTextWidth = toolbar.getMeasuredWidth() - (optionsImageView.getMeasuredWidth()*2 +
                Utils.convertDpToPx(getContext(), 80));
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            searchEditTextWidth -= Utils.convertDpToPx(getContext(), 50);
        }

        searchEditText.setMinimumWidth(searchEditTextWidth);
        searchEditText.setMaxWidth(searchEditTextWidth + Utils.convertDpToPx(getContext(), 1));
    }
}
