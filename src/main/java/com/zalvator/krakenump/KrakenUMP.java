/*
 * Decides whether ads may be shown from the IAB TCF consent strings kept in the app's default
 * shared preferences, and runs the Google User Messaging Platform consent flow. RunConsent builds
 * the request parameters, stores the ConsentInformation in a static field and asks for an update,
 * loading and showing the consent form only when consent is required.
 * IsPrivacySettingsButtonEnabled and ResetConsentInformation read that field, so they return false
 * or do nothing until RunConsent has run. Results go to KrakenUMPCallback, with error code 1 for a
 * failed update, 2 for a failed form load and 3 for a failed form show.
 */
package com.zalvator.krakenump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class KrakenUMP {
    /**
     * Assigned on the UI thread inside RunConsent; stays null until RunConsent has run at least
     * once.
     */
    private static ConsentInformation consentInformation = null;//Needed for double-check of settings button availability

    public static boolean isGDPR(Activity activity) {
        // The name packageName + "_preferences" is the app's default shared preferences file.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // A missing key defaults to 0, so an absent value counts as not GDPR.
        int gdpr = prefs.getInt("IABTCF_gdprApplies", 0);

        return gdpr == 1;
    }

    public static boolean canShowPersonalizedAds_Google(Activity activity) {
        // Needs consent for every purpose in the first array and vendor consent, plus consent or
        // legitimate interest for at least one purpose in the second array.
        return canShowAds(activity, 755, new int[]{1, 3, 4}, new int[]{2, 7, 9, 10});//Google's Default purposes
    }

    public static boolean canShowNonPersonalizedAds_Google(Activity activity) {
        return canShowAds(activity, 755, new int[]{1}, new int[]{2, 7, 9, 10});//Google's Non-Personalized Ads purposes
    }

    public static boolean canShowAds(Activity activity, int vendorId, int[] requiredConsents, int[] acceptableLI) {
        // Get the shared preferences from the activity
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // Retrieve the consent strings from the shared preferences
        String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        // Each missing string defaults to empty, and hasAttribute returns false on an empty
        // string, so absent data denies ads.
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Check if the user has granted consent for the required vendor
        boolean vendorConsent = hasAttribute(vendorConsents, vendorId);
        boolean vendorLegitInt = hasAttribute(vendorLI, vendorId);

        // Both checks must pass.
        return hasConsentFor(requiredConsents, purposeConsent, vendorConsent)
                && hasConsentOrLIFor(acceptableLI, purposeConsent, purposeLI, vendorConsent, vendorLegitInt);
    }

    static boolean hasAttribute(String input, int index) {
        // The index is 1-based. For "0110", index 2 gives length 4 >= 2 and charAt(1) == '1', so
        // true. Index 5 fails the length check, and the short-circuit stops charAt from going out
        // of range.
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    static boolean hasConsentFor(int[] indices, String purposeConsent, boolean hasVendorConsent) {
        for (int index : indices) {
            // Every listed purpose must have its consent bit set; the first missing one returns
            // false.
            if (!hasAttribute(purposeConsent, index))
                return false;
        }
        // With an empty indices array, the result is the vendor consent flag alone.
        return hasVendorConsent;
    }

    static boolean hasConsentOrLIFor(int[] indices, String purposeConsent, String purposeLI, boolean hasVendorConsent, boolean hasVendorLI) {
        // True if any one index qualifies, through either consent or legitimate interest. An empty
        // indices array returns false. Example: indices {2, 7}, purposeLI "0100000" and
        // hasVendorLI true give true at index 2.
        boolean hasAttrForAny = false;
        for (int index : indices) {
            if (hasAttribute(purposeConsent, index) && hasVendorConsent)
                hasAttrForAny = true;
            if (hasAttribute(purposeLI, index) && hasVendorLI)
                hasAttrForAny = true;
        }
        return hasAttrForAny;
    }

    public static void SettingsPrivacyButton(final Activity activity, final KrakenUMPCallback callback) {
        // The form is shown from the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                    UserMessagingPlatform.showPrivacyOptionsForm(
                        activity,
                        formError -> {
                            // A failed show reports code 3, the same code RunConsent uses. On
                            // success, a fresh KrakenUMPData snapshot is sent as JSON.
                            if (formError != null)
                            {callback.OnError(3, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                            }
                            else callback.OnSuccess("Success", true, new KrakenUMPData(activity).toJSON());
                        });
            }
        });
    }

    public static boolean IsPrivacySettingsButtonEnabled() {
        // Returns false before RunConsent has created consentInformation.
        if (consentInformation == null) return false;
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void ResetConsentInformation() {
        // Does nothing before RunConsent has run.
        if (consentInformation != null) consentInformation.reset();
    }

    /**
     * Returns the WebView major version, -2 when the WebView package is not found (only on the
     * pre-Oreo lookup), and -1 when no package is found or the version cannot be parsed.
     */
    public static int getWebViewMajorVersion(Context context) {
        try {
            String versionName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo info = WebView.getCurrentWebViewPackage();
                versionName = (info != null) ? info.versionName : null;
                if (versionName == null) {
                    return -1; // no WebView package available
                }
            } else {
                // Before Oreo, read the version of the WebView package directly.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                versionName = packageInfo.versionName;
            }
            // The dot is escaped because split takes a regex. For "120.0.6099.43" this yields
            // "120", so the result is 120.
            String[] parts = versionName.split("\\.");
            if (parts.length > 0) {
                // An empty versionName splits to [""], parseInt throws NumberFormatException, and
                // the method falls through to -1.
                return Integer.parseInt(parts[0]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // WebView package not installed.
            return -2;
        } catch (Exception e) {
            //something went wrong
        }
        // Reached after any exception other than NameNotFoundException.
        return -1;
    }

    /**
     * A negative UnderAgeOfConsent leaves the tag unset, 1 sets it true and any other non-negative
     * value sets it false. deviceIds must be non-null because its length is read.
     */
    public static void RunConsent(final Activity activity, final KrakenUMPCallback callback, final int UnderAgeOfConsent, final int DebugEEA, final String[] deviceIds)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();

                if (UnderAgeOfConsent >= 0) {
                    //Set whether you want to receive ads that have been tagged for child-directed treatment
                    builder.setTagForUnderAgeOfConsent(UnderAgeOfConsent == 1);
                }

                // Debug settings are built only when test devices or a debug geography are
                // requested.
                if (deviceIds.length > 0 || DebugEEA > 0)
                {
                    //Here we handle EEA debug mode and add test devices to the debugging.
                    final ConsentDebugSettings.Builder debug = new ConsentDebugSettings.Builder(activity);

                    if (DebugEEA > 0)
                    {
                        /*
                         The following is for (0 - Default/Production, 1 - Debug Mode OUTSIDE EEA, 2 - Debug Mode INSIDE EEA)
                         * */
                        switch (DebugEEA)
                        {
                            case 1:
                                debug.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
                                break;

                            case 2:
                                debug.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
                                break;
                        }
                    }

                    if (deviceIds.length > 0)
                    {
                        for(int i = 0; i < deviceIds.length; i++) {
                            debug.addTestDeviceHashedId(deviceIds[i]);
                        }
                    }

                    // Applies the debug settings, including any hashed test device IDs added
                    // above.
                    builder.setConsentDebugSettings(debug.build());
                }

                //When these settings are being configured we get our consent info
                final ConsentRequestParameters params = builder.build();

                //Lets setup our UMP
                consentInformation = UserMessagingPlatform.getConsentInformation(activity.getBaseContext());

                // The form load is chained inside the update's success callback, so it only runs
                // after consent info is current.
                //Lets request to discover if we should initiate the UMP window
                consentInformation.requestConsentInfoUpdate(
                        activity,
                        params,
                        () -> {
                            // The form is loaded only when consent is REQUIRED and a form is
                            // available. Any other status skips the form.
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                                    && consentInformation.isConsentFormAvailable()) {
                                //terms pending | Lets initialize UMP Window

                                UserMessagingPlatform.loadConsentForm(activity,
                                        consentForm -> {
                                            // OnReady(true) and OnWaitingForUser are both called
                                            // before the form is shown.
                                            callback.OnReady(true);
                                            callback.OnWaitingForUser();

                                            consentForm.show(
                                                    activity,
                                                    formError -> {
                                                        if (formError != null)
                                                            callback.OnError(3, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                                        else callback.OnSuccess("UserSuccess", true, new KrakenUMPData(activity).toJSON());
                                                    });
                                        },
                                        formError -> callback.OnError(2, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()))
                                );
                            } else {
                                //checks are fine

                                callback.OnReady(false);

                                // The false flag tells the caller that no form was shown to the
                                // user.
                                callback.OnSuccess("NoUserSuccess", false, new KrakenUMPData(activity).toJSON());
                            }
                        },
                        formError -> callback.OnError(1, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()))
                );
            }
        });
    }

}
