/*
 * Places a decoration on the screen through the screen matrix held in getData(), which is the only
 * placement state and is shared by drawing, hit tests and touch handling. onDraw draws the content
 * through that matrix. The touch handler changes the matrix with post-operations, so each move
 * applies in screen space on top of what is already there. ACTION_DOWN picks a mode from where the
 * finger lands, and later events follow that mode until the finger lifts. mapCorners must run
 * before any use of the corners array, because both the border and the handle hit tests read it.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.collage.lib.editor.core.decorate.DecorateData;

/**
 * The base of stickers and texts: content of its own size drawn through a matrix that one finger
 * drags, two fingers pinch and turn, and the scale handle scales and turns. While selected it shows
 * a border, the remove handle (top left) and the scale handle (bottom right).
 */
public abstract class DecorateView extends View {

    /**
     * Called on ACTION_UP and ACTION_CANCEL with the data, whose screen matrix then holds the
     * placement the gesture left.
     */
    public interface TouchUpListener {
        void onTouchUp(DecorateData data);
    }

    /**
     * Told when a decoration becomes selected, so that the others can let go.
     */
    public interface SelectionListener {
        /**
         * setViewSelected calls this only when the view turns selected, not when it turns
         * unselected, and before onSelectionChanged and the redraw.
         */
        void onSelected(DecorateView view);
    }

    /**
     * The mode is chosen on ACTION_DOWN and stays for the gesture. While it is MODE_NONE, between
     * gestures, no move changes the matrix.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    /**
     * Entered only when a second finger lands after a gesture has already started on this view.
     */
    private static final int MODE_PINCH = 2;
    /**
     * One finger on the scale handle scales and turns the content around its mapped centre.
     */
    private static final int MODE_HANDLE = 3;

    /**
     * Subclasses set these icons. A null icon is neither drawn nor hit-tested, so that handle does
     * nothing.
     */
    protected Bitmap removeIcon;
    protected Bitmap scaleIcon;
    private TouchUpListener touchUpListener;
    private SelectionListener selectionListener;
    private boolean viewSelected;
    private int mode = MODE_NONE;
    /**
     * Last finger position, used to work out each drag step.
     */
    private float lastX;
    private float lastY;
    /**
     * Distance and angle from the previous step, so that turn applies only the change since then.
     */
    private float lastDistance;
    private float lastAngle;
    /**
     * Content corners in screen coordinates, clockwise from top left: pairs 0-1 top left, 2-3 top
     * right, 4-5 bottom right, 6-7 bottom left.
     */
    private final float[] corners = new float[8];
    private final float[] point = new float[2];
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected DecorateView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border is 2 dp wide, so it is 6 px at density 3.
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * Every read and write of the screen matrix goes through the returned data, so it must keep
     * returning the same object.
     */
    public abstract DecorateData getData();

    protected abstract float getContentWidth();

    protected abstract float getContentHeight();

    /**
     * Where the content starts in its own coordinates.
     */
    protected float getContentLeft() {
        return 0;
    }

    protected float getContentTop() {
        return 0;
    }

    /**
     * Draws the content in its own coordinates; the matrix is already applied.
     */
    protected abstract void drawContent(Canvas canvas);

    /**
     * Matrix.set copies the values, so later changes to the argument do not move the view.
     */
    public void setMatrix(Matrix matrix) {
        getData().getScreenMatrix().set(matrix);
        invalidate();
    }

