package com.melvarex.viewer.events;

/**
 * Posted each time a page view has drawn its whole page.
 */
public class PageLoadedEvent {
}
