package app.mainui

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
            it.windowInsetsController.hide(1)
        } else {
            it.windowInsetsController.show(1)
        }

    }
}
