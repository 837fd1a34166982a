/*
 * Stand-in for the consent SDK's ConsentForm (no consent server here): loading reports the form
 * loaded; showing reports it opened and then closed with the consent status already set, as if
 * the user kept their choice.
 */
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public final class ConsentForm {

    private final ConsentInformation consentInformation;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.consentInformation = ConsentInformation.getInstance(builder.context);
        this.listener = builder.listener;
    }

    public void load() {
        if (listener != null) {
            listener.onConsentFormLoaded();
        }
    }

    /**
     * No form is displayed: opened and closed are reported at once, with the stored status and
     * ad-free false, whereas the consent SDK shows a dialog and reports the user's choice.
     */
    public void show() {
        if (listener != null) {
            listener.onConsentFormOpened();
            listener.onConsentFormClosed(consentInformation.getConsentStatus(), false);
        }
    }

    public static final class Builder {

        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
