package com.melvarex.viewer.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;

/**
 * Static helpers that animate enrichment views. Every animation lasts 1000 ms and uses an
 * accelerate-decelerate curve.
 */
public class AnimationHelper {
	
	/**
	 * Crée une animation d'entrée en fonction du type d'animation pour un élément de la page (une enrichment)
	 * @param parentLayout Le "ViewGroup" sur lequel est placé l'enrichment à animer.
	 * @param enrichmentView La vue de l'enrichment à animer
	 * @param entryAnimationType Le type d'animation d'entrée
	 */
	public static void executeEntryAnimation(final View parentLayout, final View enrichmentView, final EnrichmentLifeCycle.EntryAnimationType entryAnimationType) {
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		
		// Alpha is reset before the switch, so every entry type fades from fully transparent to
		// opaque, not only FADE_IN.
		enrichmentView.setAlpha(0.f);
		switch (entryAnimationType) {
		case FROM_TOP:
			// Translation is relative to the laid-out position. A parent bottom of 800 starts the
			// view at -800, above the parent, and it slides back to 0.
			enrichmentView.setTranslationY(-parentLayout.getBottom());
			// ViewPropertyAnimator starts on its own at the next frame, so no start() call is
			// needed.
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationY(0f)
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
			break;
		case FROM_LEFT:
			// Same start offset as FROM_TOP, along X, using the parent's right edge.
			enrichmentView.setTranslationX(-parentLayout.getRight());
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationX(0f)
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
			break;
		case FROM_BOTTOM:
			// A positive offset starts the view below the parent's bottom edge.
			enrichmentView.setTranslationY(parentLayout.getBottom());
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationY(0f)
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
			break;
		case FROM_RIGHT:
			enrichmentView.setTranslationX(parentLayout.getRight());
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationX(0f)
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
			break;
		case FADE_IN:
			// No translation is set, so the view stays in place and only its opacity changes.
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
			
			break;
		}
	}
	
	/**
	 * Crée une animation de sortie en fonction du type d'animation pour un élément de la page (une enrichment)
	 * @param parentLayout Le "ViewGroup" sur lequel est placé l'enrichment à animer.
	 * @param enrichmentView La vue de l'enrichment à animer
	 * @param exitAnimationType Le type d'animation de sortie
	 */
	public static void executeExitAnimation(final View parentLayout, final View enrichmentView, final EnrichmentLifeCycle.ExitAnimationType exitAnimationType) {
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		
		// One end action serves every exit branch. The view becomes GONE only after the motion
		// ends, so it then stops taking layout space and touches.
		final HideViewTask endAction = new HideViewTask(enrichmentView);
		
		switch (exitAnimationType) {
		case TO_TOP:
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationY(-enrichmentView.getMeasuredHeight())
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION)	
				.withEndAction(endAction);
				break;
		case TO_LEFT:
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationX(-enrichmentView.getMeasuredWidth())
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION)
				.withEndAction(endAction);
				break;
		case TO_BOTTOM:
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationY(parentLayout.getBottom() + enrichmentView.getMeasuredHeight())
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION)
				.withEndAction(endAction);
				break;
		case TO_RIGHT:
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.translationX(parentLayout.getRight() + enrichmentView.getMeasuredWidth())
				.alpha(1.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION)
				.withEndAction(endAction);
				break;
		case FADE_OUT:
			enrichmentView.animate()
				.setInterpolator(interpolator)
				.alpha(0.f)
				.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION)
				.withEndAction(endAction);
				break;
		}
	}
	
	/**
	 * Crée une animation au lancement de la page en fonction de l'effet d'animation choisi
	 * @param animatedView La Vue à animer
	 * @param effect L'effet d'animation
	 */
	public static void startAnimationForViewWithEffect(View animatedView, Enrichment.AnimationEffect effect) {
		// Set only by the ALPHA and ROTATE branches. BUMP returns before the shared setup below.
		ObjectAnimator anim1 = null;
		switch (effect) {
		case ALPHA:
			anim1 = ObjectAnimator.ofFloat(animatedView, View.ALPHA, 0.f, 1.f);
			break;
			
		case BUMP:
			startBumpAnimationForView(animatedView);
			return;

		case ROTATE:
			// Swings between -15 and +15 degrees around the view's pivot.
			anim1 = ObjectAnimator.ofFloat(animatedView, View.ROTATION, -15.f, 15.f);
			break;
		}
		
		// REVERSE with INFINITE plays each 1000 ms cycle forward, then backward, forever. The
		// animator is not returned, so the caller cannot cancel it through this method.
		anim1.setRepeatMode(ValueAnimator.REVERSE);
		anim1.setRepeatCount(ValueAnimator.INFINITE);
		anim1.setDuration(1000);
		anim1.setInterpolator(new AccelerateDecelerateInterpolator());
		anim1.start();
	}
	
	/**
	 * Crée une animation de rebond à infini sur une Vue. Il utilise deux animations d'échelle sur des 
	 * axes différents, et il les joue ensemble dans un <code>AnimatorSet</code>
	 * @param animatedView La vue à animer
	 */
	private static void startBumpAnimationForView(View animatedView) {
		// Single-value ofFloat animates from the current scale, normally 1, up to 1.2. Reversing
		// makes the view pulse.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 1.2f);
		anim1.setRepeatMode(ValueAnimator.REVERSE);
		anim1.setRepeatCount(ValueAnimator.INFINITE);
		
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 1.2f);
		anim2.setRepeatMode(ValueAnimator.REVERSE);
		anim2.setRepeatCount(ValueAnimator.INFINITE);
		
		AnimatorSet animSet = new AnimatorSet();
		animSet
	    	.play(anim1)
	        .with(anim2);
		// Interpolator and duration set on the AnimatorSet apply to both child animators.
		animSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animSet.setDuration(1000);
		animSet.start();
	}
	
	/**
	 * L'action de cacher une vue, utilisée comme "endAction" des animations de sortie.  
	 */
	private static class HideViewTask implements Runnable {
		private final View animatedView;
		
		/**
		 * Constructeur de l'action
		 * @param animatedView La vue qui doit être cachée
		 */
		HideViewTask(View animatedView) {
			this.animatedView = animatedView;
		}
		
		@Override
		public void run() {
			animatedView.setVisibility(View.GONE);
			
		}
	}
}
