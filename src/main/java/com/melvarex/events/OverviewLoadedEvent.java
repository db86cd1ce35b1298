package com.melvarex.events;

/**
 * Posted once the overview entries are ready to be displayed. Carries no data.
 */
public class OverviewLoadedEvent {
}
