// Stand-in for the User Messaging Platform's consent information: the update succeeds at once,
// ads may be requested once a consent form has been dismissed, privacy options are required.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

	public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	boolean formDismissed = false;

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
		success.onConsentInfoUpdateSuccess();
	}

	public boolean canRequestAds() {
		return formDismissed;
	}

	public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
		return PrivacyOptionsRequirementStatus.REQUIRED;
	}
}
