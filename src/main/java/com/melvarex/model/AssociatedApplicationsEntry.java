/*
 * An OverviewEntry that carries an ordered list of AssociatedApplication items. The getter returns
 * the live list, so callers' changes affect the entry.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class AssociatedApplicationsEntry extends OverviewEntry {

    private final List<AssociatedApplication> associatedApplicationList = new ArrayList<AssociatedApplication>();

    public void addAssociatedApplication(AssociatedApplication application) {
        associatedApplicationList.add(application);
    }

    public List<AssociatedApplication> getAssociatedApplicationList() {
        return associatedApplicationList;
    }
}
