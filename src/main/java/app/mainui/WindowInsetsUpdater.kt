/*
 * Shows or hides the status bar according to a scroll change after a 250 ms pause, and does
 * nothing while a custom view is showing.
 */
package app.mainui

import androidx.core.view.WindowInsetsCompat
import com.dorberix.w2a.MainActivity
import kotlinx.coroutines.delay

internal suspend fun updateWindowInsets(activity: MainActivity, scrollY: Int, oldScrollY: Int) {
    delay(250)
    activity.let {
        if (it.customView != null) {
            return
        }
        // Hides the status bar while the page scrolls down, shows it otherwise
        if (scrollY > oldScrollY) {
            it.windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            it.windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
        }

    }
}
