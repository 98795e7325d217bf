/*
 * Spins the view's own rotation property in full turns for as long as playback lasts. One
 * ObjectAnimator, built on the first start, is shared by all four control methods. Start must come
 * first, because pause, resume and cancel do nothing until that animator exists.
 */
package ixsano.com.ringtoneapp.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/** Album art that turns like a record. */
public class ShadowImageView extends AppCompatImageView {
    /**
     * One full 360-degree turn every 20 seconds, which is 18 degrees a second at the linear rate.
     */
    private static final long TURN_MILLIS = 20000;
    private ObjectAnimator rotateAnimator;

    public ShadowImageView(Context context) {
        super(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRotateAnimation() {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            rotateAnimator.setDuration(TURN_MILLIS);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        // Calling start again restarts the turn from 0 degrees rather than from the current angle.
        rotateAnimator.start();
    }

    public void pauseRotateAnimation() {
        if (rotateAnimator != null) {
            rotateAnimator.pause();
        }
    }

    public void resumeRotateAnimation() {
        if (rotateAnimator != null) {
            rotateAnimator.resume();
        }
    }

    public void cancelRotateAnimation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }
}
