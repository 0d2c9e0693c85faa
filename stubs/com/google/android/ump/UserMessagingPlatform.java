/* Stand-in for the Google UMP SDK, used for building and trying the plug-in here; the game ships the real SDK. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static ConsentInformation consentInformation;

    /** One ConsentInformation per application. */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context application = context.getApplicationContext();
        if (consentInformation == null || consentInformation.application != application) {
            consentInformation = new ConsentInformation(application);
        }
        return consentInformation;
    }

    /**
     * Answers at once on the calling thread, while the real SDK fetches the form over the network
     * and calls back later.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation info = getConsentInformation(context);
        if (info.isConsentFormAvailable()) onSuccess.onConsentFormLoadSuccess(new ConsentForm(info));
        else onFailure.onConsentFormLoadFailure(new FormError(1, "No consent form is available"));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            new ConsentForm(info).show(activity, listener);
        } else {
            listener.onConsentFormDismissed(new FormError(3, "Privacy options are not required"));
        }
    }
}
