package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Represents an info (presentation) entry: a description with a button that runs the action
 */
public class InfoEntry extends OverviewEntry {

    public String description;
    public String buttonTitle;
    public String backgroundURL;
    public UIAction action;

}
