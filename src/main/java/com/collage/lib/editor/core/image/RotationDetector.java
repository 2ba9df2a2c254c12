package com.collage.lib.editor.core.image;

import android.view.MotionEvent;

/**
 * Follows a two-finger twist. getAngle is how far the line between the first two fingers turned
 * since the second finger went down, in degrees, counter-clockwise on the screen positive; the
 * listener hears every change.
 */
public class RotationDetector {

    public interface RotationListener {
        void onRotate(RotationDetector detector);
    }

    private final RotationListener listener;
    private boolean active;
    private float startAngle;
    private float angle;

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = fingerAngle(event);
                    angle = 0;
                    active = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    float turned = startAngle - fingerAngle(event);
                    // Keep the angle within -180..180 so that crossing the x axis does not jump.
                    while (turned > 180) {
                        turned -= 360;
                    }
                    while (turned < -180) {
                        turned += 360;
                    }
                    angle = turned;
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
            default:
                break;
        }
        return true;
    }

    private static float fingerAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
