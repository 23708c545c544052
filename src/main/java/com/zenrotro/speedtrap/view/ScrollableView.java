/*
 * ScrollView that checks after every scroll change whether the bottom of its first child is in
 * view and, if so, calls the one listener set through setListener.
 */
package com.zenrotro.speedtrap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when its content has been scrolled to the bottom.
 */
public class ScrollableView extends ScrollView {
    public interface ScrollListener {
        void onScrolledToEnd(ScrollableView view);
    }

    private ScrollListener listener;

    public ScrollableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * At the end when the child's bottom is within scrollY plus height: bottom 1200, height 800
     * and scroll 400 give 1200 <= 1200; with no child it counts as at the end.
     */
    public boolean isScrolledToEnd() {
        View content = getChildAt(0);
        return content == null || content.getBottom() <= getHeight() + getScrollY();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null && isScrolledToEnd()) {
            listener.onScrolledToEnd(this);
        }
    }
}
