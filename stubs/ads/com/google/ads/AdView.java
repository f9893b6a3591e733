/* Stand-in for the AdMob SDK's AdView: the ad service is not rebuilt here.
 * It shows a plain grey banner of the asked size and loads no ad. */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final int width;
	private final int height;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		width = (int) (adSize.width * density);
		height = (int) (adSize.height * density);
		setBackgroundColor(Color.GRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * This is empty here, whereas the SDK's destroy releases the ad view.
	 */
	public void destroy() {
	}
}
