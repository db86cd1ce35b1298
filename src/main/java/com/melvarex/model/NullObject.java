package com.melvarex.model;

/**
 * Lookups hand back an empty object instead of null; isNil tells such an empty object apart.
 */
public interface NullObject {

    boolean isNil();
}
