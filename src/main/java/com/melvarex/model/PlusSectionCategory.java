/*
 * Groups Plus menu items under one category title. Items are added one at a time with addLink and
 * read back in the same order through the list getter, which returns the stored list itself.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Plus category and its menus entries
 */
public class PlusSectionCategory {

    /**
     * Created empty in the constructor and never reassigned, so it is never null.
     */
    private final List<PlusSectionMenuItem> plusSectionMenuItemList;
    private final String title;

    public PlusSectionCategory(String title) {
        this.title = title;
        plusSectionMenuItemList = new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public void addLink(PlusSectionMenuItem plusSectionMenuItem) {
        plusSectionMenuItemList.add(plusSectionMenuItem);
    }

    public List<PlusSectionMenuItem> getPlusSectionMenuItemList() {
        return plusSectionMenuItemList;
    }

    /**
     * Represents a standard Plus menu link
     */
    public static class PlusSectionMenuItem {

        public String title;

        public String iconUrl;

        public UIAction action;

    }

}
