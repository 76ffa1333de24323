package app.mainui;

import android.view.View;

import com.dorberix.w2a.MainActivity;

/**
 * Sends every vertical scroll change to activity.updateStatusBar as new and previous offsets.
 * Horizontal offsets are ignored.
 */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final MainActivity activity;
    public ScrollChangeListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int zero = MainActivity.zero;
        activity.updateStatusBar(scrollY, oldScrollY);
    }
}
