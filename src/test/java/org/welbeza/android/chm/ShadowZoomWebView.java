/*
 * Each call to getZoomControls builds a new empty View on the test application, so callers get a
 * real view, never the same instance twice.
 */
package org.welbeza.android.chm;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host shadow: a device's WebView has zoom controls, which Robolectric's returns as null. */
@Implements(WebView.class)
public class ShadowZoomWebView extends ShadowWebView {

	@Implementation
	protected View getZoomControls() {
		return new View(RuntimeEnvironment.getApplication());
	}
}
