/*
 * Drives one whole session on a Robolectric activity and prints each callback as it arrives, so
 * callback output interleaves with the printed checks. It sets a fake WebView package, runs the
 * consent flow and answers the form with the chosen button, then prints the ad checks. It then
 * reopens the privacy form, answers the opposite way and prints the checks again. Last it resets
 * the stored consent and prints what is left. Every step that may open a form idles the main
 * looper before looking for the dialog.
 */
package com.zalvator.krakenump;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/**
 * Plays the game: runs every KrakenUMP job as the game calls it and prints each result. Its
 * settings come from -Dump.* system properties; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class KrakenUMPExample {
    /**
     * Reads -Dump.<name> or falls back, so setting("vendor", "755") gives "755" unless
     * -Dump.vendor=... is passed.
     */
    private static String setting(String name, String fallback) {
        return System.getProperty("ump." + name, fallback);
    }

    /**
     * Splits on commas with no trimming, so "1,3,4" gives {1, 3, 4}, while "1, 3" or an empty
     * string throws NumberFormatException, since "".split(",") yields one empty item.
     */
    private static int[] numbers(String list) {
        return Arrays.stream(list.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    @Test
    public void playTheGame() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KrakenUMPCallback callback = new KrakenUMPCallback() {
            public void OnReady(boolean formWillShow) { System.out.println("OnReady(" + formWillShow + ")"); }
            public void OnWaitingForUser() { System.out.println("OnWaitingForUser()"); }
            public void OnSuccess(String message, boolean userWasAsked, String json) {
                System.out.println("OnSuccess(" + message + ", " + userWasAsked + ", " + json + ")");
            }
            public void OnError(int code, String message) { System.out.println("OnError(" + code + ", " + message + ")"); }
        };

        // The package has to be set before getWebViewMajorVersion runs; the default
        // "120.0.6099.43" is the same name the test expects to yield 120.
        PackageInfo webView = new PackageInfo();
        webView.versionName = setting("webview", "120.0.6099.43");
        ShadowWebView.setCurrentWebViewPackage(webView);
        System.out.println("getWebViewMajorVersion: " + KrakenUMP.getWebViewMajorVersion(activity));

        // Any value other than exactly "consent", such as "refuse", picks "Do not consent".
        boolean consent = setting("choice", "consent").equals("consent");
        String deviceIds = setting("deviceIds", "");
        // An empty deviceIds gives an empty array, not {""}, because splitting "" would pass one
        // empty id.
        KrakenUMP.RunConsent(activity, callback, Integer.parseInt(setting("underAge", "-1")),
                Integer.parseInt(setting("debugEEA", "0")), deviceIds.isEmpty() ? new String[0] : deviceIds.split(","));
        // If no form opened, for example outside the consent region, tap returns without clicking.
        tap(consent);
        printAdsValues(activity);

        // The second form is answered the other way, so the next printout shows the stored values
        // changing.
        KrakenUMP.SettingsPrivacyButton(activity, callback);
        tap(!consent);
        printAdsValues(activity);

        KrakenUMP.ResetConsentInformation();
        System.out.println("IsPrivacySettingsButtonEnabled: " + KrakenUMP.IsPrivacySettingsButtonEnabled());
        System.out.println("isGDPR: " + KrakenUMP.isGDPR(activity));
    }

    /** Lets the main looper run and, when a form shows, taps "Consent" or "Do not consent". */
    private static void tap(boolean consent) {
        // Runs the work queued on the main thread first, so a form requested by the last call is
        // already on screen.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return an older dialog that has already been dismissed; the
        // isShowing check keeps it from being clicked again.
        if (form == null || !form.isShowing()) return;
        System.out.println("tapping " + (consent ? "Consent" : "Do not consent"));
        form.getButton(consent ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's listener may queue more work, so the looper is idled again before the caller
        // reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printAdsValues(Activity activity) {
        // The defaults match the canShowAds case in KrakenUMPTest: vendor 755, consent purposes 1,
        // 3, 4 and legitimate-interest purposes 2, 7, 9, 10.
        String vendor = setting("vendor", "755");
        String purposes = setting("purposes", "1,3,4");
        String li = setting("li", "2,7,9,10");
        System.out.println("isGDPR: " + KrakenUMP.isGDPR(activity));
        System.out.println("canShowPersonalizedAds_Google: " + KrakenUMP.canShowPersonalizedAds_Google(activity));
        System.out.println("canShowNonPersonalizedAds_Google: " + KrakenUMP.canShowNonPersonalizedAds_Google(activity));
        System.out.println("canShowAds(" + vendor + ", [" + purposes + "], [" + li + "]): "
                + KrakenUMP.canShowAds(activity, Integer.parseInt(vendor), numbers(purposes), numbers(li)));
    }
}
