/*
 * Stand-in for the consent SDK's DebugGeography (no consent server here): the values the app may
 * set; as on a device that is not a test device, they decide nothing.
 */
package com.google.ads.consent;

/**
 * Unlike the consent SDK's enum, this one has no DEBUG_GEOGRAPHY_DISABLED value.
 */
public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
