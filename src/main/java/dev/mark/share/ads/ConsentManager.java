/*
 * Decides how ads may be requested once the Google consent SDK reports a status, and passes the
 * built AdRequest to the callback. onConsentInfoUpdated and onFailedToUpdateConsentInfo are the
 * entry points. Outside the EEA-or-unknown region they request personalized ads. Otherwise they
 * apply a known status, or, for an UNKNOWN status on an install older than a day, ask the hosting
 * activity for permission and then load a consent form. The form is created once and kept in
 * consentForm, and its close event feeds the chosen status back through applyConsentStatus.
 */
package dev.mark.share.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import dev.mark.share.R;
import dev.mark.share.ui.UserConsentRequestCoordinator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class ConsentManager implements ConsentInfoUpdateListener {
    private final Activity activity;
    private final ConsentInformation consentInformation;
    private ConsentAdRequestCallback callback;
    /**
     * Built lazily by showConsentForm or getConsentForm and reused afterwards, so both work on the
     * same form instance.
     */
    private ConsentForm consentForm;

    public ConsentManager(final Activity activity, final ConsentInformation consentInformation,
                           final ConsentAdRequestCallback callback) {
        this.activity = activity;
        this.consentInformation = consentInformation;
        this.callback = callback;
    }

    private ConsentForm createConsentForm(final URL privacyPolicyUrl) {
        return new ConsentForm.Builder(activity, privacyPolicyUrl).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                // This fires after load() completes; the finishing check keeps the form from being
                // shown over an activity that is closing.
                if(consentForm != null && !activity.isFinishing()) {
                    consentForm.show();
                }
            }

            @Override
            public void onConsentFormOpened() {

            }

            @Override
            public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
                // A close that still reports UNKNOWN requests no ads at all.
                if (!consentStatus.equals(ConsentStatus.UNKNOWN)) {
                    applyConsentStatus(consentStatus);
                }
            }

            @Override
            public void onConsentFormError(final String errorDescription) {

            }
        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
    }

    private void applyConsentStatus(final ConsentStatus consentStatus) {
        final AdRequest.Builder builder;
        // Only NON_PERSONALIZED attaches extras, passed to the AdMob adapter as a network extras
        // bundle; PERSONALIZED and any other status get a plain request.
        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");
            extras.putString("max_ad_content_rating", "T");
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            builder = new AdRequest.Builder();
        }
        final AdRequest adRequest = builder.build();
        callback.requestAds(adRequest);
    }

    private URL getPrivacyPolicyUrl() {
        URL privacyPolicyUrl = null;
        try {
            // If the resource string is not a valid URL, the exception is caught and null is
            // returned to the form builder.
            privacyPolicyUrl = new URL(activity.getString(R.string.privacy_policy_uri));
        } catch(MalformedURLException e) { // this exception will never be thrown as long as the URL is valid
        }
        return privacyPolicyUrl;
    }

    private boolean isInstalledOverDay() {
        long installTime;
        try {
            installTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                    .firstInstallTime;
        } catch(final PackageManager.NameNotFoundException unlikely) {
            // If the package lookup fails, install time becomes the current time, so the method
            // returns false.
            installTime = System.currentTimeMillis();
        }
        final long oneDayMillis = TimeUnit.DAYS.toMillis(1);
        // firstInstallTime and currentTimeMillis are both milliseconds; for an install at
        // 1,000,000 ms the check turns true once the clock reaches 87,400,000 ms.
        return System.currentTimeMillis() >= installTime + oneDayMillis;
    }

    private void showConsentForm() {
        final URL privacyPolicyUrl = getPrivacyPolicyUrl();
        if(consentForm == null) {
            consentForm = createConsentForm(privacyPolicyUrl);
        }
        // load() runs on every request; showing happens later in onConsentFormLoaded, not here.
        consentForm.load();
    }

    @Override
    public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
        // When isRequestLocationInEeaOrUnknown() is false, ads are requested as PERSONALIZED and consentStatus is ignored.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            // A null status requests nothing, and an UNKNOWN status within a day of install
            // neither requests ads nor asks for consent.
            if (consentStatus != null) {
                if (!consentStatus.equals(ConsentStatus.UNKNOWN)) {
                    applyConsentStatus(consentStatus);
                } else if (isInstalledOverDay()) {
                    // Precondition: the activity given to the constructor must implement
                    // UserConsentRequestCoordinator, or this cast throws ClassCastException.
                    final UserConsentRequestCoordinator requestCoordinator =
                            (UserConsentRequestCoordinator) activity;
                    requestCoordinator.requestConsent(new UserConsentRequestCoordinator.ConsentCallback() {
                        @Override
                        public void onConsentGranted() {
                            showConsentForm();
                        }
                    });
                }
            }
        } else {
            applyConsentStatus(ConsentStatus.PERSONALIZED);
        }
    }

    @Override
    public void onFailedToUpdateConsentInfo(final String errorDescription) {
        // On failure this falls back to the status from getConsentStatus(). A null or UNKNOWN status requests
        // nothing.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            final ConsentStatus consentStatus = consentInformation.getConsentStatus();
            if (consentStatus != null && !consentStatus.equals(ConsentStatus.UNKNOWN)) {
                applyConsentStatus(consentStatus);
            }
        } else {
            applyConsentStatus(ConsentStatus.PERSONALIZED);
        }
    }

    /**
     * Shares the lazily created form with showConsentForm, so whichever runs first creates the
     * instance the other reuses.
     */
    public ConsentForm getConsentForm(){
        if(consentForm == null){
            consentForm = createConsentForm(getPrivacyPolicyUrl());
        }
        return consentForm;
    }

    /**
     * Implemented by the owner to load ads with the request chosen from the consent status.
     */
    public interface ConsentAdRequestCallback {
        void requestAds(AdRequest adRequest);
    }
}
