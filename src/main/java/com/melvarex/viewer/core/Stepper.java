package com.melvarex.viewer.core;

import android.view.View;

/**
 * Runs a step of an animation on the next animation frame of a view. Several prods before that
 * frame schedule a single step.
 */
public class Stepper {
    private final View view;
    private final Runnable step;
    private boolean pending;

    public Stepper(View view, Runnable step) {
        this.view = view;
        this.step = step;
    }

    public void prod() {
        if (pending) {
            return;
        }
        pending = true;
        view.postOnAnimation(() -> {
            // Cleared first, so the step itself may prod again for the following frame.
            pending = false;
            step.run();
        });
    }
}
