// Stand-in for the Google Mobile Ads SDK's banner view (an ad service, not rebuilt): an empty
// view that logs each ad request with the size it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "ad requested for " + adUnitId + " at " + adSize);
	}

	public void destroy() {
	}
}
