package com.melvarex.events;

/**
 * Posted when the user turns push notifications on or off in the settings. Carries no data.
 */
public class PushActivationEvent {
}
