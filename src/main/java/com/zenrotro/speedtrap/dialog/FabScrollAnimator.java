/*
 * Hides a floating view while a list is being scrolled and brings it back when scrolling stops.
 * Scroll events play the exit animation once per scroll, and the idle state plays the enter
 * animation. The animation callbacks make the view invisible after the exit ends and visible when
 * the enter starts, so the hidden flag and the view's visibility stay in step.
 */
package com.zenrotro.speedtrap.dialog;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.zenrotro.speedtrap.R;

public class FabScrollAnimator implements Animation.AnimationListener, AbsListView.OnScrollListener {
    private View fab;
    private Animation enterAnimation;
    private Animation exitAnimation;
    /**
     * True from the start of the exit animation until the list goes idle; it stops either
     * animation from restarting on every scroll event.
     */
    private boolean hidden;

    /**
     * Top of the first visible child at the last scroll event; starts at 0.
     */
    private int lastTop;
    /**
     * Last state passed to onScrollStateChanged; it starts at SCROLL_STATE_IDLE because that
     * constant is 0.
     */
    private int scrollState;

    public FabScrollAnimator(View view, Context context) {
        this.fab = view;
        enterAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_enter);
        enterAnimation.setAnimationListener(this);
        exitAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_exit);
        exitAnimation.setAnimationListener(this);
        hidden = false;
        lastTop = 0;
    }
    @Override
    public void onScrollStateChanged(AbsListView lv, int scrollState) {
        this.scrollState = scrollState;
        switch (scrollState) {
        case SCROLL_STATE_IDLE:
            if (hidden) {
                fab.startAnimation(enterAnimation);
                hidden = false;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == exitAnimation) {
            // After the exit animation the view is made invisible, so it stays hidden once the
            // animation finishes.
            fab.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == enterAnimation) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScroll(AbsListView lv, int first_visible_item, int visible_items, int total_items) {
        // only react when the user scrolls and the first visible child has actually moved; layout
        // and data changes also call this, with no idle state to follow
        View firstView = lv.getChildAt(0);
        if (firstView != null && scrollState != SCROLL_STATE_IDLE) {
            int newTop = firstView.getTop();
            if (lastTop != newTop) {
                lastTop = newTop;
                if (!hidden) {
                    fab.startAnimation(exitAnimation);
                    hidden = true;
                }
            }
        }
    }
}
