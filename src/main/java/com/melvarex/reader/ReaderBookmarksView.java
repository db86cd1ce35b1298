package com.melvarex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.Objects;

/**
 * View in charge of showing a bookmark menu and the user bookmarks.
 */
public class ReaderBookmarksView extends ViewGroup {

    // region Interfaces
    public interface ReaderBookmarksViewCallback {
        void onAddBookmarkButtonClicked(String title);

        void onBookmarkClickedAtIndex(int index);

        void onRemoveBookmarkButtonClicked(int bookmarkPosition);
    }
    // endregion

    private final View.OnClickListener onClickListener = v -> triggerAddBookmarkAction();
    /**
     * Returning false leaves the IME action's default handling in place.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, keyEvent) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            triggerAddBookmarkAction();
        }
        return false;
    };
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View childView, int childViewIndex) {
            // The callback is held weakly and may be absent or already collected. A click is then
            // ignored.
            if (readerBookmarksViewCallbackWeakReference.get() != null) {
                readerBookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(childViewIndex);
            }
        }

        @Override
        public void onItemLongClick(View childView, int childViewIndex) {

        }
    };
    private final View.OnClickListener deleteBookmarkClickListener = v -> {
        // The tag holds the adapter position stored at bind time. A tag beyond the current list
        // size is stale and is ignored.
        int bookmarkPosition = Integer.parseInt(v.getTag(R.string.view_tag_key).toString());

        if (bookmarkPosition >= this.readerBookmarkItemViewAdapterList.size()) {
            return;
        }

        if (this.readerBookmarksViewCallbackWeakReference.get() != null) {
            this.readerBookmarksViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(bookmarkPosition);
        }
    };

    /**
     * The view does not keep its callback alive; the fragment keeps a strong reference to it.
     */
    private WeakReference<ReaderBookmarksViewCallback> readerBookmarksViewCallbackWeakReference;
    private View topPanel;
    private TextView bookmarkPageTextView;
    private EditText bookmarksEditText;
    private ImageView addBookmarksButton;
    private RecyclerView bookmarksRecyclerView;
    private List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkItemViewAdapterList;

    // region Constructors region
    public ReaderBookmarksView(Context context) {
        super(context);
    }

    public ReaderBookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBookmarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    // endregion

