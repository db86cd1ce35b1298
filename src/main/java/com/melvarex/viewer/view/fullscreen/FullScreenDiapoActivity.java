/*
 * Shows a full-screen swipeable slideshow of images that is configured entirely from the launching
 * intent's extras. Each "#"-separated slide string becomes a page adapter. Background, looping,
 * page indicator, auto-advance period and start page are applied to a SlideshowView, which is then
 * wrapped in a FullScreenTemplateLayout with a close bar. Auto-advance is stopped in onPause and
 * restarted in onResume.
 */
package com.melvarex.viewer.view.fullscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.SpecificProperties;
import com.melvarex.viewer.view.SlideshowView;

import java.util.ArrayList;
import java.util.List;

public class FullScreenDiapoActivity extends AppCompatActivity {

    private SlideshowView slideshowView;
    private int autoSlideSeconds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls run before setContentView, which is the point at which Android fixes
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle arguments = getIntent().getExtras();
        slideshowView = new SlideshowView(this);
        slideshowView.setVisibility(View.VISIBLE);

        slideshowView.setupForFullscreen();

        List<String> slideshowList = null;
        if (arguments != null) {
            slideshowList = arguments.getStringArrayList("diapo_slide_list_key");
        }
        // Missing extras or a missing list key leave the slideshow with zero pages instead of a
        // null list.
        if (slideshowList == null) {
            slideshowList = new ArrayList<>();
        }

        List<SlideshowView.SlideshowPageAdapter> pageAdapters = new ArrayList<>();
        for (String slide : slideshowList) {
            // Only the first and third fields are read: "a.png#x#Caption" gives resourcePath
            // "a.png" and legend "Caption". A two-field string gets no legend.
            String[] imageAndLegend = slide.split("#");
            final SlideshowView.SlideshowPageAdapter adapter = new SlideshowView.SlideshowPageAdapter();
            adapter.resourcePath = imageAndLegend[0];
            adapter.childType = SlideshowProperties.ChildType.IMAGE ;
            adapter.scaleType = SpecificProperties.ScaleType.ASPECT_FIT;
            if (imageAndLegend.length == 3) {
                adapter.legend = imageAndLegend[2];
            }
            pageAdapters.add(adapter);
        }

        int backgroundColor = Color.TRANSPARENT;
        boolean repeat = false;
        boolean showPageIndicator = false;
        autoSlideSeconds = 0;
        // -1 means no start page was requested; only positions 0 and above are applied.
        int initialPosition = -1;
        if (arguments != null) {
            // Bundle.getInt returns 0 for an absent key, which equals Color.TRANSPARENT. Likewise
            // getBoolean returns false and the auto-slide period returns 0.
            backgroundColor = arguments.getInt("background_color_key");
            repeat = arguments.getBoolean("diapo_is_repeated_key");
            showPageIndicator = arguments.getBoolean("diapo_show_marks_key");
            autoSlideSeconds = arguments.getInt("diapo_auto_slide_key");
            initialPosition = arguments.getInt("diapo_position_key", -1);
        }

        slideshowView.setBackgroundColor(backgroundColor);
        slideshowView.initSlideshowView(pageAdapters, repeat);
        slideshowView.setShowPageIndicator(showPageIndicator);
        // A period of 0 or below leaves the pages to be changed by hand only.
        if (autoSlideSeconds > 0) {
            slideshowView.setAutoSlideWithPeriod(autoSlideSeconds);
            slideshowView.startAutomaticAnimation();
        }

        if (initialPosition > -1) {
            slideshowView.setCurrentItem(initialPosition);
        }

        FullScreenTemplateLayout fullScreenTemplateLayout = new FullScreenTemplateLayout(this);
        fullScreenTemplateLayout.setContentView(slideshowView);
        setContentView(fullScreenTemplateLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        slideshowView.stopAutomaticAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (autoSlideSeconds > 0) {
            // onResume also runs right after onCreate, which has already started the animation, so
            // it is stopped first and then started again.
            slideshowView.stopAutomaticAnimation();
            slideshowView.startAutomaticAnimation();
        }
    }
}
