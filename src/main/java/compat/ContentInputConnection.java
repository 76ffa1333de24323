/*
 * Wraps an input connection so content an input method commits, such as an image URI, goes to the
 * view's receive-content handling through ViewCompat.performReceiveContent, and reaches the
 * wrapped connection only when that handling hands it back or the permission request fails.
 */
package compat;

import android.content.ClipData;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class ContentInputConnection extends InputConnectionWrapper {
	public final View listener;

	public ContentInputConnection(InputConnection connection, View listener) {
		super(connection, false);
		this.listener = listener;
	}

	@Override
	public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
		InputContentInfoCompat inputContentInfoCompat = InputContentInfoCompat.wrap(inputContentInfo);
		View listener = this.listener;
		Bundle resolvedOpts;
		// When the IME grants read permission, the permission is requested before delivery; if
		// that throws, the original commit goes to the wrapped connection unchanged.
		if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
			try {
				inputContentInfoCompat.requestPermission();
			} catch (Exception e) {
				Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
				return super.commitContent(inputContentInfo, flags, opts);
			}

			InputContentInfo grantedContentInfo = (InputContentInfo) inputContentInfoCompat.unwrap();
			if (opts == null) {
				resolvedOpts = new Bundle();
			} else {
				// Copying opts keeps the added content-info extra out of the caller's bundle.
				resolvedOpts = new Bundle(opts);
			}

			resolvedOpts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", grantedContentInfo);
		} else {
			resolvedOpts = opts;
		}

		InputContentInfo contentInfo = (InputContentInfo) inputContentInfoCompat.unwrap();
		ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
		ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);

		builder.setLinkUri(contentInfo.getLinkUri());
		builder.setExtras(resolvedOpts);
		// performReceiveContent returns null once the content is fully consumed, which counts as
		// success; any leftover sends the original commit to the wrapped connection.
		return ViewCompat.performReceiveContent(listener, builder.build()) == null ? true : super.commitContent(inputContentInfo, flags, opts);
	}
}