    public void setOnDecorateViewTouchUp(TouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public boolean isViewSelected() {
        return viewSelected;
    }

    public void setViewSelected(boolean selected) {
        // A call that changes nothing returns here, so the listener and onSelectionChanged hear
        // only real changes.
        if (viewSelected == selected) {
            return;
        }
        viewSelected = selected;
        if (selected && selectionListener != null) {
            selectionListener.onSelected(this);
        }
        onSelectionChanged(selected);
        invalidate();
    }

    /**
     * Called after the selection changed.
     */
    protected void onSelectionChanged(boolean selected) {
    }

    /**
     * Whether the screen point lies on the content.
     */
    public boolean contains(float x, float y) {
        // Maps the screen point back into content coordinates and tests it against the content
        // box. Example: with a translation of (100, 50) and 200x100 content at the origin, (150,
        // 80) maps to (50, 30), which is inside. A matrix that cannot be inverted, such as one
        // scaled to 0, counts as a miss.
        Matrix inverse = new Matrix();
        if (!getData().getScreenMatrix().invert(inverse)) {
            return false;
        }
        point[0] = x;
        point[1] = y;
        inverse.mapPoints(point);
        float left = getContentLeft();
        float top = getContentTop();
        return point[0] >= left && point[1] >= top && point[0] <= left + getContentWidth()
                && point[1] <= top + getContentHeight();
    }

    /**
     * Fills corners from the content box and maps all four through the current matrix in one call.
     */
    private void mapCorners() {
        float left = getContentLeft();
        float top = getContentTop();
        float right = left + getContentWidth();
        float bottom = top + getContentHeight();
        corners[0] = left;
        corners[1] = top;
        corners[2] = right;
        corners[3] = top;
        corners[4] = right;
        corners[5] = bottom;
        corners[6] = left;
        corners[7] = bottom;
        getData().getScreenMatrix().mapPoints(corners);
    }

    /**
     * A hit counts within half the icon's larger side of the corner, so a 48x40 icon gives a
     * radius of 24 px. The caller must have run mapCorners first.
     */
    private boolean nearCorner(Bitmap icon, int corner, float x, float y) {
        if (icon == null) {
            return false;
        }
        float radius = Math.max(icon.getWidth(), icon.getHeight()) / 2f;
        return Math.hypot(x - corners[corner * 2], y - corners[corner * 2 + 1]) <= radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the content is drawn under the matrix. Restoring afterwards keeps the border and
        // handles in screen pixels, so they keep their size however far the content is scaled.
        int saved = canvas.save();
        canvas.concat(getData().getScreenMatrix());
        drawContent(canvas);
        canvas.restoreToCount(saved);
        if (!viewSelected) {
            return;
        }
        mapCorners();
        // Each side joins corner i to the next one, and (i + 1) % 4 wraps corner 3 back to corner
        // 0.
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            canvas.drawLine(corners[i * 2], corners[i * 2 + 1], corners[next * 2], corners[next * 2 + 1], borderPaint);
        }
        if (removeIcon != null) {
            // Each icon is centred on its corner: the remove icon on the top left, the scale icon
            // on corner 2 (indices 4 and 5), the bottom right.
            canvas.drawBitmap(removeIcon, corners[0] - removeIcon.getWidth() / 2f, corners[1] - removeIcon.getHeight() / 2f, null);
        }
        if (scaleIcon != null) {
            canvas.drawBitmap(scaleIcon, corners[4] - scaleIcon.getWidth() / 2f, corners[5] - scaleIcon.getHeight() / 2f, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Refreshes the corners because the matrix may have changed since the last draw.
                mapCorners();
                // Handles respond only while selected. The remove handle is tested first, so it
                // wins where the two overlap. The view deselects itself before it leaves its
                // parent.
                if (viewSelected && nearCorner(removeIcon, 0, x, y)) {
                    setViewSelected(false);
                    if (getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).removeView(this);
                    }
                    return true;
                }
                if (viewSelected && nearCorner(scaleIcon, 2, x, y)) {
                    mode = MODE_HANDLE;
                } else if (contains(x, y)) {
                    mode = MODE_DRAG;
                    setViewSelected(true);
                } else {
                    // A touch outside the content deselects the view and returns false, so Android
                    // sends the rest of this gesture elsewhere.
                    setViewSelected(false);
                    return false;
                }
                lastX = x;
                lastY = y;
                // For the handle, the start distance and angle are measured from the content
                // centre, so the first move applies only what the finger has moved since.
                if (mode == MODE_HANDLE) {
                    float[] center = center();
                    lastDistance = distance(center[0], center[1], x, y);
                    lastAngle = angle(center[0], center[1], x, y);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch starts only if this view already took the gesture. It measures pointers 0
                // and 1.
                if (event.getPointerCount() >= 2 && mode != MODE_NONE) {
                    mode = MODE_PINCH;
                    lastDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    lastAngle = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                Matrix matrix = getData().getScreenMatrix();
                if (mode == MODE_DRAG) {
                    // postTranslate moves in screen pixels whatever the current scale or rotation.
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                } else if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                    float distance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    float angle = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    float midX = (event.getX(0) + event.getX(1)) / 2f;
                    float midY = (event.getY(0) + event.getY(1)) / 2f;
                    // Scales and turns about the midpoint of the two fingers, so the content stays
                    // under them.
                    turn(matrix, distance, angle, midX, midY);
                } else if (mode == MODE_HANDLE) {
                    float[] center = center();
                    // Scaling and turning around the centre leaves the centre where it is, so
                    // recomputing it on each move gives the same pivot.
                    turn(matrix, distance(center[0], center[1], x, y), angle(center[0], center[1], x, y), center[0], center[1]);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Dragging goes on with the finger that stays.
                int staying = event.getActionIndex() == 0 ? 1 : 0;
                // Starting from the finger that stays keeps the next drag step from jumping by the
                // distance between the two fingers.
                lastX = event.getX(staying);
                lastY = event.getY(staying);
                mode = MODE_DRAG;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener is told even when nothing moved.
                mode = MODE_NONE;
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(getData());
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Scales by the change of distance and turns by the change of angle, around (px, py).
     */
    private void turn(Matrix matrix, float distance, float angle, float px, float py) {
        // Each step scales by the ratio of distances and turns by the difference of angles.
        // Example: fingers going from 100 px to 150 px apart and from 10° to 40° give a scale of
        // 1.5 and a turn of 30°. A zero distance skips scaling, which avoids dividing by zero and
        // collapsing the matrix.
        if (lastDistance > 0 && distance > 0) {
            float scale = distance / lastDistance;
            matrix.postScale(scale, scale, px, py);
        }
        matrix.postRotate(angle - lastAngle, px, py);
        // Storing the new values makes the next step measure from here and not from the start of
        // the gesture.
        lastDistance = distance;
        lastAngle = angle;
    }

    /**
     * The centre of the content box, mapped to screen coordinates.
     */
    private float[] center() {
        float[] center = {getContentLeft() + getContentWidth() / 2f, getContentTop() + getContentHeight() / 2f};
        getData().getScreenMatrix().mapPoints(center);
        return center;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float angle(float x1, float y1, float x2, float y2) {
        // Degrees from atan2, in the range -180 to 180. A jump across that boundary gives a turn
        // of about 360°, which looks the same as the small turn it stands for.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
