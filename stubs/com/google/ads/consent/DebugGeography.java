/*
 * Stand-in for the consent SDK's DebugGeography (no consent server here): it decides whether the
 * user counts as being in the EEA.
 */
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
