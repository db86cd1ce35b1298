package com.melvarex.events;

/**
 * Posted when content rights changed (purchase, subscription, editor login), so screens refresh
 * their locks. Carries no data.
 */
public class UnlockContentEvent {
}
