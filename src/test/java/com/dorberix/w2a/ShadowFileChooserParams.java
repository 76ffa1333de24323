/*
 * Replaces FileChooserParams.parseResult in tests. With a null Intent, as a camera capture returns
 * in HostTest, it yields null, so any camera Uri answer there must come from the host itself.
 */
package com.dorberix.w2a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the WebView provider, which Robolectric lacks: a picked Uri, else null. */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
	@Implementation
	public static Uri[] parseResult(int resultCode, Intent data) {
		return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
	}
}
