/*
 * Dialog button handler that launches UpdateTask with the stored JSON payload in the host
 * activity's lifecycle scope, then dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import update.UpdateManager;

import com.dorberix.w2a.MainActivity;

import org.json.JSONObject;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
	public final UpdateManager host;
	public final JSONObject payload;

	public UpdateDialogClickListener(UpdateManager host, JSONObject payload) {
		this.host = host;
		this.payload = payload;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		UpdateManager host = this.host;
		// The cast requires host.activity to be a MainActivity; since the scope follows that
		// activity's lifecycle, the task is cancelled when the activity is destroyed.
		BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((MainActivity) host.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateTask(this.payload, host, null));
		dialog.dismiss();
	}
}
