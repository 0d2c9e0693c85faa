/* Stand-in for the Google UMP SDK, used for building and trying the plug-in here; the game ships the real SDK. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

/** Keeps the consent state in the app's default shared preferences, beside the IABTCF keys. */
public class ConsentInformation {
    public enum ConsentStatus { UNKNOWN, NOT_REQUIRED, REQUIRED, OBTAINED }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** The EEA's countries and the UK, where a consent choice is needed. */
    private static final List<String> CONSENT_REGION = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO", "GB");
    private static final String CONSENT_REQUIRED = "UMP_ConsentRequired";
    private static final String CHOICE = "UMP_Choice";
    private static final String[] TCF_KEYS = {"IABTCF_gdprApplies", "IABTCF_PurposeConsents",
            "IABTCF_PurposeLegitimateInterests", "IABTCF_VendorConsents", "IABTCF_VendorLegitimateInterests"};
    private static final int PURPOSES = 10;
    private static final int VENDORS = 755;

    final Context application;
    private final SharedPreferences prefs;

    ConsentInformation(Context application) {
        this.application = application;
        prefs = application.getSharedPreferences(application.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // No request goes to Google's servers as in the real SDK: this checks for a connected
        // network, then decides the region from the debug geography or the device locale's
        // country.
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            onFailure.onConsentInfoUpdateFailure(new FormError(2, "No network connection"));
            return;
        }
        ConsentDebugSettings.DebugGeography geography =
                params.consentDebugSettings == null ? null : params.consentDebugSettings.debugGeography;
        boolean inRegion = geography == null
                ? CONSENT_REGION.contains(activity.getResources().getConfiguration().getLocales().get(0).getCountry())
                : geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        prefs.edit().putBoolean(CONSENT_REQUIRED, inRegion && !params.tagForUnderAgeOfConsent).apply();
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public ConsentStatus getConsentStatus() {
        if (!prefs.contains(CONSENT_REQUIRED)) return ConsentStatus.UNKNOWN;
        if (!prefs.getBoolean(CONSENT_REQUIRED, false)) return ConsentStatus.NOT_REQUIRED;
        return prefs.contains(CHOICE) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() == ConsentStatus.REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!prefs.contains(CONSENT_REQUIRED)) return PrivacyOptionsRequirementStatus.UNKNOWN;
        return prefs.getBoolean(CONSENT_REQUIRED, false)
                ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void reset() {
        SharedPreferences.Editor editor = prefs.edit().remove(CONSENT_REQUIRED).remove(CHOICE);
        for (String key : TCF_KEYS) editor.remove(key);
        editor.apply();
    }

    /** Consent grants every purpose and vendor; a refusal grants no consent and keeps the legitimate interests. */
    void storeChoice(boolean consent) {
        // Writes only these IABTCF keys, with every bit equal, not the full TCF data the real SDK
        // stores, such as the TC string.
        prefs.edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", bits(consent, PURPOSES))
                .putString("IABTCF_PurposeLegitimateInterests", bits(true, PURPOSES))
                .putString("IABTCF_VendorConsents", bits(consent, VENDORS))
                .putString("IABTCF_VendorLegitimateInterests", bits(true, VENDORS))
                .putBoolean(CHOICE, consent)
                .apply();
    }

    private static String bits(boolean set, int count) {
        return (set ? "1" : "0").repeat(count);
    }
}
