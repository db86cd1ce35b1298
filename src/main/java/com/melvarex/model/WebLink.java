package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * One link of a web links entry: label, icon, the action to run and how its URL is protected
 */
public class WebLink {

    public String label;
    public String iconURL;
    public UIAction action;
    public ProtectionAlgoType protectionAlgoType;

}
