/* Stand-in for the Google UMP SDK, used for building and trying the plug-in here; the game ships the real SDK. */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation consentInformation;
    private boolean shown;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        if (shown) {
            listener.onConsentFormDismissed(new FormError(3, "This consent form was already shown"));
            return;
        }
        shown = true;
        DialogInterface.OnClickListener choice = (dialog, which) -> {
            consentInformation.storeChoice(which == DialogInterface.BUTTON_POSITIVE);
            listener.onConsentFormDismissed(null);
        };
        // A two-button AlertDialog stands in for the real SDK's web form; either button stores the
        // choice.
        new AlertDialog.Builder(activity)
                .setMessage("May this app and its partners use your data to show you ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", choice)
                .setNegativeButton("Do not consent", choice)
                .show();
    }
}
