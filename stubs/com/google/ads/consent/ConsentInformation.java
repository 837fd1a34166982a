/*
 * Stand-in for the consent SDK's ConsentInformation (no consent server here): the status is the
 * one last set (UNKNOWN at first), and the EEA question is answered, in the server's place, from
 * the region of the device's default locale.
 */
package com.google.ads.consent;

import android.content.Context;

import java.util.List;
import java.util.Locale;

public final class ConsentInformation {

    private static ConsentInformation instance;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private static final List<String> EEA_REGIONS = List.of("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO");

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        // Applies only on a registered test device, which this app never makes: nothing is decided here.
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        final String region = Locale.getDefault().getCountry();
        return region.isEmpty() || EEA_REGIONS.contains(region);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // The listener is called at once on the caller's thread with the stored status, and the
        // publisher IDs are ignored, whereas the consent SDK asks its server first and may report
        // a failure.
        listener.onConsentInfoUpdated(consentStatus);
    }
}
