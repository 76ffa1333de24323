/*
 * handleUpdateInfo takes the parsed version file and compares its version with the installed
 * versionName. Only for a newer version does it build the dialog, whose button gets this manager
 * and the whole json.
 */
package update

import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.UpdateDialogClickListener
import com.dorberix.w2a.MainActivity
import com.dorberix.w2a.R
import org.json.JSONObject

// 版本更新：服务端版本较新时弹出更新对话框，按钮开始下载并安装新 APK。
// The version file: {"version": "4.1.0", "url": "<the APK>", "content": "<what is new>"}.
class UpdateManager(@JvmField val activity: MainActivity, @JvmField val webView: WebView) {
    /**
     * Set only when a dialog is built; reading it before that throws.
     */
    lateinit var progressTextView: TextView

    fun handleUpdateInfo(json: JSONObject) {
        // A null versionName becomes "", which compares as version 0.
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
        // Throws JSONException when "version" is missing.
        val version = json.getString("version")
        if (compareVersions(version, installed) <= 0) return
        val view = activity.layoutInflater.inflate(R.layout.update_dialog, null)
        view.findViewById<TextView>(R.id.updateTextView1).text = json.optString("content")
        progressTextView = view.findViewById(R.id.updateTextView2)
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 $version")
            .setView(view)
            .setPositiveButton("立即更新", UpdateDialogClickListener(this, json))
            .show()
    }

    // Compares dotted versions part by part as numbers: "4.0.10" is newer than "4.0.9".
    private fun compareVersions(a: String, b: String): Int {
        // Missing or non-numeric parts count as 0, so "4.1" equals "4.1.0". For "4.1.0" against
        // "4.0.6", the first difference is at the second part (1 − 0 = 1), so the first is newer.
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val difference = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
            if (difference != 0) return difference
        }
        return 0
    }
}
