/*
 * A custom ViewGroup that stacks an autocomplete search field above a vertical list of search
 * results, both centered horizontally. Its children are looked up once inflation finishes, so the
 * public methods and listeners assume onFinishInflate has already run. User input leaves through a
 * weakly held callback: typing reports the filter text, picking a suggestion reports the chosen
 * string, tapping the clear icon empties the field, and tapping a row reports its index. Callers
 * push data back in with bindAutoCompleteData for suggestions and with bindSearchResults or
 * clearResults for the list, which shares one backing list with the adapter.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderSearchListView extends ViewGroup {
    private AutoCompleteTextView autoCompleteTextView;
    private RecyclerView recyclerView;

    /**
     * This list object is handed once to ReaderSearchListAdapter and afterwards only changed in
     * place, so the adapter sees new contents without being rebound; assigning a new list here
     * would detach it from the adapter.
     */
    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;
    /**
     * Held weakly so this view does not keep its callback alive; every listener calls get() and
     * skips the notification when it returns null.
     */
    private WeakReference<ReaderSearchListViewCallback> readerSearchListViewCallbackWeakReference;

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The keyboard is hidden before the callback check, so it closes even when no callback
            // is set.
            Utils.hideKeyboardFromView(getContext(), autoCompleteTextView);

            // Suggestions come from the ArrayAdapter<String> set in bindAutoCompleteData, so the
            // selected item can be cast to String.
            String selectedText = (String)adapterView.getItemAtPosition(position);

            if(readerSearchListViewCallbackWeakReference.get() != null) {
                readerSearchListViewCallbackWeakReference.get().onKeywordSuggestionSelected(selectedText);
            }
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(readerSearchListViewCallbackWeakReference.get() != null) {
                // Fires for every edit, including setText in setSearchKeyword and the clear done
                // by the touch listener, so the callback sees each intermediate value.
                readerSearchListViewCallbackWeakReference.get().onKeywordFilterChanged(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon appears only while the field holds text; the touch listener treats
            // the right padding it occupies as the clear button.
            if(s.length() > 0) {
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            } else {
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    };

    private final View.OnTouchListener onTouchListener = (view, motionEvent) -> {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // A lift at or beyond the field's right edge minus its total right padding, which
            // includes the compound drawable, counts as a tap on the clear icon.
            if (motionEvent.getRawX() >= autoCompleteTextView.getRight() - autoCompleteTextView.getTotalPaddingRight()) {
                autoCompleteTextView.getText().clear();

                if(readerSearchListViewCallbackWeakReference.get() != null) {
                    readerSearchListViewCallbackWeakReference.get().onSearchTextCleared();
                }

                // Returning true consumes the lift, so the text view's own touch handling does not
                // run for this tap.
                return true;
            }
        }

        // All other events return false and fall through to the field's normal handling.
        return false;
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if(readerSearchListViewCallbackWeakReference.get() != null) {
                // The position indexes readerSearchListItemViewAdaptersList, in the order the
                // items were passed to bindSearchResults.
                readerSearchListViewCallbackWeakReference.get().onResultClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {}
    };

    public ReaderSearchListView(Context context) {
        super(context);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation completes, so the widgets are wired here rather
        // than in the constructors.
        initializeWidgets();
    }

    private void initializeWidgets() {
        autoCompleteTextView = findViewById(R.id.auto_complete_text_view);
        // A threshold of 1 shows suggestions after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setOnTouchListener(onTouchListener);
        autoCompleteTextView.addTextChangedListener(textWatcher);
        autoCompleteTextView.setOnItemClickListener(onItemClickListener);

        // A white rounded rectangle replaces the field's default background; the corner radius of
        // 3 is in pixels.
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        paintDrawable.setCornerRadius(3f);
        autoCompleteTextView.setBackground(paintDrawable);

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        readerSearchListItemViewAdaptersList = new ArrayList<>();
        // Starts as a reference to null so listeners can call get() safely before
        // setReaderSearchListViewCallback runs.
        readerSearchListViewCallbackWeakReference = new WeakReference<>(null);

        ReaderSearchListAdapter adapter = new ReaderSearchListAdapter(readerSearchListItemViewAdaptersList);
        recyclerView.setAdapter(adapter);
    }

    public boolean isAutoCompleteTextViewEmpty() {
        // Whitespace-only text counts as empty, for example "   " trims to length 0.
        return (autoCompleteTextView.getText().toString().trim().length() == 0);
    }

    public void setSearchKeyword(String keyword) {
        autoCompleteTextView.setText(keyword);
        // setText still runs the TextWatcher, so onKeywordFilterChanged fires with the new
        // keyword.
        autoCompleteTextView.clearFocus();
    }

    public void bindAutoCompleteData(List<String> data) {
        // Each call builds a new adapter that replaces any previous suggestion list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>
                        (getContext(), android.R.layout.select_dialog_item, data);

        autoCompleteTextView.setAdapter(adapter);
    }

    public void bindSearchResults(List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> data) {
        // Contents are replaced in place because the adapter holds this same list; data must not
        // be null, since addAll throws on null.
        if(!readerSearchListItemViewAdaptersList.isEmpty()) {
            readerSearchListItemViewAdaptersList.clear();
        }

        readerSearchListItemViewAdaptersList.addAll(data);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setReaderSearchListViewCallback(ReaderSearchListViewCallback readerSearchListViewCallback) {
        readerSearchListViewCallbackWeakReference = new WeakReference<>(readerSearchListViewCallback);
    }

    public void clearResults() {
        // The size is read before clearing so the removal notice covers every old row, for example
        // 5 rows gives notifyItemRangeRemoved(0, 5).
        int itemCount = readerSearchListItemViewAdaptersList.size();

        readerSearchListItemViewAdaptersList.clear();
        recyclerView.getAdapter().notifyItemRangeRemoved(0, itemCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Both children are sized from 95% of the offered width, and the field takes 90% of that:
        // 1000 px gives a 950 px list and an 855 px field.
        int staticElementsWidth = (MeasureSpec.getSize(widthMeasureSpec) * 95) / 100;

        //AutoCompleteTextView
        autoCompleteTextView.measure(MeasureSpec.makeMeasureSpec((staticElementsWidth * 9) / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The list gets the height left after the field and 30 dp of gaps, matching the two 15 dp
        // margins used in onLayout; with 1200 px, a 100 px field and 3x density, that is 1200 -
        // (100 + 90) = 1010 px.
        int listHeight = (measuredHeight - (autoCompleteTextView
                .getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30)));

        //RecyclerView
        recyclerView.measure(MeasureSpec.makeMeasureSpec(staticElementsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same 15 dp gap goes above the field and between the field and the list.
        int topMargin = Utils.convertDpToPx(getContext(), 15);

        //AutoCompleteTextView
        int autoCompleteTextViewLeft = (getMeasuredWidth() - autoCompleteTextView.getMeasuredWidth()) / 2;
        int autoCompleteTextViewRight = autoCompleteTextViewLeft + autoCompleteTextView.getMeasuredWidth();
        int autoCompleteTextViewBottom = autoCompleteTextView.getMeasuredHeight() + topMargin;

        // The field is centered by halving the leftover width, for example (1000 - 855) / 2 = 72.
        autoCompleteTextView.layout(autoCompleteTextViewLeft, topMargin, autoCompleteTextViewRight, autoCompleteTextViewBottom);

        //RecyclerView
        int listLeft = (getMeasuredWidth() - recyclerView.getMeasuredWidth()) / 2;
        // The list is placed from the field's laid-out bottom, so the field must be laid out
        // first.
        int listTop = autoCompleteTextView.getBottom() + topMargin;
        int listRight = listLeft + recyclerView.getMeasuredWidth();
        int listBottom = listTop + recyclerView.getMeasuredHeight();

        recyclerView.layout(listLeft, listTop, listRight, listBottom);
    }

    /**
     * Implemented by the host to receive the four user actions forwarded by the listeners above.
     */
    public interface ReaderSearchListViewCallback {
        void onKeywordFilterChanged(String keyword);
        void onKeywordSuggestionSelected(String keyword);
        void onResultClickedAtIndex(int position);
        void onSearchTextCleared();
    }
}
