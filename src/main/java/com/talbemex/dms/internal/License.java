/*
 * Nested enum a_2 holds the two states, Valid and Invalid.
 */
package com.talbemex.dms.internal;

/**
 * Licence states.
 */
public class License {

    public enum a_2 {
        Valid,
        Invalid
    }
}
