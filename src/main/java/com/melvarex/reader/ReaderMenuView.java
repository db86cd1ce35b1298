/*
 * Lays out a full-screen reader menu as a vertical stack of icon-and-label rows (home, optional
 * search, optional table of contents, railway, bookmarks, options), centred in the space above a
 * close icon that sits at the bottom centre. onFinishInflate binds the children and gives them one
 * shared click listener, and fillViewWithData hides the optional rows. onMeasure and onLayout then
 * size and place whatever is visible. Clicks, and the choices made in the reader-options dialog,
 * go to a ReaderMenuViewCallback held only through a weak reference. setMenuViewCallback must be
 * called after inflation, because onFinishInflate replaces the stored reference with an empty one.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TouchDelegateComposite;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class ReaderMenuView extends ViewGroup {
    private ImageView homeImageView;
    private ImageView searchImageView;
    private ImageView tableOfContentsImageView;
    private ImageView railroadImageView;
    private ImageView bookmarksImageView;
    private ImageView toggleOptionsImageView;
    private ImageView closeImageView;

    private TextView homeTextView;
    private TextView searchTextView;
    private TextView tableOfContentsTextView;
    private TextView railroadTextView;
    private TextView bookmarksTextView;
    private TextView toggleOptionsTextView;

    /**
     * Weak, so this view never keeps the callback's owner alive; once the owner is collected,
     * get() returns null and clicks and dialog confirmations are dropped.
     */
    private WeakReference<ReaderMenuViewCallback> readerMenuViewCallbackWeakReference;

    private final View.OnClickListener onButtonClickListener = view -> {
        // Nothing is dispatched until setMenuViewCallback has supplied a live callback, and
        // nothing is dispatched after that callback has been collected.
        if (readerMenuViewCallbackWeakReference.get() == null) return;

        // An icon and its label map to the same callback method, so tapping either one has the
        // same effect. The close button has only an icon, so it has a single case.
        switch (view.getId()) {
            case R.id.home_image_view:
            case R.id.home_text_view:
                readerMenuViewCallbackWeakReference.get().onHomeButtonClicked();
                break;

            case R.id.search_image_view:
            case R.id.search_text_view:
                readerMenuViewCallbackWeakReference.get().onSearchButtonClicked();
                break;

            case R.id.table_of_contents_image_view:
            case R.id.table_of_contents_text_view:
                readerMenuViewCallbackWeakReference.get().onTableOfContentsButtonClicked();
                break;

            case R.id.railway_text_view:
            case R.id.railway_image_view:
                readerMenuViewCallbackWeakReference.get().onRailwayButtonClicked();
                break;

            case R.id.bookmarks_image_view:
            case R.id.bookmarks_text_view:
                readerMenuViewCallbackWeakReference.get().onBookmarksButtonClicked();
                break;

            case R.id.toggle_options_image_view:
            case R.id.toggle_options_text_view:
                readerMenuViewCallbackWeakReference.get().onToggleOptionsButtonClicked();
                break;

            case R.id.close_image_view:
                readerMenuViewCallbackWeakReference.get().onCloseMenuButtonClicked();
                break;
        }
    };

    /**
     * Input to fillViewWithData: each flag decides whether the matching icon and label are VISIBLE
     * or GONE, and onLayout reads that visibility to collapse the row.
     */
    public static class ReaderMenuViewAdapter {
        public boolean isSearchEnabled;
        public boolean isTableOfContentsEnabled;
    }

    /**
     * Receives every menu action from the click listener and the options chosen in
     * displayReaderOptionsDialog.
     */
    public interface ReaderMenuViewCallback {
        void onBookmarksButtonClicked();
        void onCloseMenuButtonClicked();
        void onHomeButtonClicked();
        void onRailwayButtonClicked();
        void onReaderOptionsConfirmed(ReaderOptions customConfig);
        void onSearchButtonClicked();
        void onTableOfContentsButtonClicked();
        void onToggleOptionsButtonClicked();
    }

    /**
     * Built only by the dialog's positive button; isSinglePageActivated keeps its default false
     * when the single-page option was not offered.
     */
    public static class ReaderOptions {
        public boolean isNightModeActivated;
        public boolean isTwinViewActivated;
        public boolean isSinglePageActivated;
    }

    public ReaderMenuView(Context context) {
        super(context);
    }

    /**
     * Constructor used when the view is inflated from XML; the children are not bound until
     * onFinishInflate.
     */
    public ReaderMenuView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each lookup runs once here, so every child id used below must exist in the inflated
        // layout, or the following setOnClickListener call fails.
        homeImageView = findViewById(R.id.home_image_view);
        homeImageView.setOnClickListener(onButtonClickListener);
        homeTextView = findViewById(R.id.home_text_view);
        homeTextView.setOnClickListener(onButtonClickListener);

        searchImageView = findViewById(R.id.search_image_view);
        searchImageView.setOnClickListener(onButtonClickListener);
        searchTextView = findViewById(R.id.search_text_view);
        searchTextView.setOnClickListener(onButtonClickListener);

        tableOfContentsImageView = findViewById(R.id.table_of_contents_image_view);
        tableOfContentsImageView.setOnClickListener(onButtonClickListener);
        tableOfContentsTextView = findViewById(R.id.table_of_contents_text_view);
        tableOfContentsTextView.setOnClickListener(onButtonClickListener);

        railroadImageView = findViewById(R.id.railway_image_view);
        railroadImageView.setOnClickListener(onButtonClickListener);
        railroadTextView = findViewById(R.id.railway_text_view);
        railroadTextView.setOnClickListener(onButtonClickListener);

        bookmarksImageView = findViewById(R.id.bookmarks_image_view);
        bookmarksImageView.setOnClickListener(onButtonClickListener);
        bookmarksTextView = findViewById(R.id.bookmarks_text_view);
        bookmarksTextView.setOnClickListener(onButtonClickListener);

        toggleOptionsImageView = findViewById(R.id.toggle_options_image_view);
        toggleOptionsImageView.setOnClickListener(onButtonClickListener);
        toggleOptionsTextView = findViewById(R.id.toggle_options_text_view);
        toggleOptionsTextView.setOnClickListener(onButtonClickListener);

        closeImageView = findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(onButtonClickListener);

        // Makes the field non-null so the click listener can call get() safely. This also discards
        // any callback registered before inflation finished.
        readerMenuViewCallbackWeakReference = new WeakReference<>(null);

        // Deferred with post because getHitRect reads the child's current position, and before
        // layout that rectangle is empty. The rectangles are taken once, so later changes in row
        // visibility or position do not move them; the close icon gets no delegate.
        post(() -> {
            // The composite is attached to the home icon, and each addDelegate call contributes
            // one icon's widened rectangle; the whole composite then becomes this view's single
            // touch delegate.
            final TouchDelegateComposite touchDelegateComposite = new TouchDelegateComposite(homeImageView);
            touchDelegateComposite.addDelegate(getTouchDelegateForView(homeImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(searchImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(tableOfContentsImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(railroadImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(bookmarksImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(toggleOptionsImageView));
            setTouchDelegate(touchDelegateComposite);
        });
    }

    /**
     * Starts from the child's hit rectangle in this view's coordinates and widens it by 15dp on
     * each side, leaving top and bottom unchanged. For example, if 15dp converts to 30px, an icon
     * spanning x 100 to 130 accepts touches from 70 to 160.
     */
    private TouchDelegate getTouchDelegateForView(final View view) {
        final Rect bounds = new Rect();
        view.getHitRect(bounds);
        final int expandToSides = Utils.convertDpToPx(getContext(), 15);
        bounds.left -= expandToSides;
        bounds.right += expandToSides;
        return new TouchDelegate(bounds, view);
    }

    /**
     * Must be called after onFinishInflate, since it uses the bound children. Switching between
     * VISIBLE and GONE makes the view lay out again, so the rows below close the gap.
     */
    public void fillViewWithData(final ReaderMenuViewAdapter viewAdapter) {
        searchImageView.setVisibility(viewAdapter.isSearchEnabled ? View.VISIBLE : View.GONE);
        searchTextView.setVisibility(viewAdapter.isSearchEnabled ? View.VISIBLE : View.GONE);

        tableOfContentsImageView.setVisibility(viewAdapter.isTableOfContentsEnabled ? View.VISIBLE : View.GONE);
        tableOfContentsTextView.setVisibility(viewAdapter.isTableOfContentsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces whatever callback was held; passing null silences all buttons.
     */
    public void setMenuViewCallback(final ReaderMenuViewCallback readerMenuViewCallback) {
        readerMenuViewCallbackWeakReference = new WeakReference<>(readerMenuViewCallback);
    }

    /**
     * Shows a multi-choice dialog seeded with the current settings; the chosen state reaches the
     * callback only when the positive button is pressed.
     */
    public void displayReaderOptionsDialog(final boolean isNightModeActivated,
                                           final boolean isTwinModeActivated,
                                           final boolean isSinglePageOptionAvailable,
                                           final boolean isSinglePageActivated) {
        // Item indices are fixed: 0 is night mode, 1 is twin view, and 2 is single page, which
        // exists only when available. With isSinglePageOptionAvailable false, both arrays have
        // length 2 and index 2 is never touched.
        final int arraysSize = isSinglePageOptionAvailable ? 3 : 2;
        CharSequence[] items = new CharSequence[arraysSize];
        boolean[] checkedItems = new boolean[arraysSize];

        // Writing index 2 before indices 0 and 1 is harmless, because each index is assigned
        // independently.
        if (isSinglePageOptionAvailable) {
            items[2] = getContext().getString(R.string.single_page_mode);
            checkedItems[2] = isSinglePageActivated;
        }

        items[0] = getContext().getString(R.string.night_mode);
        checkedItems[0] = isNightModeActivated;

        items[1] = getContext().getString(R.string.twin_view);
        checkedItems[1] = isTwinModeActivated;

        // checkedItems is the same array the dialog was given, so each toggle writes into it and the
        // positive button reads the edited state. Cancel closes the dialog without notifying the
        // callback.
        new MaterialAlertDialogBuilder(getContext(), R.style.OptionsDialogTheme)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getContext().getString(R.string.reader_settings))
                .setMultiChoiceItems(items,
                        checkedItems,
                        (dialogInterface, i, b) ->
                                checkedItems[i] = b)
                .setPositiveButton(getContext().getString(R.string.validate), (dialogInterface, i) -> {
                    // Reads checkedItems as edited by the toggle listener, not the values passed
                    // in.
                    final ReaderOptions readerOptions = new ReaderOptions();
                    readerOptions.isNightModeActivated = checkedItems[0];
                    readerOptions.isTwinViewActivated = checkedItems[1];
                    // The array length is the only record of whether the single-page item was
                    // shown, so this check recovers it instead of using the method parameter.
                    if (checkedItems.length == 3)
                        readerOptions.isSinglePageActivated = checkedItems[2];

                    // The confirmation is lost if the callback has been collected while the dialog
                    // was open.
                    if (readerMenuViewCallbackWeakReference.get() != null)
                        readerMenuViewCallbackWeakReference.get().onReaderOptionsConfirmed(readerOptions);
                })
                .setNegativeButton(getContext().getString(R.string.cancel), null)
                .create()
                .show();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size parts of the specs are used, and their modes are ignored, so the menu
        // always takes the full size its parent offers.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Every icon is forced to exactly 30dp wide. Its height is unspecified, with 30dp only as
        // a hint, so the measured height depends on the icon's content.
        final int buttonSize = Utils.convertDpToPx(getContext(), 30);

        homeImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        // Labels get no constraint at all, so each one measures to its full single-pass text size,
        // and onLayout uses that size for row width and centring.
        homeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        searchImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        searchTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        tableOfContentsImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        tableOfContentsTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        railroadImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        railroadTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        bookmarksImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        bookmarksTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        toggleOptionsImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        toggleOptionsTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The close icon gets a fixed 45dp width and an unconstrained height; onLayout centres it
        // horizontally using this width.
        final int crossSizeWidth = Utils.convertDpToPx(getContext(), 45);
        closeImageView.measure(MeasureSpec.makeMeasureSpec(crossSizeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // The vertical gap between rows is 20dp, tightened to 15dp only on a non-tablet device in
        // landscape.
        int heightSpacing = Utils.convertDpToPx(getContext(), 20);

        if (!getResources().getBoolean(R.bool.deviceIsATablet) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            heightSpacing = Utils.convertDpToPx(getContext(), 15);

        // Home, railway, bookmarks and options are always laid out, so they contribute four icon
        // heights and three gaps. Each visible optional row adds its icon height plus one more
        // gap. For example, with 60px icons and 40px gaps, the base is 4*60+3*40 = 360, and with
        // both search and contents shown it is 360+2*(60+40) = 560.
        int elementsCount = 4;

        int totalHeight = homeImageView.getMeasuredHeight() +
                bookmarksImageView.getMeasuredHeight() +
                railroadImageView.getMeasuredHeight() +
                toggleOptionsImageView.getMeasuredHeight() +
                (heightSpacing * (elementsCount - 1));

        // The visibility read here is the one set by fillViewWithData, so hidden rows take no
        // vertical space.
        if (searchImageView.getVisibility() == View.VISIBLE) {
            totalHeight +=
                    searchImageView.getMeasuredHeight() + heightSpacing;
        }

        if (tableOfContentsImageView.getVisibility() == View.VISIBLE) {
            totalHeight +=
                    tableOfContentsImageView.getMeasuredHeight() + heightSpacing;
        }

        // The height reserved at the bottom for the close icon and its 15dp bottom margin is
        // excluded, so the menu is centred only within the area above the close button.
        final int availableHeightForMenu = height - (closeImageView.getMeasuredHeight() +
                Utils.convertDpToPx(getContext(), 15));

        // Each row is icon width, plus a 15dp gap, plus label width; a hidden row counts as 0. The
        // widest row decides the shared left edge, so all icons line up in one column and the
        // block as a whole is centred.
        int spacingXSize = Utils.convertDpToPx(getContext(), 15);
        int homeRowWidth = homeImageView.getMeasuredWidth() + spacingXSize + homeTextView.getMeasuredWidth();
        int searchRowWidth = (searchImageView.getVisibility() == View.VISIBLE) ?
                homeImageView.getMeasuredWidth() + spacingXSize + searchTextView.getMeasuredWidth() : 0;
        int tableOfContentsRowWidth = (tableOfContentsImageView.getVisibility() == View.VISIBLE) ?
                tableOfContentsImageView.getMeasuredWidth() + spacingXSize + tableOfContentsTextView.getMeasuredWidth() : 0;
        int bookmarkRowWidth = bookmarksImageView.getMeasuredWidth() + spacingXSize + bookmarksTextView.getMeasuredWidth();
        int railroadRowWidth = railroadImageView.getMeasuredWidth() + spacingXSize + railroadTextView.getMeasuredWidth();
        int settingsRowWidth = toggleOptionsImageView.getMeasuredWidth() + spacingXSize + toggleOptionsTextView.getMeasuredWidth();

        int maximumRowWidth = Math.max(Math.max(Math.max(Math.max(Math.max(homeRowWidth, searchRowWidth), tableOfContentsRowWidth), bookmarkRowWidth), railroadRowWidth), settingsRowWidth);

        // Example: width 1080 and widest row 400 give childXStart 340. If the widest row is wider
        // than the view, the result is negative and the rows begin left of the view's edge.
        final int childXStart = (width - maximumRowWidth) / 2;
        // Example: available height 1600 and totalHeight 560 give childYStart 520. If the stack is
        // taller than the available area, the value is negative and the top rows start above the
        // view.
        final int childYStart = (availableHeightForMenu - totalHeight) / 2;

        final int homeImageViewRight = childXStart + homeImageView.getMeasuredWidth();
        final int homeImageViewBottom = childYStart + homeImageView.getMeasuredHeight();
        homeImageView.layout(childXStart, childYStart, homeImageViewRight, homeImageViewBottom);

        // A label starts 15dp right of its icon and is centred vertically on it: top = icon top +
        // (icon height - label height) / 2. For example, a 60px icon and a 40px label put the
        // label 10px below the icon's top. The other rows repeat this pattern.
        int homeTextViewLeft = homeImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        int homeTextViewTop = homeImageView.getTop() +
                ((homeImageView.getMeasuredHeight() - homeTextView.getMeasuredHeight()) / 2);
        int homeTextViewRight = homeTextViewLeft + homeTextView.getMeasuredWidth();
        int homeTextViewBottom = homeTextViewTop + homeTextView.getMeasuredHeight();
        homeTextView.layout(homeTextViewLeft, homeTextViewTop, homeTextViewRight, homeTextViewBottom);

        // Search, when visible, sits one gap below home and shares the home icon's left edge.
        if (searchImageView.getVisibility() == View.VISIBLE) {
            final int searchImageViewTop = homeImageView.getBottom() + heightSpacing;
            final int searchImageViewRight = homeImageView.getLeft() + searchImageView.getMeasuredWidth();
            final int searchImageViewBottom = searchImageViewTop + searchImageView.getMeasuredHeight();
            searchImageView.layout(homeImageView.getLeft(), searchImageViewTop, searchImageViewRight, searchImageViewBottom);

            final int searchTextViewLeft = searchImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
            final int searchTextViewTop = searchImageView.getTop() +
                    ((searchImageView.getMeasuredHeight() - searchTextView.getMeasuredHeight()) / 2);
            final int searchTextViewRight = searchTextViewLeft + searchTextView.getMeasuredWidth();
            final int searchTextViewBottom = searchTextViewTop + searchTextView.getMeasuredHeight();
            searchTextView.layout(searchTextViewLeft, searchTextViewTop, searchTextViewRight, searchTextViewBottom);
        }

        // Table of contents goes one gap below whichever of search or home is the last row shown.
        if (tableOfContentsImageView.getVisibility() == View.VISIBLE) {
            int lastView = (searchImageView.getVisibility() == View.VISIBLE) ? searchImageView.getBottom() :
                    homeImageView.getBottom();
            final int tableOfContentsImageViewTop = lastView +
                    heightSpacing;
            final int tableOfContentsImageViewRight = homeImageView.getLeft() + tableOfContentsImageView.getMeasuredWidth();
            final int tableOfContentsImageViewBottom = tableOfContentsImageViewTop + tableOfContentsImageView.getMeasuredHeight();
            tableOfContentsImageView.layout(homeImageView.getLeft(), tableOfContentsImageViewTop, tableOfContentsImageViewRight, tableOfContentsImageViewBottom);

            final int tableOfContentsTextViewLeft = tableOfContentsImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
            final int tableOfContentsTextViewTop = tableOfContentsImageView.getTop() +
                    ((tableOfContentsImageView.getMeasuredHeight() - tableOfContentsTextView.getMeasuredHeight()) / 2);
            final int tableOfContentsTextViewRight = tableOfContentsTextViewLeft + tableOfContentsTextView.getMeasuredWidth();
            final int tableOfContentsTextViewBottom = tableOfContentsTextViewTop + tableOfContentsTextView.getMeasuredHeight();
            tableOfContentsTextView.layout(tableOfContentsTextViewLeft, tableOfContentsTextViewTop, tableOfContentsTextViewRight, tableOfContentsTextViewBottom);
        }

        // Railway follows the last visible row among home, search and table of contents. The value
        // is recomputed here because the earlier lastView exists only inside the table-of-contents
        // block.
        int lastView =
                (searchImageView.getVisibility() == View.VISIBLE) ?
                        searchImageView.getBottom() : homeImageView.getBottom();
        lastView = (tableOfContentsImageView.getVisibility() == View.VISIBLE) ?
                tableOfContentsImageView.getBottom() : lastView;

        final int railroadImageViewTop = lastView + heightSpacing;

        final int railroadImageViewRight = homeImageView.getLeft() + railroadImageView.getMeasuredWidth();
        final int railroadImageViewBottom = railroadImageViewTop + railroadImageView.getMeasuredHeight();
        railroadImageView.layout(homeImageView.getLeft(), railroadImageViewTop, railroadImageViewRight, railroadImageViewBottom);

        int railroadTextViewLeft = railroadImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        int railroadTextViewTop = railroadImageView.getTop() +
                ((railroadImageView.getMeasuredHeight() - railroadTextView.getMeasuredHeight()) / 2);
        int railroadTextViewRight = railroadTextViewLeft + railroadTextView.getMeasuredWidth();
        int railroadTextViewBottom = railroadTextViewTop + railroadTextView.getMeasuredHeight();
        railroadTextView.layout(railroadTextViewLeft, railroadTextViewTop, railroadTextViewRight, railroadTextViewBottom);

        // Bookmarks and then options are stacked below railway by reading the previous icon's
        // laid-out bottom, so these layout calls must keep this order.
        final int bookmarksImageViewTop = railroadImageView.getBottom() + heightSpacing;
        final int bookmarksImageViewRight = homeImageView.getLeft() + bookmarksImageView.getMeasuredWidth();
        final int bookmarksImageViewBottom = bookmarksImageViewTop + bookmarksImageView.getMeasuredHeight();
        bookmarksImageView.layout(homeImageView.getLeft(), bookmarksImageViewTop, bookmarksImageViewRight, bookmarksImageViewBottom);

        final int bookmarksTextViewLeft = bookmarksImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        final int bookmarksTextViewTop = bookmarksImageView.getTop() +
                ((bookmarksImageView.getMeasuredHeight() - bookmarksTextView.getMeasuredHeight()) / 2);
        final int bookmarksTextViewRight = bookmarksTextViewLeft + bookmarksTextView.getMeasuredWidth();
        final int bookmarksTextViewBottom = bookmarksTextViewTop + bookmarksTextView.getMeasuredHeight();
        bookmarksTextView.layout(bookmarksTextViewLeft, bookmarksTextViewTop, bookmarksTextViewRight, bookmarksTextViewBottom);

        // Options is the last row; its bottom lies at childYStart + totalHeight, the height summed
        // earlier.
        final int toggleOptionsImageViewTop = bookmarksImageView.getBottom() + heightSpacing;
        final int toggleOptionsImageViewRight = homeImageView.getLeft() + toggleOptionsImageView.getMeasuredWidth();
        final int toggleOptionsImageViewBottom = toggleOptionsImageViewTop + toggleOptionsImageView.getMeasuredHeight();
        toggleOptionsImageView.layout(homeImageView.getLeft(), toggleOptionsImageViewTop, toggleOptionsImageViewRight, toggleOptionsImageViewBottom);

        final int toggleOptionsTextViewLeft = toggleOptionsImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        final int toggleOptionsTextViewTop = toggleOptionsImageView.getTop() +
                ((toggleOptionsImageView.getMeasuredHeight() - toggleOptionsTextView.getMeasuredHeight()) / 2);
        final int toggleOptionsTextViewRight = toggleOptionsTextViewLeft + toggleOptionsTextView.getMeasuredWidth();
        final int toggleOptionsTextViewBottom = toggleOptionsTextViewTop + toggleOptionsTextView.getMeasuredHeight();
        toggleOptionsTextView.layout(toggleOptionsTextViewLeft, toggleOptionsTextViewTop, toggleOptionsTextViewRight, toggleOptionsTextViewBottom);

        // The close icon is centred horizontally, and its bottom sits 15dp above the view's
        // bottom, matching the 15dp reserved when availableHeightForMenu was computed.
        final int closeImageViewLeft = (width - closeImageView.getMeasuredWidth()) / 2;
        final int closeImageViewRight = closeImageViewLeft + closeImageView.getMeasuredWidth();
        final int closeImageViewBottom = height - Utils.convertDpToPx(getContext(), 15);
        final int closeImageViewTop = closeImageViewBottom - closeImageView.getMeasuredHeight();
        closeImageView.layout(closeImageViewLeft, closeImageViewTop, closeImageViewRight, closeImageViewBottom);
    }
}
