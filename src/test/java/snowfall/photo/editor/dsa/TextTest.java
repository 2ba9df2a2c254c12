/*
 * Robolectric tests drive the text tool of both photo editors, FrameActivity and
 * SquareArtActivity, through their buttons and touches sent to the activity. Each test starts an
 * editor on a generated 400 by 300 photo with start. It adds texts with type, which hands back the
 * newest child of the sticker container. It then finds that text in window coordinates with box,
 * so that drag can tap or move it. Pixel checks compare screen or saved bitmaps taken before and
 * after a change, either counting white pixels in a box or locating newly whitened pixels with
 * texts. Each click or touch sequence is followed by Editors.idle before any state is read.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.collage.lib.editor.core.decorate.TextData;
import com.collage.lib.editor.core.decorate.TextDecorateView;
import com.collage.lib.editor.core.sticker.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Texts typed in the editor of both editors show, are saved, survive a recreation and
 * move with the photo once touched; back closes the editor, then deselects.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTest {

    private static <T extends Activity> T start(Class<T> type) throws Exception {
        String path = Editors.photo("text", 400, 300).getPath();
        // Any class other than FrameActivity goes the square editor's way, and type.cast throws
        // ClassCastException if what Editors.square builds is not of the requested class.
        return type == FrameActivity.class ? Editors.start(type, Editors.frameIntent(path)) : type.cast(Editors.square(Editors.squareIntent(path)));
    }

    private static ViewGroup container(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.sticker_view_container);
    }

    /**
     * Opens the editor with the activity's text button, types the words and presses done.
     */
    private static TextDecorateView type(Activity activity, String words) {
        // The text button differs per editor, and every activity that is not a FrameActivity is
        // taken to have the mirror text button.
        activity.findViewById(activity instanceof FrameActivity ? R.id.button_pip_text : R.id.button_mirror_text).performClick();
        Editors.idle();
        ((EditText) activity.findViewById(R.id.text_editor_input)).setText(words);
        activity.findViewById(R.id.text_editor_done).performClick();
        Editors.idle();
        ViewGroup container = container(activity);
        // The newest text is taken to be the last child. When nothing was added to an empty
        // container, as with blank words, getChildAt(-1) gives null and so does this method.
        return (TextDecorateView) container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * The text's box on the window.
     */
    private static RectF box(TextDecorateView view) {
        // The box is copied so that mapRect changes neither TextData.box nor later reads of it.
        RectF box = new RectF(view.getTextData().box);
        view.getTextData().getScreenMatrix().mapRect(box);
        int[] at = new int[2];
        ((View) view.getParent()).getLocationInWindow(at);
        // Adding the parent's window offset puts the box in the coordinates that drag passes to
        // dispatchTouchEvent.
        box.offset(at[0], at[1]);
        return box;
    }

    private static void drag(Activity activity, float x, float y, float dx, float dy) {
        // All four events share one down time and are 10 ms apart. With dx and dy of zero they
        // make a tap; drag(a, 100, 200, 0, -100) goes down at (100, 200), through (100, 150), and
        // up at (100, 100).
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Editors.idle();
    }

    private static int white(Bitmap bitmap, RectF box) {
        // The box is truncated to whole pixels and must lie inside the bitmap, or createBitmap
        // throws IllegalArgumentException.
        return Editors.count(Bitmap.createBitmap(bitmap, (int) box.left, (int) box.top, (int) box.width(), (int) box.height()), Color.WHITE);
    }

    @Test
    public void typedTextShowsInBothEditors() throws Exception {
        for (Activity activity : new Activity[]{start(FrameActivity.class), start(SquareArtActivity.class)}) {
            Bitmap before = Editors.screen(activity);
            TextDecorateView text = type(activity, "Hi");
            assertEquals("Hi", text.getTextData().text);
            assertNull("the editor closed", activity.findViewById(R.id.text_editor_input));
            RectF box = box(text);
            // More than 30 extra white pixels in the text's box mean the text was drawn in white
            // there.
            assertTrue(white(Editors.screen(activity), box) > white(before, box) + 30);
        }
    }

    @Test
    public void emptyOrCancelledTextAddsNothing() throws Exception {
        FrameActivity activity = start(FrameActivity.class);
        // Blank words must add no text, and the result is ignored since it is null on the empty
        // container.
        type(activity, "  ");
        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.text_editor_input)).setText("kept out");
        // Cancel must drop the typed words, so the container is still empty afterwards.
        activity.findViewById(R.id.text_editor_cancel).performClick();
        Editors.idle();
        assertEquals(0, container(activity).getChildCount());
        assertNull(activity.findViewById(R.id.text_editor_input));
    }

    @Test
    public void backClosesTheEditorThenDeselects() throws Exception {
        SquareArtActivity activity = start(SquareArtActivity.class);
        TextDecorateView text = type(activity, "Hi");
        RectF box = box(text);
        // A zero-length drag is a tap, which selects the text before the editor is opened again.
        drag(activity, box.centerX(), box.centerY(), 0, 0);
        activity.findViewById(R.id.button_mirror_text).performClick();
        Editors.idle();
        // The first back only closes the editor and keeps the selection; the second back deselects
        // the text without finishing the activity or removing the text.
        activity.onBackPressed();
        Editors.idle();
        assertNull(activity.findViewById(R.id.text_editor_input));
        assertTrue(text.isViewSelected());
        activity.onBackPressed();
        assertFalse(text.isViewSelected());
        assertFalse(activity.isFinishing());
        assertEquals(1, container(activity).getChildCount());
    }

    /**
     * One decoration is selected at a time, texts and stickers alike; a deselected sticker's edit
     * panel closes.
     */
    @Test
    public void selectingATextDeselectsTheStickerAndTheOtherText() throws Exception {
        FrameActivity activity = start(FrameActivity.class);
        activity.findViewById(R.id.button_pip_sticker).performClick();
        StickerView sticker = StickerTest.pickAndTap(activity);
        float[] centre = StickerTest.at(sticker, 48, 48);
        // The sticker is moved 100 up so that the text added next does not cover it, and later
        // taps at centre minus 100 land on it.
        drag(activity, centre[0], centre[1], 0, -100);
        TextDecorateView wide = type(activity, "Hello there");
        drag(activity, centre[0], centre[1] - 100, 0, 0);
        assertTrue(sticker.isViewSelected() && activity.stickerEditLayout.isShown());
        RectF box = box(wide);
        drag(activity, box.left + box.width() / 4, box.centerY(), 0, 0);
        assertTrue(wide.isViewSelected());
        assertFalse(sticker.isViewSelected() || activity.stickerEditLayout.isShown());
        TextDecorateView narrow = type(activity, "Hi");
        // The wide text is selected again first, so that tapping the narrow text has a selected
        // text to take the selection from.
        drag(activity, box.left + box.width() / 4, box.centerY(), 0, 0);
        box = box(narrow);
        drag(activity, box.centerX(), box.centerY(), 0, 0);
        assertTrue(narrow.isViewSelected() && !wide.isViewSelected());
    }

    @Test
    public void handlesScaleAndRemoveTheText() throws Exception {
        FrameActivity activity = start(FrameActivity.class);
        TextDecorateView text = type(activity, "Hi");
        RectF box = box(text);
        drag(activity, box.centerX(), box.centerY(), 0, 0);
        // After the tap selects the text, a drag from the box's bottom-right corner must scale it
        // by more than 1.2, and a tap on the top-left corner must remove it.
        drag(activity, box.right, box.bottom, 20, 20);
        RectF scaled = box(text);
        assertTrue(scaled.width() > box.width() * 1.2f);
        drag(activity, scaled.left, scaled.top, 0, 0);
        assertEquals(0, container(activity).getChildCount());
    }

    @Test
    public void longTextWrapsWithinTheView() throws Exception {
        FrameActivity activity = start(FrameActivity.class);
        TextData data = type(activity, "a long line of words that cannot fit").getTextData();
        // The box must stay within the container's width, and a height above twice the text size
        // shows the words wrapped onto more than one line.
        assertTrue(data.box.left >= 0 && data.box.width() <= container(activity).getWidth());
        assertTrue(data.box.height() > 2 * data.textSize);
    }

    /**
     * Where two texts, the upper one dragged up, lie: the centres of the pixels that turned white
     * (upper x, y, lower x, y) and the lower one's width.
     */
    private static float[] texts(Bitmap before, Bitmap after) {
        int top = Integer.MAX_VALUE;
        int bottom = -1;
        boolean[] changed = new boolean[after.getWidth() * after.getHeight()];
        for (int y = 0; y < after.getHeight(); y++) {
            for (int x = 0; x < after.getWidth(); x++) {
                int a = after.getPixel(x, y);
                int b = before.getPixel(x, y);
                // A pixel counts as changed when it is now near white in every channel but its
                // blue was below 215 before.
                if (Color.red(a) > 215 && Color.green(a) > 215 && Color.blue(a) > 215 && Color.blue(b) < 215) {
                    changed[y * after.getWidth() + x] = true;
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        float[] sums = new float[6];
        float left = Float.MAX_VALUE;
        float right = -1;
        for (int i = 0; i < changed.length; i++) {
            int x = i % after.getWidth();
            int y = i / after.getWidth();
            if (changed[i]) {
                // Changed pixels below the middle row between the first and last changed rows
                // belong to the lower text, summed into slots 3 to 5; the rest go into slots 0 to
                // 2. With top 40 and bottom 200, rows above 120 are lower. A half with no changed
                // pixels gives 0 / 0, which is NaN.
                int lower = y > (top + bottom) / 2 ? 3 : 0;
                sums[lower] += x;
                sums[lower + 1] += y;
                sums[lower + 2]++;
                // Only the lower text's horizontal extent is tracked, and it gives the width
                // returned last.
                if (lower > 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return new float[]{sums[0] / sums[2], sums[1] / sums[2], sums[3] / sums[5], sums[4] / sums[5], right - left};
    }

    @Test
    public void savedPicturesHoldTheTextsWhereTheScreenShowsThem() throws Exception {
        for (Activity activity : new Activity[]{start(FrameActivity.class), start(SquareArtActivity.class)}) {
            // The picture saved before any text is the baseline against which texts finds the text
            // pixels in the saved result.
            Bitmap empty = save(activity);
            type(activity, "Hi");
            RectF box = box(type(activity, "Hi"));
            // The second Hi is dragged 100 up, so that the two texts lie one above the other, as
            // texts expects.
            drag(activity, box.centerX(), box.centerY(), 0, -100);
            activity.onBackPressed();
            // The screen with the container hidden is the photo without texts, the baseline for
            // the shown screen.
            container(activity).setVisibility(View.INVISIBLE);
            Bitmap hidden = Editors.screen(activity);
            container(activity).setVisibility(View.VISIBLE);
            float[] screen = texts(hidden, Editors.screen(activity));
            float[] saved = texts(empty, save(activity));
            // The saved to screen scale comes from the vertical gap between the two text centres.
            // With centres 100 apart on screen and 200 apart in the picture, it is 2, so the lower
            // text's width must double within 15% and the horizontal gap between centres must
            // double within 8 pixels.
            float scale = (saved[3] - saved[1]) / (screen[3] - screen[1]);
            assertTrue(scale > 0.5f);
            assertEquals(scale, saved[4] / screen[4], scale * 0.15f);
            assertEquals(scale * (screen[2] - screen[0]), saved[2] - saved[0], 4 * scale);
        }
    }

    private static Bitmap save(Activity activity) {
        String path = activity instanceof FrameActivity ? ((FrameActivity) activity).pipView.saveImage()
                : ((SquareArtActivity) activity).canvasView.renderAndSave();
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The path is the failure message when the saved file cannot be decoded.
        assertNotNull(path, saved);
        return saved;
    }

    @Test
    public void textsSurviveARecreation() throws Exception {
        // An ActivityController is kept so that the activity can be recreated later and the new
        // instance fetched from it.
        ActivityController<FrameActivity> controller = Robolectric.buildActivity(FrameActivity.class,
                Editors.frameIntent(Editors.photo("text", 400, 300).getPath())).setup();
        FrameActivity activity = controller.get();
        TextData still = type(activity, "one").getTextData();
        TextDecorateView moved = type(activity, "two");
        RectF box = box(moved);
        drag(activity, box.centerX(), box.centerY(), 30, -60);
        // The text editor is left open across the recreation, and typing three afterwards shows
        // the tool still works.
        activity.findViewById(R.id.button_pip_text).performClick();
        Editors.idle();
        controller.recreate();
        Editors.idle();
        activity = controller.get();
        type(activity, "three");
        ViewGroup container = container(activity);
        // The two texts come back first, in their order, followed by the one typed after the
        // recreation.
        assertEquals(3, container.getChildCount());
        TextData[] before = {still, moved.getTextData()};
        for (int i = 0; i < 2; i++) {
            TextData data = ((TextDecorateView) container.getChildAt(i)).getTextData();
            assertEquals(before[i].text, data.text);
            assertEquals(before[i].box, data.box);
            assertArrayEquals(values(before[i].getScreenMatrix()), values(data.getScreenMatrix()), 0.01f);
        }
        // The untouched text has no relative matrix after the recreation, while the moved text
        // gets its relative matrix back.
        assertNull(((TextDecorateView) container.getChildAt(0)).getTextData().getRelativeMatrix());
        assertArrayEquals(values(before[1].getRelativeMatrix()), values(((TextDecorateView) container.getChildAt(1)).getTextData().getRelativeMatrix()), 0.0001f);
        assertTrue(white(Editors.screen(activity), box((TextDecorateView) container.getChildAt(1))) > 30);
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Test
    public void aTouchedTextMovesWithThePhoto() throws Exception {
        SquareArtActivity activity = start(SquareArtActivity.class);
        TextData still = type(activity, "one").getTextData();
        TextDecorateView touched = type(activity, "two");
        RectF box = box(touched);
        drag(activity, box.centerX(), box.centerY(), 0, 0);
        // The drag starts 100 left of and 40 below the text's centre, so that it moves the photo
        // rather than the text. The touched text's screen matrix must then be translated by
        // exactly the drag's 30 and 20, while the untouched text keeps an identity matrix.
        drag(activity, box.centerX() - 100, box.centerY() + 40, 30, 20);
        float[] values = values(touched.getTextData().getScreenMatrix());
        assertEquals(30, values[Matrix.MTRANS_X], 0.5f);
        assertEquals(20, values[Matrix.MTRANS_Y], 0.5f);
        assertTrue(still.getScreenMatrix().isIdentity());
    }
}
