package com.melvarex.viewer.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;
import com.melvarex.viewer.utils.AnimationHelper;

import java.util.List;

/**
 * Base of every enrichment view. It starts hidden; once its adapter is given it shows up after the
 * activation delay (in seconds) with its entry animation and effects, and hides again after the
 * deactivation delay with its exit animation. A delay of -1 (not given) means at once for the
 * activation and never for the deactivation.
 */
public class BaseEnrichmentView extends FrameLayout implements PlaceableView {

    protected EnrichmentViewAdapter enrichmentViewAdapter;

    private final EnrichmentLayoutZone enrichmentLayoutZone = new EnrichmentLayoutZone();
    private boolean isViewActivated;
    private boolean isDoubleTapDisabled;
    private boolean areEffectsStarted;
    private final Runnable activationRunnable = this::activate;
    private final Runnable deactivationRunnable = this::deactivate;

    public BaseEnrichmentView(Context context) {
        super(context);
        initView();
    }

    void initView() {
        setVisibility(View.GONE);
    }

    @Override
    public EnrichmentLayoutZone getEnrichmentLayoutZone() {
        return enrichmentLayoutZone;
    }

    public void fillViewFromAdapter(EnrichmentViewAdapter adapter) {
        enrichmentViewAdapter = adapter;
        setBackgroundColor(adapter.backgroundColor);
        if (adapter.activationDelay > 0) {
            postDelayed(activationRunnable, adapter.activationDelay * 1000L);
        } else {
            activate();
        }
    }

    public void activate() {
        removeCallbacks(activationRunnable);
        removeCallbacks(deactivationRunnable);
        isViewActivated = true;
        // An exit animation still running would hide the view when it ends.
        animate().cancel();
        setTranslationX(0);
        setTranslationY(0);
        setAlpha(1);
        setVisibility(View.VISIBLE);
        if (enrichmentViewAdapter == null) {
            return;
        }
        if (enrichmentViewAdapter.entryAnimationType != null && getParent() != null) {
            AnimationHelper.executeEntryAnimation((View) getParent(), this, enrichmentViewAdapter.entryAnimationType);
        }
        // The effects repeat forever, so they are started once only.
        if (!areEffectsStarted && enrichmentViewAdapter.animationEffectList != null) {
            areEffectsStarted = true;
            for (Enrichment.AnimationEffect effect : enrichmentViewAdapter.animationEffectList) {
                AnimationHelper.startAnimationForViewWithEffect(this, effect);
            }
        }
        if (enrichmentViewAdapter.deactivationDelay > 0) {
            postDelayed(deactivationRunnable, enrichmentViewAdapter.deactivationDelay * 1000L);
        }
    }

    public void deactivate() {
        removeCallbacks(activationRunnable);
        removeCallbacks(deactivationRunnable);
        isViewActivated = false;
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        if (enrichmentViewAdapter != null && enrichmentViewAdapter.exitAnimationType != null && getParent() != null) {
            // The animation hides the view when it ends.
            AnimationHelper.executeExitAnimation((View) getParent(), this, enrichmentViewAdapter.exitAnimationType);
        } else {
            setVisibility(View.GONE);
        }
    }

    public boolean isViewActivated() {
        return isViewActivated;
    }

    public void disableDoubleTap() {
        isDoubleTapDisabled = true;
    }

    /**
     * Whether a shaped cover may be laid over this view for non-rectangular zones.
     */
    public boolean isLayoutMaskable() {
        return true;
    }

    /**
     * Returns whether the double tap is taken by this enrichment (to open it fullscreen).
     */
    boolean onDoubleTapOccurred() {
        return !isDoubleTapDisabled && enrichmentViewAdapter != null && enrichmentViewAdapter.handlesDoubleTap;
    }

    void onSingleTapOccurred() {
    }

    /**
     * Called when the view is removed from its page.
     */
    void releaseResources() {
        removeCallbacks(activationRunnable);
        removeCallbacks(deactivationRunnable);
        animate().cancel();
    }

    public static class EnrichmentViewAdapter {
        public int backgroundColor;
        public int activationDelay;
        public int deactivationDelay;
        public boolean permanent;
        public EnrichmentLifeCycle.EntryAnimationType entryAnimationType;
        public EnrichmentLifeCycle.ExitAnimationType exitAnimationType;
        public List<Enrichment.AnimationEffect> animationEffectList;
        public boolean handlesDoubleTap;
    }
}
