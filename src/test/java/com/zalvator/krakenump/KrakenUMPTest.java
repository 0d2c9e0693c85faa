/*
 * Checks KrakenUMP against the stub SDK under Robolectric. The ad checks read IABTCF strings that
 * store() writes straight into the app's default shared preferences. The consent flows are driven
 * by idling the main looper and clicking the stub's dialog buttons. Each callback becomes a short
 * string in events, and the JSON from the last success is kept, so each flow test asserts the
 * exact order of its callbacks and then reads fields from that JSON.
 */
package com.zalvator.krakenump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KrakenUMPTest {
    /**
     * 755 ones, so vendor 755 is at index 754 and is set.
     */
    private static final String ALL = "1".repeat(755);

    /**
     * Entries look like "OnReady true", "UserSuccess true" or "OnError 1"; an error records only
     * its code.
     */
    private final List<String> events = new ArrayList<>();
    private String json;
    private final KrakenUMPCallback callback = new KrakenUMPCallback() {
        public void OnReady(boolean formWillShow) { events.add("OnReady " + formWillShow); }
        public void OnWaitingForUser() { events.add("OnWaitingForUser"); }
        public void OnSuccess(String message, boolean userWasAsked, String data) {
            events.add(message + " " + userWasAsked);
            json = data;
        }
        public void OnError(int code, String message) { events.add("OnError " + code); }
    };
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stub's ConsentInformation uses this same file name, so values written here and
        // values the stub writes are read from one place.
        prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private void runConsent(int debugEEA) {
        KrakenUMP.RunConsent(activity, callback, -1, debugEEA, new String[0]);
    }

    /**
     * It assumes a form is showing; with none, getLatestAlertDialog gives null and the click
     * throws.
     */
    private void tap(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Vendor legitimate interests are always all ones, so each case varies only the three strings
     * passed in.
     */
    private void store(String purposeConsents, String purposeLI, String vendorConsents) {
        prefs.edit().putString("IABTCF_PurposeConsents", purposeConsents)
                .putString("IABTCF_PurposeLegitimateInterests", purposeLI)
                .putString("IABTCF_VendorConsents", vendorConsents)
                .putString("IABTCF_VendorLegitimateInterests", ALL).commit();
    }

    @Test
    public void isGDPR_followsGdprApplies() {
        assertFalse(KrakenUMP.isGDPR(activity));
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit();
        assertTrue(KrakenUMP.isGDPR(activity));
    }

    @Test
    public void canShowAds_needsConsentVendorAndConsentOrLI() {
        // All ten purposes consented and vendor 755 set, so both checks pass with no legitimate
        // interests at all.
        store("1111111111", "0000000000", ALL);
        assertTrue(KrakenUMP.canShowPersonalizedAds_Google(activity));
        assertTrue(KrakenUMP.canShowAds(activity, 755, new int[]{1, 3, 4}, new int[]{2, 7, 9, 10}));

        // Only the last vendor bit, vendor 755, is cleared, and that alone makes the personalized
        // check fail.
        store("1111111111", "1111111111", "1".repeat(754) + "0");
        assertFalse(KrakenUMP.canShowPersonalizedAds_Google(activity));

        // Consent covers purposes 1, 3 and 4, and purpose 2 is covered only by legitimate
        // interest, yet personalized ads are allowed.
        store("1011000000", "0100000000", ALL);
        assertTrue(KrakenUMP.canShowPersonalizedAds_Google(activity));
        // Consent to purpose 1 alone, with no legitimate interests, is not enough even for
        // non-personalized ads.
        store("1000000000", "0000000000", ALL);
        assertFalse(KrakenUMP.canShowNonPersonalizedAds_Google(activity));

        // The consent string covers only purposes 1 and 2. The test expects that to block
        // personalized ads but still allow non-personalized ones, with all legitimate interests
        // set.
        store("11", "1111111111", ALL);
        assertFalse(KrakenUMP.canShowPersonalizedAds_Google(activity));
        assertTrue(KrakenUMP.canShowNonPersonalizedAds_Google(activity));
    }

    @Test
    public void runConsent_insideEEA_showsFormOnceThenSucceedsWithoutIt() throws Exception {
        // With debugEEA 2 the form path is taken: OnReady true comes before the form,
        // OnWaitingForUser follows, and UserSuccess true comes only after the tap.
        runConsent(2);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("OnReady true", "OnWaitingForUser", "UserSuccess true"), events);
        assertTrue(new JSONObject(json).getBoolean("canShowPersonalizedAds"));

        events.clear();
        // The stub now has a stored choice, so its status is OBTAINED, no form is available, and
        // the run succeeds without asking.
        runConsent(2);
        assertEquals(Arrays.asList("OnReady false", "NoUserSuccess false"), events);
    }

    @Test
    public void runConsent_outsideEEA_succeedsWithoutForm() throws Exception {
        runConsent(0);
        assertEquals(Arrays.asList("OnReady false", "NoUserSuccess false"), events);
        assertFalse(new JSONObject(json).getBoolean("isGDPR"));
    }

    @Test
    public void runConsent_withoutNetwork_reportsError1() {
        // A null active network makes the stub fail with its code 2, but KrakenUMP is expected to
        // report code 1.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        runConsent(2);
        assertEquals(Arrays.asList("OnError 1"), events);
    }

    @Test
    public void settingsPrivacyButton_storesNewChoice() throws Exception {
        runConsent(2);
        tap(DialogInterface.BUTTON_POSITIVE);
        events.clear();
        KrakenUMP.SettingsPrivacyButton(activity, callback);
        // Answering the privacy form with the negative button stores a refusal over the earlier
        // consent, as the false canShowPersonalizedAds confirms.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Success true"), events);
        assertFalse(new JSONObject(json).getBoolean("canShowPersonalizedAds"));
    }

    @Test
    public void settingsPrivacyButton_outsideEEA_reportsError3() {
        // After this run consent is not required, so the stub's showPrivacyOptionsForm fails with
        // its code 3, which KrakenUMP is expected to pass on unchanged.
        runConsent(1);
        events.clear();
        KrakenUMP.SettingsPrivacyButton(activity, callback);
        assertEquals(Arrays.asList("OnError 3"), events);
    }

    @Test
    public void resetConsentInformation_removesConsentAndPrivacyButton() {
        runConsent(2);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(KrakenUMP.IsPrivacySettingsButtonEnabled());
        KrakenUMP.ResetConsentInformation();
        assertFalse(KrakenUMP.IsPrivacySettingsButtonEnabled());
        // Reset has to remove the IABTCF keys as well as the stub's own keys, or isGDPR would
        // still read the old gdprApplies value.
        assertFalse(prefs.contains("IABTCF_gdprApplies"));
        assertFalse(prefs.contains("IABTCF_PurposeConsents"));
    }

    @Test
    public void getWebViewMajorVersion_parsesVersionName() {
        // With no WebView package set, -1 is expected; "120.0.6099.43" then yields its major part,
        // 120.
        assertEquals(-1, KrakenUMP.getWebViewMajorVersion(activity));
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertEquals(120, KrakenUMP.getWebViewMajorVersion(activity));
    }
}
