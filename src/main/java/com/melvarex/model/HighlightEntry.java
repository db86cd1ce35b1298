package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Represents a highlight entry: the title with a button that runs the action
 */
public class HighlightEntry extends OverviewEntry {

    public String buttonTitle;
    public String titleColor;
    public String iconUrl;
    public String backgroundURL;
    public String backgroundColor;
    public UIAction action;

}
