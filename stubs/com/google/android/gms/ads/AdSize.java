// Stand-in for the Google Mobile Ads SDK's ad size: an anchored banner is the given width by 50.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, 50);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
