/*
 * Stand-in for Google Mobile Ads' AdView: no ad network is reachable here, so it loads nothing.
 * It takes the strip its AdSize gives: a negative width is the parent's, a negative height a plain banner's.
 */
package com.google.android.gms.ads;

import android.content.Context;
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

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.getWidth() < 0 ? MeasureSpec.getSize(widthMeasureSpec) : Math.round(adSize.getWidth() * density);
		int height = adSize.getHeight() < 0 ? AdSize.BANNER.getHeight() : adSize.getHeight();
		setMeasuredDimension(width, Math.round(height * density));
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}
}
