package app.ui;

import a1.u_2;

import android.content.DialogInterface;

import androidx.lifecycle.h0_2;

import com.dorberix.w2a.MainActivity;

import org.json.JSONObject;

/**
 * Starts UpdateTask with the payload in a scope taken from the host's MainActivity, then closes
 * the dialog.
 */
public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
	public final u_2 host;
	public final JSONObject payload;

	public UpdateDialogClickListener(u_2 host, JSONObject payload) {
		this.host = host;
		this.payload = payload;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		u_2 host = this.host;
		j3.u_2.i(h0_2.b((MainActivity) host.h), null, new UpdateTask(this.payload, host, null), 3);
		dialog.dismiss();
	}
}
