/*
 * Checks that the server's orientation codes P, L and PL map to their `AdOrientation` values, and
 * that a null code gives ANY.
 */
package com.melvarex.fcframework.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdOrientationTest {

    @Test
    public void serverCodesMapToOrientationsAndBack() {
        assertEquals(AdOrientation.PORTRAIT_ONLY, AdOrientation.fromString("P"));
        assertEquals(AdOrientation.LANDSCAPE_ONLY, AdOrientation.fromString("L"));
        assertEquals(AdOrientation.ANY, AdOrientation.fromString("PL"));
        assertEquals(AdOrientation.ANY, AdOrientation.fromString(null));
        // Every value's `toString` must be a code that `fromString` maps back to the same value.
        for (AdOrientation o : AdOrientation.values()) {
            assertEquals(o, AdOrientation.fromString(o.toString()));
        }
    }
}
