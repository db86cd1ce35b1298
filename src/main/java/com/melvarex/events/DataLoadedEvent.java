package com.melvarex.events;

/**
 * Posted once issue data fetched from the server has been added to the shared holder. Carries no
 * data.
 */
public class DataLoadedEvent {
}
