/*
 * Returns false from `onLongClick`, so long presses are not consumed.
 */
package app.mainui;

import android.view.View;

/** 长按监听：不消费长按事件。 */
public final class NoOpLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return false;
    }
}
