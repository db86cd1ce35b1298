package com.melvarex.views.widget;

/**
 * Told when the back (navigation) button of a toolbar is pressed.
 */
public interface BackPressedCallback {

    void onBackButtonPressed();
}
