package app.mainui

import com.dorberix.w2a.MainActivity
import kotlinx.coroutines.delay

internal suspend fun updateWindowInsets(activity: MainActivity, entryStatusBarColor: Int, entryNavigationBarColor: Int) {
    delay(250)
    activity.let {
        if (it.customView != null) {
            return
        }
        // Hides the bars when the first value is the larger one, shows them otherwise
        if (entryStatusBarColor > entryNavigationBarColor) {
            it.windowInsetsController.hide(1)
        } else {
            it.windowInsetsController.show(1)
        }

    }
}
