package com.melvarex.events;

/**
 * Posted once the rubrics' content id lists have been loaded from the server. Carries no data.
 */
public class ContentIdListLoadedEvent {
}
