/*
 * Stand-in for the ad service's AdView, which can't be had here: a view that layouts can hold,
 * with the one member the app calls. There is no ad service behind it, so a request for a fresh
 * ad only redraws the empty view.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void requestFreshAd() {
		invalidate();
	}
}
