/*
 * One listener serves one view and follows one gesture at a time through downX and swiping. A
 * horizontal drag past the touch slop becomes a translation of the view. On release, the view is
 * either animated off-screen, with onDismiss called afterwards, or slid back to its place.
 * canDismiss is asked on each move past the slop until a swipe starts.
 */
package com.vellavo.aaf.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped away horizontally. A swipe past a third of the view's width slides it out
 * and calls onDismiss; a shorter one slides it back. A tap is left to the view's own listeners.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {

        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private View view;
    private Object token;
    private DismissCallbacks callbacks;
    private int touchSlop;
    private long animationTime;
    private float downX;
    private boolean swiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        // Touch slop is the distance a finger may travel before the movement counts as a drag,
        // scaled for the screen's density.
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // The platform's short animation duration, in milliseconds, is used for the slide-out and
        // for the slide-back.
        animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This is computed before the switch, so on ACTION_DOWN it uses the previous gesture's
        // downX and is not used.
        float deltaX = event.getRawX() - downX;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                // Not consumed, so the view still sees the press and can be clicked.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(deltaX) > touchSlop && callbacks.canDismiss(token)) {
                    swiping = true;
                    // Once the gesture is a horizontal swipe, a scrolling parent such as a list
                    // can no longer take it over.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // The view's pending press is cancelled, so the swipe is no click.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                }
                // Moves are consumed only after the swipe has started, so until then the view and
                // its parent still receive them.
                return swiping;

            case MotionEvent.ACTION_UP:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // Integer division applies here: a 300 px wide view needs a drag of more than 100
                // px to be dismissed.
                if (Math.abs(deltaX) > view.getWidth() / 3) {
                    view.animate().translationX(deltaX > 0 ? view.getWidth() : -view.getWidth()).alpha(0)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // This runs only after the slide-out ends, and the view stays
                                    // off-screen at alpha 0 unless the callback changes it.
                                    callbacks.onDismiss(view, token);
                                }
                            });
                } else {
                    // setListener(null) clears a dismiss listener that an earlier slide-out may
                    // have left on the view's shared animator.
                    view.animate().translationX(0).setDuration(animationTime).setListener(null);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A swipe cancelled midway, for example when a parent takes the gesture, slides
                // back without a dismiss.
                if (swiping) {
                    swiping = false;
                    view.animate().translationX(0).setDuration(animationTime).setListener(null);
                }
                return false;

            default:
                return false;
        }
    }
}
