/*
 * Turns raw touch events on a view into moving, scaling and rotating it. Each event's pointer
 * positions are first mapped through the view's current matrix into its parent's frame, so deltas
 * stay steady while the view itself moves. Down and pointer-up events reset the stored reference
 * from the fingers that remain. Move events apply the change since that reference and then store
 * the new values.
 */
package quarozo.splitcamera.MyTouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user place a view: one finger drags it, two fingers pinch to scale it and turn to
 * rotate it.
 */
public class MultiTouchListener implements View.OnTouchListener {
    /**
     * Reference from the previous event, in parent coordinates: lastSpan is the distance between
     * two fingers and lastAngle the direction from the first to the second, in degrees.
     */
    private float lastX, lastY, lastSpan, lastAngle;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Event points are in the view's own, moving frame: they are mapped to its parent's.
        float[] points = new float[event.getPointerCount() * 2];
        for (int i = 0; i < event.getPointerCount(); i++) {
            points[2 * i] = event.getX(i);
            points[2 * i + 1] = event.getY(i);
        }
        view.getMatrix().mapPoints(points);
        // The finger leaving on ACTION_POINTER_UP is still in this event, so its index is kept in
        // order to skip it; otherwise -1.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The gesture starts again from the fingers that stay down.
                int first = lifted == 0 ? 1 : 0;
                lastX = points[2 * first];
                lastY = points[2 * first + 1];
                // Counts the fingers that stay down: three pointers with one lifting leaves two,
                // so span and angle are reset too.
                if (event.getPointerCount() - (lifted < 0 ? 0 : 1) > 1) {
                    // Skips a lifting finger: if finger 1 of 0, 1 and 2 lifts, finger 0 is paired
                    // with 2.
                    int second = lifted >= 0 && lifted <= 1 ? 2 : 1;
                    lastSpan = span(points, first, second);
                    lastAngle = angle(points, first, second);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(points, 0, 1);
                    float angle = angle(points, 0, 1);
                    // A zero previous span, from two fingers at one point, would divide by zero,
                    // so scaling waits for the next move.
                    if (lastSpan > 0) {
                        view.setScaleX(view.getScaleX() * span / lastSpan);
                        view.setScaleY(view.getScaleY() * span / lastSpan);
                    }
                    // Fingers turning from side by side (0 degrees) to one directly below the
                    // other (90 degrees) add 90 to the rotation.
                    view.setRotation(view.getRotation() + angle - lastAngle);
                    lastSpan = span;
                    lastAngle = angle;
                } else {
                    view.setTranslationX(view.getTranslationX() + points[0] - lastX);
                    view.setTranslationY(view.getTranslationY() + points[1] - lastY);
                    lastX = points[0];
                    lastY = points[1];
                }
                break;
        }
        // Returning true consumes the down event, so the rest of the gesture is delivered here.
        return true;
    }

    private static float span(float[] p, int a, int b) {
        return (float) Math.hypot(p[2 * b] - p[2 * a], p[2 * b + 1] - p[2 * a + 1]);
    }

    private static float angle(float[] p, int a, int b) {
        return (float) Math.toDegrees(Math.atan2(p[2 * b + 1] - p[2 * a + 1], p[2 * b] - p[2 * a]));
    }
}
