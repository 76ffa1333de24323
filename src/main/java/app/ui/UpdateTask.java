/*
 * A hand-written suspend state machine in which label records which step to resume, so each
 * invokeSuspend call picks up after the last withContext. A step that suspends returns
 * COROUTINE_SUSPENDED, and the coroutine machinery later calls invokeSuspend again with that
 * step's result. A step that finishes at once falls through to the next case. The steps run in
 * order: label 0 on Main, label 1 on IO, label 2 on the caller's dispatcher. Each launch goes
 * through invoke, which builds a fresh instance at label 0 from the same payload and manager.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.mainui.UpdateTaskKt;
import app.util.AppHelper;

import com.dorberix.w2a.MainActivity;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;

import update.UpdateManager;

/**
 * Coroutine block of the update button: tells the user the download has started, downloads the
 * APK named by payload's "url" off the main thread, then opens it for install. A failed download
 * shows a snackbar instead.
 */
public final class UpdateTask extends SuspendLambda implements Function2<Object, Object, Object> {
	public final JSONObject payload;
	public final UpdateManager manager;
	/**
	 * 0 before the first step, 1 while the main-thread step runs, 2 while the download runs; any
	 * other value reaches default.
	 */
	private int label;

	public UpdateTask(JSONObject payload, UpdateManager manager, Continuation completion) {
		super(2, completion);
		this.payload = payload;
		this.manager = manager;
	}

	@Override
	public final Continuation create(Object value, Continuation completion) {
		return new UpdateTask(this.payload, this.manager, completion);
	}

	@Override
	public final Object invoke(Object receiver, Object continuation) {
		// The receiver is ignored, since no step uses the scope.
		return ((UpdateTask) this.create(receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
		switch (this.label) {
			case 0:
				// A resume that carries a failure throws here, ending the coroutine with that
				// exception.
				ResultKt.throwOnFailure(result);
				this.label = 1;
				result = BuildersKt.withContext(Dispatchers.getMain(), new UpdateCoroutine(this.manager, null, 0), this);
				if (result == suspended) {
					return suspended;
				}
				// fall through: the snackbar is shown
			case 1: {
				ResultKt.throwOnFailure(result);
				// A payload without "url" gives optString's empty string, which is still passed to
				// downloadApk.
				String url = this.payload.optString("url");
				UpdateManager manager = this.manager;
				Function2 download = (scope, continuation) -> UpdateTaskKt.downloadApk(url, manager, (Continuation) continuation);
				this.label = 2;
				result = BuildersKt.withContext(Dispatchers.getIO(), download, this);
				if (result == suspended) {
					return suspended;
				}
			}
				// fall through: the download has ended
			case 2: {
				ResultKt.throwOnFailure(result);
				if (!(Boolean) result) {
					AppHelper.showSnackbar(14, "新版本下载失败，请稍后重试", null);
					return Unit.INSTANCE;
				}
				MainActivity activity = this.manager.activity;
				// The install step always reads update.apk in the cache folder.
				File apk = new File(activity.getCacheDir(), "update.apk");
				Uri uri = FileProvider.getUriForFile(activity, "com.dorberix.w2a.fileprovider", apk);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// Without the read grant, the installer can't open the content URI that
				// FileProvider gives.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
				return Unit.INSTANCE;
			}
			default:
				throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
		}
	}
}
