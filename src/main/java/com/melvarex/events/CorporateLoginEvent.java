package com.melvarex.events;

/**
 * Posted when the corporate sign-in state changes (sign in, sign out). Carries no data.
 */
public class CorporateLoginEvent {
}
