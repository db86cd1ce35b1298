/*
 * A page strip with a cover thumbnail and a slider: a ViewGroup whose RecyclerView lists
 * RailwayItemView cells horizontally while a slider follows and drives the scroll position.
 * initViews, run after inflation, builds a RailwayAdapter on a list this view holds, routes page
 * and cover clicks to a weakly held callback, and links slider and list both ways.
 * fillViewWithData loads the cover, resets the slider range to cover pages 0 to count minus one
 * and refills the held list in place before notifying the adapter. centerRailwayAtPosition scrolls
 * to a page and moves the slider to match; onMeasure and onLayout put the list on top and cover
 * plus slider below, mirrored when the slider is inverted.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RailwayView extends ViewGroup {

    // region Callback

    public interface RailwayViewCallback {
        /**
         * Receives the adapter position of the tapped cell.
         */
        void onPageClickedAtIndex(int index);

        void onCoverThumbClicked();
    }

    // endregion

    public static class RailwayViewAdapter {

        /**
         * Filled by the caller; fillViewWithData adds its elements to the view's own list rather
         * than keeping this instance.
         */
        @NonNull
        public final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

        public String coverFilePath;

        /**
         * Passed directly to slider.setLabelFormatter.
         */
        public LabelFormatter labelFormatter;

        /**
         * When true, onLayout puts the cover at the right edge and the slider to its left.
         */
        public boolean isSliderInverted;

        public RailwayViewAdapter() {
            railwayItemViewAdapterList = new ArrayList<>();
        }
    }

    // region Variables

    private ImageView coverThumbImageView;
    private Slider slider;
    private RecyclerView recyclerView;

    private LinearLayoutManager linearLayoutManager;

    /**
     * Copied from the last fill and read on the next layout pass.
     */
    private boolean sliderInverted;

    /**
     * The same instance handed to RailwayAdapter in initViews; fillViewWithData clears and refills
     * it instead of reassigning it.
     */
    @NonNull
    private List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    /**
     * The callback is not kept alive by this view; initViews starts it empty, so get() returns
     * null until setRailwayViewCallback is called.
     */
    @NonNull
    private WeakReference<RailwayViewCallback> railwayViewCallbackWeakReference;

    // endregion

    // region Listeners

    private final View.OnClickListener onCoverThumbClickListener = view -> {
        // Does nothing when no callback is set or it has been collected.
        if (railwayViewCallbackWeakReference.get() != null) {
            railwayViewCallbackWeakReference.get().onCoverThumbClicked();
        }
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
            new RecyclerItemClickListener.OnRecycledItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (railwayViewCallbackWeakReference.get() != null) {
                        // Forwards the adapter position as the page index.
                        railwayViewCallbackWeakReference.get().onPageClickedAtIndex(position);
                    }
                }

                // Long clicks are ignored.
                @Override
                public void onItemLongClick(View view, int position) {

                }
            };

    // We define the slider value in function of the current value of RecyclerView
    private final RecyclerView.OnScrollListener onScrollListener =
            new RecyclerView.OnScrollListener() {

                // This variable is used to allow the slider scrolling only if the event is triggered
                // by the users actions.
                private int scrollState;

                // Remembered so onScrolled can tell user drags and flings from idle updates.
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    scrollState = newState;
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Example: scroll range 4000 and width 1000 give a range of 3000; an offset of
                    // 1500 maps to 0.5 times valueTo 19, which casts to 9. Calls while idle leave
                    // the slider alone, and centerRailwayAtPosition sets the slider itself.
                    if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        float range = recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth();
                        int offset = (int) (((float) recyclerView.computeHorizontalScrollOffset()) / range * slider.getValueTo());
                        slider.setValue(offset);
                    }
                }
            };

    // endregion

    // region Constructors

    public RailwayView(Context context) {
        super(context);
    }

    public RailwayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // endregion

    // region Overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Needs the children inflated, so it runs here rather than in the constructors.
        initViews();
    }

    // endregion

    // region Private

    private void initViews() {
        // Recycler view and its dependencies

        railwayItemViewAdapterList = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);

        // Taps are detected through a touch listener and reported with the adapter position.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // The adapter is built on the held list, which fillViewWithData later updates in place.
        RailwayAdapter adapter = new RailwayAdapter(railwayItemViewAdapterList);
        recyclerView.setAdapter(adapter);

        linearLayoutManager = new LinearLayoutManager(getContext());
        // Horizontal orientation makes the horizontal scroll range and offset used by the scroll
        // listener meaningful.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);

        // Other views

        slider = findViewById(R.id.pages_slider);
        slider.addOnChangeListener((slider, value, fromUser) -> {
            // Only user moves scroll the list, so setValue calls from onScrolled and
            // centerRailwayAtPosition do not loop back; a value of 9.6 rounds to position 10.
            if (fromUser) {
                linearLayoutManager.scrollToPosition(Math.round(value));
            }
        });

        coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
        // Cover taps go to onCoverThumbClicked on the callback, when one is present.
        coverThumbImageView.setOnClickListener(onCoverThumbClickListener);

        // Callback

        railwayViewCallbackWeakReference = new WeakReference<>(null);
    }

    // endregion

    // region Public

    public void fillViewWithData(@NonNull RailwayViewAdapter railwayViewAdapter) {
        // Takes effect on the next layout pass.
        sliderInverted = railwayViewAdapter.isSliderInverted;

        // Posted, so the override uses the cover's measured size when the runnable runs; disk
        // caching is off while the memory cache stays allowed. coverFilePath must not be null.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayViewAdapter.coverFilePath)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverThumbImageView.getMeasuredWidth(), coverThumbImageView.getMeasuredHeight()))
                .into(coverThumbImageView));

        slider.setLabelFormatter(railwayViewAdapter.labelFormatter);

        // One step per page: 20 pages give values 0 to 19.
        // The slider needs valueTo above valueFrom, so a single page still keeps a range of 1.
        int valueTo = Math.max(1, railwayViewAdapter.railwayItemViewAdapterList.size() - 1);
        // The value is clamped before the maximum is lowered, so it never lies above the new
        // range: a value of 30 with 20 new pages becomes 19, then valueTo becomes 19.
        slider.setValue(Math.min(slider.getValue(), valueTo));
        slider.setValueTo(valueTo);

        // The held list is emptied and refilled, never replaced.
        if (!railwayItemViewAdapterList.isEmpty()) {
            railwayItemViewAdapterList.clear();

        }

        railwayItemViewAdapterList.addAll(railwayViewAdapter.railwayItemViewAdapterList);
        // The adapter is set in initViews, so it is present once inflation has finished.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Held weakly, so the caller must keep its own strong reference or clicks stop being
     * delivered.
     */
    public void setRailwayViewCallback(RailwayViewCallback railwayViewCallback) {
        this.railwayViewCallbackWeakReference = new WeakReference<>(railwayViewCallback);
    }

    /**
     * Offset factor is 0.5 for an inverted double page, otherwise 0.05 in portrait and 0.25 in
     * other orientations.
     */
    void centerRailwayAtPosition(int position, boolean doublePageInverted) {
        float offsetFactor = 0.25F;

        if (doublePageInverted) {
            offsetFactor = 0.5F;
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                offsetFactor = 0.05F;
            }
        }

        // In portrait a 1000 px wide list gives 50 px, the distance kept between the list's start
        // and the target item.
        int offset = (int) (recyclerView.getWidth() * offsetFactor);

        linearLayoutManager.scrollToPositionWithOffset(position, offset);
        int total = recyclerView.getAdapter().getItemCount();
        // The check avoids dividing by zero for an empty or single-page list. Example: position 10
        // of 20 with valueTo 19 gives 10.
        int value = total <= 1 ? 0 : Math.round((float) position * slider.getValueTo() / (float) (total - 1));
        slider.setValue(value);
    }

    // endregion

    // region Layouting and measuring

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The cover thumbnail has a fixed size of 60 by 85 dp.
        coverThumbImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 60), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 85), MeasureSpec.EXACTLY)
        );

        // Leaves 30 dp beside the cover for margins; at density 3 a 1080 px width gives 1080 -
        // (180 + 90) = 810 px of slider.
        int sliderAvailableSpace = width
                - (coverThumbImageView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 30));

        slider.measure(
                MeasureSpec.makeMeasureSpec(sliderAvailableSpace, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // List height is 1.45 times the width, capped at the height minus 105 dp: width 1080 gives
        // 1566, and a 1800 px height at density 3 caps it at 1485.
        int maxRecyclerViewHeight = height - Utils.convertDpToPx(getContext(), 105);
        int specHeight = (int) (width * 1.45);

        if (specHeight > maxRecyclerViewHeight) {
            specHeight = maxRecyclerViewHeight;
        }

        recyclerView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY)
        );

        // This view always takes the full given width and height.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the list together with the cover block and 20 dp below it: (1800 - (255 + 60) -
        // 1485) / 2 = 0.
        int h = b - t;

        /* RecyclerView */

        int railwayTop = (h -
                (coverThumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20)) -
                recyclerView.getMeasuredHeight()) / 2;

        int railwayBottom = railwayTop + recyclerView.getMeasuredHeight();

        // The list spans the full width.
        recyclerView.layout(0, railwayTop, r - l, railwayBottom);

        /* Cover thumb */

        int coverThumbLeft = Utils.convertDpToPx(getContext(), 10);
        // Uses the list's bottom from the layout call just above, so the list must be placed
        // first.
        int coverThumbTop = recyclerView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int coverThumbRight = coverThumbLeft + coverThumbImageView.getMeasuredWidth();
        int coverThumbBottom = coverThumbTop + coverThumbImageView.getMeasuredHeight();

        if (sliderInverted) {
            // Inverted case mirrors the cover to sit 10 dp from the right edge.
            coverThumbRight = r - l - Utils.convertDpToPx(getContext(), 10);
            coverThumbLeft = coverThumbRight - coverThumbImageView.getMeasuredWidth();
        }

        coverThumbImageView.layout(
                coverThumbLeft,
                coverThumbTop,
                coverThumbRight,
                coverThumbBottom
        );

        /* Slider */

        int sliderLeft = coverThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int sliderRight = sliderLeft + slider.getMeasuredWidth();
        // Slider is vertically centred on the cover.
        int sliderBottom = coverThumbImageView.getTop() +
                (coverThumbImageView.getMeasuredHeight() / 2) +
                (slider.getMeasuredHeight() / 2);
        int sliderTop = sliderBottom - slider.getMeasuredHeight();

        if (sliderInverted) {
            // Inverted case ends the slider 10 dp left of the cover, relying on the cover being
            // laid out above.
            sliderRight = coverThumbImageView.getLeft() - Utils.convertDpToPx(getContext(), 10);
            sliderLeft = sliderRight - slider.getMeasuredWidth();
        }

        slider.layout(
                sliderLeft,
                sliderTop,
                sliderRight,
                sliderBottom
        );
    }

    // endregion
}
