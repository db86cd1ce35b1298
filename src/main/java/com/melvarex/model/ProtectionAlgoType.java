/*
 * Lists the protection algorithms and maps each one to and from its text name. toString and
 * parseName are inverses: parseName(x.toString()) returns x for every constant, NONE included,
 * because its empty name matches no other case.
 */
package com.melvarex.model;

import android.text.TextUtils;

/**
 * The supported protection algorithms
 */
public enum ProtectionAlgoType {

    MC_1, MC_2, CAUSEUR, FRONT_POPULAIRE, CAUSEUR_FR, TRANSITIONS_ENERGIES, NONE;

    @Override
    public String toString() {
        switch (this) {
            case MC_1:
                return "MC_V1";
            case MC_2:
                return "MC_V2";
            case CAUSEUR:
                return "CAUSEUR";
            case FRONT_POPULAIRE:
                return "FRONTPOPULAIRE";
            case CAUSEUR_FR:
                return "CAUSEURFR";
            case TRANSITIONS_ENERGIES:
                return "TRANSITIONSENERGIES";
            default:
                // Only NONE reaches this branch.
                return "";
        }
    }

    /**
     * Matching is exact and case-sensitive through TextUtils.equals, so null, "mc_v1" or any other
     * unlisted text falls through to NONE.
     */
    public static ProtectionAlgoType parseName(String protectionAlgorithm) {
        if (TextUtils.equals(protectionAlgorithm, "MC_V1")) return MC_1;

        if (TextUtils.equals(protectionAlgorithm, "MC_V2")) return MC_2;

        if (TextUtils.equals(protectionAlgorithm, "CAUSEUR")) return CAUSEUR;

        if (TextUtils.equals(protectionAlgorithm, "FRONTPOPULAIRE")) return FRONT_POPULAIRE;

        if (TextUtils.equals(protectionAlgorithm, "CAUSEURFR")) return CAUSEUR_FR;

        if (TextUtils.equals(protectionAlgorithm, "TRANSITIONSENERGIES"))
            return TRANSITIONS_ENERGIES;

        return NONE;
    }

}
