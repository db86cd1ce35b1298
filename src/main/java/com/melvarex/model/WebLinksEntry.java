/*
 * Overview entry holding web links in the order they were added. The getter returns the stored
 * list, which is created once in the constructor.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a web links entry
 */
public class WebLinksEntry extends OverviewEntry {

    private final List<WebLink> webLinkList;

    public WebLinksEntry() {
        webLinkList = new ArrayList<>();
    }

    public void addWebLink(WebLink webLink) {
        webLinkList.add(webLink);
    }

    public List<WebLink> getWebLinkList() {
        return webLinkList;
    }

}
