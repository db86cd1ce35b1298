package com.melvarex.model;

/**
 * Represents a subscription highlight entry; its content comes from the store subscriptions
 */
public class SubscriptionHighlightEntry extends OverviewEntry {

}
