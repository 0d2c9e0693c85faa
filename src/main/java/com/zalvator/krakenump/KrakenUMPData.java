package com.zalvator.krakenump;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the consent state that the game reads after each step, sent to it as JSON.
 */
public class KrakenUMPData {
    private final boolean isGDPR;
    private final boolean canShowPersonalizedAds;
    private final boolean canShowNonPersonalizedAds;
    private final boolean isPrivacySettingsButtonEnabled;

    public KrakenUMPData(Activity activity) {
        isGDPR = KrakenUMP.isGDPR(activity);
        canShowPersonalizedAds = KrakenUMP.canShowPersonalizedAds_Google(activity);
        canShowNonPersonalizedAds = KrakenUMP.canShowNonPersonalizedAds_Google(activity);
        isPrivacySettingsButtonEnabled = KrakenUMP.IsPrivacySettingsButtonEnabled();
    }

    public String toJSON() {
        try {
            return new JSONObject()
                    .put("isGDPR", isGDPR)
                    .put("canShowPersonalizedAds", canShowPersonalizedAds)
                    .put("canShowNonPersonalizedAds", canShowNonPersonalizedAds)
                    .put("isPrivacySettingsButtonEnabled", isPrivacySettingsButtonEnabled)
                    .toString();
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, which never occur here.
            return "{}";
        }
    }
}
