/*
 * Animations that reveal or hide a view while moving a neighbouring view out of the way. The
 * expand and collapse methods change one view's layout height over time. With the same duration,
 * they also run slideIn or slideOutAndFade, so the shifted view moves by the same amount. The
 * target view's visibility is switched only when its own animation ends.
 */
package com.server.auditor.ssh.client.utils.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {

    /**
     * Moves shiftView down by shift pixels, and because fillAfter is false it returns to its place
     * when done. The listener that makes view visible is attached to that animation, so with a
     * null shiftView it never runs and view keeps its current visibility.
     */
    public static void slideIn(final View view, View shiftView, final int shift, long time) {
        TranslateAnimation shiftAnimation = new TranslateAnimation(0, 0, 0, shift);
        shiftAnimation.setDuration(time);
        shiftAnimation.setFillAfter(false);
        shiftAnimation.setFillEnabled(true);

        shiftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (shiftView != null) {
            shiftView.setAnimation(shiftAnimation);
            shiftView.startAnimation(shiftAnimation);
        }
    }

    /**
     * expandHeight is added to the current height. Starting at 100 with expandHeight 200 gives 200
     * halfway and 300 at the end.
     */
    public static void expandViewHeight(final View view, final View shiftView, final View expandingView, final int expandHeight, long timeMills) {
        // The height is read once before starting, so every frame works from this fixed base and
        // not from the height the previous frame set.
        final int currentHeight = expandingView.getHeight();

        final Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Writing the layout params and requesting layout changes the view's real size
                // each frame, unlike the translate animations, which only move where a view is
                // drawn.
                expandingView.getLayoutParams().height = (int) (currentHeight + (expandHeight * interpolatedTime));
                expandingView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(timeMills);
        expandingView.startAnimation(animation);

        // Uses the same duration and a shift equal to the growth, so the shifted view moves down
        // as far as the view grows.
        slideIn(view, shiftView, expandHeight, timeMills);
    }

    /**
     * Moves shiftView up by shift pixels while fading view from opaque to transparent. The fade's
     * listener sets view to GONE, so unlike slideIn this still happens when shiftView is null.
     */
    public static void slideOutAndFade(final View view, View shiftView, final int shift, long time) {
        final TranslateAnimation shiftAnimation = new TranslateAnimation(0, 0, 0, -shift);
        shiftAnimation.setDuration(time);
        shiftAnimation.setFillAfter(false);
        shiftAnimation.setFillEnabled(true);

        Animation fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(time);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (shiftView != null) {
            shiftView.setAnimation(shiftAnimation);
            shiftView.startAnimation(shiftAnimation);
        }

        view.setAnimation(fadeAnimation);
        view.startAnimation(fadeAnimation);
    }

    public static void collapseViewHeight(final View view, final View shiftView, final View collapsingView, final int collapseHeight, long time) {
        // Mirrors expandViewHeight: starting at 300 with collapseHeight 200 gives 200 halfway and
        // 100 at the end.
        final int currentHeight = collapsingView.getHeight();

        final Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                collapsingView.getLayoutParams().height = (int) (currentHeight - (collapseHeight * interpolatedTime));
                collapsingView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(time);
        collapsingView.startAnimation(animation);

        slideOutAndFade(view, shiftView, collapseHeight, time);
    }
}
