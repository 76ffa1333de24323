package compat;

import a1.d0_2;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import h3.f_2;

import k.w_2;

import k0.c;
import k0.d_2;
import k0.m0_2;

/**
 * Passes content committed by an IME to the listener as ClipData. Anything the listener does not
 * consume goes to the wrapped connection.
 */
public final class ContentInputConnection extends InputConnectionWrapper {
	public final f_2 listener;

	public ContentInputConnection(InputConnection connection, f_2 listener) {
		super(connection, false);
		this.listener = listener;
	}

	@Override
	public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
		d0_2 inputContentInfoCompat = inputContentInfo == null ? null : new d0_2(25, new d0_2(24, inputContentInfo));
		w_2 listener = (w_2) this.listener.h_2;
		Bundle resolvedOpts;
		// With the read-permission flag, permission is requested before the URI is used. If the
		// request fails, the original call is forwarded unchanged.
		if ((flags & 1) != 0) {
			try {
				((InputContentInfo) ((d0_2) inputContentInfoCompat.h).h).requestPermission();
			} catch (Exception e) {
				Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
				return super.commitContent(inputContentInfo, flags, opts);
			}

			InputContentInfo grantedContentInfo = (InputContentInfo) ((d0_2) inputContentInfoCompat.h).h;
			if (opts == null) {
				resolvedOpts = new Bundle();
			} else {
				// Copies opts so the caller's Bundle is left untouched when the content info is
				// added.
				resolvedOpts = new Bundle(opts);
			}

			resolvedOpts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", grantedContentInfo);
		} else {
			resolvedOpts = opts;
		}

		InputContentInfo inputContentInfo1 = (InputContentInfo) ((d0_2) inputContentInfoCompat.h).h;
		ClipData clipData = new ClipData(inputContentInfo1.getDescription(), new ClipData.Item(inputContentInfo1.getContentUri()));
		c builder;
		// API 31 and up uses the platform builder, older versions the compat one. Both get the
		// same clip and source value.
		if (android.os.Build.VERSION.SDK_INT >= 31) {
			builder = new d0_2(clipData, 2);
		} else {
			d_2 compatBuilder = new d_2();
			compatBuilder.h = clipData;
			compatBuilder.i = 2;
			builder = compatBuilder;
		}

		builder.n(inputContentInfo1.getLinkUri());
		builder.setExtras(resolvedOpts);
		// A null result means the listener consumed everything, so the wrapped connection is not
		// called.
		return m0_2.i(listener, builder.build()) == null ? true : super.commitContent(inputContentInfo, flags, opts);
	}
}
