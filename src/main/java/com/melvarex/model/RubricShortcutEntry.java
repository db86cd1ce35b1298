/*
 * Overview entry holding rubric shortcuts as a map from rubric id to title.
 */
package com.melvarex.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a rubric shortcut entry
 */
public class RubricShortcutEntry extends OverviewEntry {

    private final Map<String, String> shortcutsMap;

    public RubricShortcutEntry() {
        // LinkedHashMap keeps insertion order. Adding an id again replaces its title but keeps its
        // first position.
        shortcutsMap = new LinkedHashMap<>();
    }

    public void addShortcut(String shortcutRubricId, String shortcutTitle) {
        shortcutsMap.put(shortcutRubricId, shortcutTitle);
    }

    public Map<String, String> getAllShortcuts() {
        return shortcutsMap;
    }

}
