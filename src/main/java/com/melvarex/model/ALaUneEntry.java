package com.melvarex.model;

/**
 * Represents an "à la une" entry: the issue shown in front of the overview
 */
public class ALaUneEntry extends OverviewEntry {

    /**
     * entryType is left null here: GenericMagDataHolder hands out a new ALaUneEntry for an unknown
     * id, and that one must stay nil.
     */
    public String contentId;

}
