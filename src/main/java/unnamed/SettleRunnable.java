/*
 * A deferred task that moves a ListItemLayout's content to a target position, either by passing
 * the target to the layout's method i or by snapping. To snap, it cancels any drag-helper work in
 * progress, places the content view horizontally at once, and then hands the target on to the
 * layout.
 */
package unnamed;

import android.view.View;
import android.widget.OverScroller;

import com.google.android.material.listitem.ListItemLayout;

public final class SettleRunnable implements Runnable {
    public final boolean animate;
    public final ListItemLayout layout;
    public final int targetX;
    public final int targetY;

    public SettleRunnable(ListItemLayout listItemLayout, boolean animate, int targetX, int targetY) {
        this.layout = listItemLayout;
        this.animate = animate;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public final void run() {
        ListItemLayout listItemLayout = this.layout;
        boolean animate = this.animate;
        int targetX = this.targetX;
        int targetY = this.targetY;
        // The animated path returns here without touching the drag helper.
        if (animate) {
            listItemLayout.i(listItemLayout.f, targetX, targetY);
            return;
        }
        // Stop any running settle before snapping the content into place.
        TimeInterpolatorHolder timeInterpolatorHolder = listItemLayout.b;
        if (timeInterpolatorHolder != null) {
            OverScroller overScroller = timeInterpolatorHolder.scroller;
            timeInterpolatorHolder.cancel();
            // Only when dragState is 2 is the scroller aborted and its final position reported to
            // the callback, so the view learns where the interrupted motion stopped.
            if (timeInterpolatorHolder.dragState == 2) {
                overScroller.getCurrX();
                overScroller.getCurrY();
                overScroller.abortAnimation();
                int currX = overScroller.getCurrX();
                int currY = overScroller.getCurrY();
                timeInterpolatorHolder.callback.onViewPositionChanged(timeInterpolatorHolder.capturedView, currX, currY);
            }
            timeInterpolatorHolder.interpolator = TimeInterpolatorHolder.DEFAULT_INTERPOLATOR;
            // This reset runs whether or not the scroller was aborted above.
            timeInterpolatorHolder.setDragState(0);
        }
        int c = listItemLayout.c(targetX, targetY);
        View view = listItemLayout.f;
        // Shifts the view by the gap between c and its current left edge so that its left lands on
        // c: a left of 40 and a c of 100 move it by 60.
        view.offsetLeftAndRight(c - view.getLeft());
        listItemLayout.m(c);
        listItemLayout.h(targetX, targetY);
    }
}
