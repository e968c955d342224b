// Stand-in for the User Messaging Platform's consent form: only its dismiss listener.
package com.google.android.ump;

public interface ConsentForm {

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}
}
