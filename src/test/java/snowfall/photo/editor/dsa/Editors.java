package snowfall.photo.editor.dsa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.collage.lib.editor.core.utils.LaunchCounter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the editors as their callers do, with a photo, and reads what their windows show.
 */
public final class Editors {

    private Editors() {
    }

    /**
     * A w x h picture whose quarters are red, green, blue and yellow (top left, top right, bottom
     * left, bottom right), written as PNG.
     */
    public static File photo(String name, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        write(bitmap, file);
        return file;
    }

    public static void write(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static Intent frameIntent(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameActivity.class);
        intent.putExtra("selectedImagePath", path);
        intent.putExtra("MAX_SIZE", 600);
        intent.putExtra("orientationImage", 0);
        return intent;
    }

    public static Intent squareIntent(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SquareArtActivity.class);
        intent.putExtra("fromFrame", 0);
        intent.putExtra("OpenTab", -1);
        intent.putExtra("selectedImagePath", path);
        intent.putExtra("MAX_SIZE", 600);
        intent.putExtra("orientationImage", 0);
        return intent;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Starts SquareArtActivity past its first five launches, where the sticker library no longer
     * opens by itself.
     */
    public static SquareArtActivity square(Intent intent) {
        LaunchCounter.saveCount(RuntimeEnvironment.getApplication(), 4);
        return start(SquareArtActivity.class, intent);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * A touch event with one pointer per (x, y) pair; for a second finger's down or up pass
     * MotionEvent.ACTION_POINTER_DOWN or ACTION_POINTER_UP with its index shifted in.
     */
    public static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sends a one-finger drag from (x1, y1) to (x2, y2) to the view.
     */
    public static void drag(View view, float x1, float y1, float x2, float y2) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x1, y1));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x2, y2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x2, y2));
    }

    /**
     * Two fingers 200 pixels apart around (x, y) spread to 400: the scale detector ignores spans
     * below its minimum.
     */
    public static void pinch(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 100, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 100 - 20 * step, y, x + 100 + 20 * step, y));
        }
    }

    /**
     * A second finger 100 pixels right of (x, y) turns around the first by degrees, clockwise on
     * the screen; the fingers stay down.
     */
    public static void twist(View view, float x, float y, float degrees) {
        double radians = Math.toRadians(degrees);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 100, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y,
                x + (float) (100 * Math.cos(radians)), y + (float) (100 * Math.sin(radians))));
    }

    /**
     * Sets the frame editor's blur bar to progress and lets go of it, where the blur is applied.
     */
    public static void blurBar(FrameActivity activity, int progress) {
        SeekBar bar = activity.findViewById(R.id.pip_blur_seek_bar);
        bar.setProgress(progress);
        activity.seekListener.onStopTrackingTouch(bar);
    }

    /**
     * How many pixels of the bitmap are within 40 of the colour in each channel.
     */
    public static int count(Bitmap bitmap, int color) {
        int found = 0;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40) {
                found++;
            }
        }
        return found;
    }

    /**
     * The window as a person sees it.
     */
    public static Bitmap screen(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
