package com.melvarex.controllers;

/**
 * Told when a fragment shows or dismisses a dialog of its own, so the host activity knows whether
 * such a dialog is on screen.
 */
public interface DialogFragmentDelegate {

    void onShowDialog();

    void onDismissDialog();
}
