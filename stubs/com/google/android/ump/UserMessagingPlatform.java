// Stand-in for Google's User Messaging Platform (an ad service, not rebuilt): no consent UI,
// each form counts as shown and dismissed at once, which lets ads be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

	private static final ConsentInformation consentInformation = new ConsentInformation();

	public static ConsentInformation getConsentInformation(Context context) {
		return consentInformation;
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		consentInformation.formDismissed = true;
		listener.onConsentFormDismissed(null);
	}

	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		loadAndShowConsentFormIfRequired(activity, listener);
	}
}
