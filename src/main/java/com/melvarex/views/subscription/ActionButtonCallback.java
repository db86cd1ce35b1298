package com.melvarex.views.subscription;

/**
 * Told when the action button of a subscription card is pressed; receives the card's tag, which
 * names the subscription and offer indexes.
 */
public interface ActionButtonCallback {

    void onActionButtonPressed(String tag);
}
