/*
 * Shows a white card with a title, a separator line beside it and a list of link rows, each with
 * an icon and a title, built from an adapter. fillViewWithData inflates one row per adapter entry,
 * tags the row with its index and loads its icon through Glide in a posted task. A tap reports the
 * card's own view tag and that index to a weakly held callback. onMeasure and onLayout place the
 * title, separator and rows by hand with fixed dp margins.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebLinksView extends MaterialCardView
{
    private TextView titleTextView;
    private LinearLayoutCompat linksLayout;
    private View separatorView;

    /**
     * Weak so the card never keeps its host alive; when nothing is set or the callback has been
     * collected, taps are ignored.
     */
    private WeakReference<WebLinksViewCallback> webLinksViewCallbackWeakReference;

    /**
     * The box tag comes from this card's tag under view_tag_key. The index comes from the tapped
     * row's Integer tag, turned back into an int through its string form.
     */
    private final OnClickListener onClickListener = view -> {

        if (webLinksViewCallbackWeakReference.get() != null)
            webLinksViewCallbackWeakReference.get().onLinkClicked(getTag(R.string.view_tag_key).toString(), Integer.parseInt(view.getTag().toString()));
    };

    public WebLinksView(Context context)
    {
        super(context);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.overview_weblinks_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        linksLayout = findViewById(R.id.shortcuts_layout);

        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        webLinksViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(WebLinksViewAdapter adapter)
    {
        titleTextView.setText(adapter.title);

        // Each call appends rows to those already in linksLayout, so filling twice from the same
        // adapter shows every link twice, with repeated indices.
        for (int i = 0; i < adapter.iconsList.size(); i++)
        {
            // Inflated against linksLayout for its layout params, but only attached at the end of
            // the loop body.
            View linkItemView = LayoutInflater.from(getContext()).inflate(R.layout.overview_weblink_item, this.linksLayout, false);
            linkItemView.setOnClickListener(onClickListener);

            Pair<String, String> linkData = adapter.iconsList.get(i);
            // The icon load is posted, so the override size is read when the task runs, after the
            // row has been added below, rather than from the freshly inflated view that has not
            // been measured.
            post(() -> {

                ImageView iconImageView = linkItemView.findViewById(R.id.icon_image_view);
                Glide.with(getContext().getApplicationContext())
                        .load(linkData.first)
                        .listener(new ImageRequestListener(getContext()))
                        .apply(new RequestOptions().placeholder(R.drawable.ic_icon_placeholder)
                                .override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight()))
                        .into(iconImageView);
            });

            TextView titleTextView = linkItemView.findViewById(R.id.link_title_text_view);
            titleTextView.setText(linkData.second);
            // This Integer position is the index reported back to the callback, and it follows the
            // order in which addWebLink added entries.
            linkItemView.setTag(i);

            this.linksLayout.addView(linkItemView);
        }
    }

    public void setWebLinksViewCallback(WebLinksViewCallback webLinksViewCallback)
    {
        webLinksViewCallbackWeakReference = new WeakReference<>(webLinksViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The card takes 97% of the offered width, so 1000 px gives 970, and the links row gets
        // that full width.
        int myWidthSize = parentWidthSize * 97 / 100;
        int myHeightSize = 0;

        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Available width minus the title width and 35dp of margins
        int separatorViewMaxWidth = myWidthSize - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewMaxWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        linksLayout.measure(MeasureSpec.makeMeasureSpec(myWidthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Title height + links height + 10dp top margin + 20dp gap above the links
        myHeightSize = titleTextView.getMeasuredHeight() + linksLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(myWidthSize, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(myHeightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int left = Utils.convertDpToPx(getContext(), 10);
        int top = Utils.convertDpToPx(getContext(), 10);

        titleTextView.layout(left, top,
                            titleTextView.getMeasuredWidth() + left, titleTextView.getMeasuredHeight() + top);

        left = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The separator starts 10dp to the right of the title, with its top edge at the title's
        // vertical midpoint.
        top = titleTextView.getTop() + (titleTextView.getMeasuredHeight() / 2);

        separatorView.layout(left, top,
                                left + separatorView.getMeasuredWidth(), top + separatorView.getMeasuredHeight());

        // Rows start 20dp below the title, at the same 10dp left inset; with the 10dp top inset,
        // this is the 30dp added to the measured height.
        top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        left = Utils.convertDpToPx(getContext(), 10);

        linksLayout.layout(left, top,
                            left + linksLayout.getMeasuredWidth(), top + linksLayout.getMeasuredHeight());
    }

    public interface WebLinksViewCallback
    {
        void onLinkClicked(String boxTag, int linkIndex);
    }

    /**
     * Collects the title and an ordered list of pairs, with the icon source first and the link
     * title second. The list is private but is read directly by the enclosing view.
     */
    public static class WebLinksViewAdapter
    {
        private final List<Pair<String, String>> iconsList = new ArrayList<>();

        public String title;

        public void addWebLink(String icon, String linkTitle)
        {
            iconsList.add(new Pair<>(icon, linkTitle));
        }
    }
}