    // region Lifecycle region
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Get references for the UI elements
        initializeWidgets();
    }
    // endregion

    // region Initialize region
    private void initializeWidgets() {
        topPanel = findViewById(R.id.bookmarks_menu_top_panel);
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        // PaintDrawable takes the radius in pixels, not dp.
        paintDrawable.setCornerRadius(6);
        topPanel.setBackground(paintDrawable);

        // Get a reference to the bookmark page text view and edit text
        bookmarkPageTextView = findViewById(R.id.bookmark_page_text_view);
        bookmarksEditText = findViewById(R.id.bookmark_edit_text);
        PaintDrawable editTextBackground = new PaintDrawable();
        editTextBackground.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        editTextBackground.setCornerRadius(3);
        bookmarksEditText.setBackground(editTextBackground);
        bookmarksEditText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.medium_grey));
        //  Assign listener to when user clicks "Ok" on the keyboard
        bookmarksEditText.setOnEditorActionListener(onEditorActionListener);

        // Get the reference to ImageView with plus sign to add bookmarks
        addBookmarksButton = findViewById(R.id.add_bookmark_button);
        // Setup the click listener
        addBookmarksButton.setOnClickListener(onClickListener);

        // Get a reference to the bookmarks recycler view
        bookmarksRecyclerView = findViewById(R.id.bookmarks_recycler_view);
        // Set a RecyclerItemClickListener
        RecyclerView.OnItemTouchListener bookmarksRecyclerViewItemTouchListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        bookmarksRecyclerView.addOnItemTouchListener(bookmarksRecyclerViewItemTouchListener);
        // Set the layout manager
        LinearLayoutManager bookmarksRecyclerViewLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        bookmarksRecyclerView.setLayoutManager(bookmarksRecyclerViewLayoutManager);
        // Set the spacing for the recycler view items
        RecyclerView.ItemDecoration itemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL);
        bookmarksRecyclerView.addItemDecoration(itemDecoration);
        // Initialize a new List of ReaderBookmarkItemViewAdapters
        readerBookmarkItemViewAdapterList = new ArrayList<>();
        // Create the Adapter
        RecyclerView.Adapter<ReaderBookmarkItemView.ReaderBookmarkItemViewHolder> adapter = new ReaderBookmarksAdapter(readerBookmarkItemViewAdapterList, deleteBookmarkClickListener);
        // Set the adapter
        bookmarksRecyclerView.setAdapter(adapter);

        // An empty reference until setReaderBookmarksViewCallback runs, so get() can be called
        // without a null check. Actions before then are ignored.
        readerBookmarksViewCallbackWeakReference = new WeakReference<>(null);
    }
    //endregion

    // region Methods region
    private void triggerAddBookmarkAction() {
        if (readerBookmarksViewCallbackWeakReference.get() != null) {
            readerBookmarksViewCallbackWeakReference.get().onAddBookmarkButtonClicked(bookmarksEditText.getText().toString());
        }

        // The text is cleared and the keyboard hidden even when no callback received the label.
        bookmarksEditText.setText("");
        Utils.hideKeyboardFromView(getContext(), bookmarksEditText);
    }

    /**
     * This method is in charge of filling the UI with bookmarks data.
     *
     * @param readerBookmarkItemViewAdapterList List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter>
     */
    public void fillViewWithData(List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkItemViewAdapterList) {
        // Clean the old data
        if (!this.readerBookmarkItemViewAdapterList.isEmpty()) {
            // The list is changed in place rather than replaced, because ReaderBookmarksAdapter
            // holds this same instance.
            this.readerBookmarkItemViewAdapterList.clear();
        }

        // Add the Bookmarks adapters
        this.readerBookmarkItemViewAdapterList.addAll(readerBookmarkItemViewAdapterList);

        // Notify the Recycler adapter
        Objects.requireNonNull(bookmarksRecyclerView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Method used to set the ReaderBookmarksViewCallback
     *
     * @param readerBookmarksViewCallback ReaderBookmarksViewCallback
     */
    public void setReaderBookmarksViewCallback(ReaderBookmarksViewCallback readerBookmarksViewCallback) {
        // Only a weak reference is kept; see readerBookmarksViewCallbackWeakReference.
        this.readerBookmarksViewCallbackWeakReference = new WeakReference<>(readerBookmarksViewCallback);
    }

    /**
     * Method in charge of add a Bookmark to the list
     *
     * @param readerBookmarkItemViewAdapter ReaderBookmarkItemViewAdapter
     */
    public void addBookmarksViewAdapterToList(ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter readerBookmarkItemViewAdapter) {
        // Add a new ReaderBookmarkItemViewAdapter to the list
        // Appended, as the model appends it: positions are shared with the model.
        this.readerBookmarkItemViewAdapterList.add(readerBookmarkItemViewAdapter);
        // Update the view.
        Objects.requireNonNull(bookmarksRecyclerView.getAdapter()).notifyItemInserted(this.readerBookmarkItemViewAdapterList.size() - 1);
        // Notify the item range changed
        bookmarksRecyclerView.getAdapter().notifyItemRangeChanged(0, this.readerBookmarkItemViewAdapterList.size());
    }

    /**
     * Method in charge of remove the bookmark at the specific position
     *
     * @param index int
     */
    public void removeBookmarksViewAdapterAtIndex(int index) {
        // Remove the ReaderBookmarkItemViewAdapter from the list
        this.readerBookmarkItemViewAdapterList.remove(index);
        // Notify to the adapter
        Objects.requireNonNull(bookmarksRecyclerView.getAdapter()).notifyItemRemoved(index);
        // Notify also the item range changed
        bookmarksRecyclerView.getAdapter().notifyItemRangeChanged(index, this.readerBookmarkItemViewAdapterList.size());
    }
    //endregion

    // region Lifecycle override methods
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The panel and the list take 95% of the width, e.g. 1000 px gives 950 px. The edit text
        // gets 100 dp less, and the add button is measured square to the edit text's height.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;

        // 1. Measure bookmarkPageTextView
        bookmarkPageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 2. Measure bookmarksEditText
        bookmarksEditText.measure(MeasureSpec.makeMeasureSpec(maxWidth - Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 3. Measure addBookmarkButton
        addBookmarksButton.measure(MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // 4. Measure topPanel
        // Use the bookmarkPageTextView and bookmarksEditText measured heights to determine the topPanel height
        int topPanelMeasuredHeight = bookmarkPageTextView.getMeasuredHeight() + bookmarksEditText.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 45);
        // The 45 dp is three 15 dp gaps from onLayout: above the page label, between label and
        // edit text, and below the edit text.
        topPanel.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(topPanelMeasuredHeight, MeasureSpec.EXACTLY));
        // 5. Measure the RecyclerView, below the topPanel
        bookmarksRecyclerView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight - (topPanel.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30)), MeasureSpec.EXACTLY));

        // Required because super.onMeasure is not called.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A 15 dp gap used around and inside the top panel. measure assumes the same value in its
        // 45 dp.
        int topSpacing = Utils.convertDpToPx(getContext(), 15);

        // 1. Layout the topPanel
        int topPanelLeft = (getMeasuredWidth() - topPanel.getMeasuredWidth()) / 2;
        int topPanelRight = topPanelLeft + topPanel.getMeasuredWidth();
        int topPanelBottom = topPanel.getMeasuredHeight() + topSpacing;
        topPanel.layout(topPanelLeft, topSpacing, topPanelRight, topPanelBottom);
        // 2. Layout the bookmarkPageTextView
        int bookmarkPageTextViewLeft = topPanel.getLeft() + topSpacing;
        int bookmarkPageTextViewTop = topPanel.getTop() + topSpacing;
        int bookmarkPageTextViewRight = bookmarkPageTextViewLeft + bookmarkPageTextView.getMeasuredWidth();
        int bookmarkPageTextViewBottom = bookmarkPageTextViewTop + bookmarkPageTextView.getMeasuredHeight();
        bookmarkPageTextView.layout(bookmarkPageTextViewLeft, bookmarkPageTextViewTop, bookmarkPageTextViewRight, bookmarkPageTextViewBottom);
        // 3. Layout the bookmarksEditText
        int bookmarksEditTextLeft = bookmarkPageTextView.getLeft();
        int bookmarksEditTextTop = bookmarkPageTextView.getBottom() + topSpacing;
        int bookmarksEditTextRight = bookmarksEditTextLeft + bookmarksEditText.getMeasuredWidth();
        int bookmarksEditTextBottom = bookmarksEditTextTop + bookmarksEditText.getMeasuredHeight();
        bookmarksEditText.layout(bookmarksEditTextLeft, bookmarksEditTextTop, bookmarksEditTextRight, bookmarksEditTextBottom);
        // 4. Layout the addBookmarksButton
        int addBookmarksButtonRight = topPanel.getRight() - topSpacing;
        int addBookmarksButtonLeft = addBookmarksButtonRight - addBookmarksButton.getMeasuredWidth();
        int addBookmarksButtonTop = bookmarksEditText.getTop();
        int addBookmarksButtonBottom = addBookmarksButtonTop + addBookmarksButton.getMeasuredHeight();
        addBookmarksButton.layout(addBookmarksButtonLeft, addBookmarksButtonTop, addBookmarksButtonRight, addBookmarksButtonBottom);
        // 5. Layout the bookmarksRecyclerView
        int bookmarksRecyclerViewLeft = (getMeasuredWidth() - bookmarksRecyclerView.getMeasuredWidth()) / 2;
        // The gap below the panel is half of topSpacing, using integer division. The list height
        // was measured with 30 dp removed, leaving room above and below it.
        int bookmarksRecyclerViewTop = topPanel.getBottom() + topSpacing / 2;
        int bookmarksRecyclerViewRight = bookmarksRecyclerViewLeft + bookmarksRecyclerView.getMeasuredWidth();
        int bookmarksRecyclerViewBottom = bookmarksRecyclerViewTop + bookmarksRecyclerView.getMeasuredHeight();
        bookmarksRecyclerView.layout(bookmarksRecyclerViewLeft, bookmarksRecyclerViewTop, bookmarksRecyclerViewRight, bookmarksRecyclerViewBottom);
    }
    //endregion
}
