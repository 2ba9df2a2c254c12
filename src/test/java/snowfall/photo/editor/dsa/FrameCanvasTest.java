/*
 * Drives FrameActivity under Robolectric through its views and fields. It checks where the photo
 * sits in the frame, the blur and blending, the footer panels and the background. Each test opens
 * a fresh editor on a generated 400x300 photo through open(). It then acts on the activity's
 * PipView or clicks its buttons, and reads the outcome from imageMatrix, the bitmaps or a
 * screenshot of the window. Picks skip the gallery: pick() sets the picker's path and the request
 * code, then calls the activity's callback directly, so both fields must be set before that call.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Moving the photo in the frame, the transforms, blur, blending, the panels, the twist snapping and
 * the background of FrameActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameCanvasTest {

    /**
     * Every test builds its own activity, so no matrix or bitmap state carries over between tests.
     */
    private static FrameActivity open() throws Exception {
        return Editors.start(FrameActivity.class, Editors.frameIntent(Editors.photo("frame", 400, 300).getPath()));
    }

    /**
     * Copies the matrix into a row-major array of nine. MTRANS_X then holds the x translation and
     * MSCALE_X the x scale; under a turn or flip the scale slots also carry the cosine and the
     * sign.
     */
    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Test
    public void dragInsideTheFrameMovesThePhotoAndOutsideDoesNot() throws Exception {
        FrameActivity activity = open();
        FrameActivity.PipView pip = activity.pipView;
        // A copy keeps the starting coordinates of both drags fixed, whatever the view does to its
        // own rect.
        RectF frame = new RectF(pip.frameRect);
        float x = values(activity.imageMatrix)[Matrix.MTRANS_X];
        // A 25 px move right from the frame's centre must shift the x translation by the same 25,
        // within half a pixel.
        Editors.drag(pip, frame.centerX(), frame.centerY(), frame.centerX() + 25, frame.centerY());
        assertEquals(x + 25, values(activity.imageMatrix)[Matrix.MTRANS_X], 0.5f);
        // This drag starts 5 px above and left of the frame, so it must be ignored: the
        // translation stays at x + 25 from the first drag.
        Editors.drag(pip, frame.left - 5, frame.top - 5, frame.left + 40, frame.top + 40);
        assertEquals(x + 25, values(activity.imageMatrix)[Matrix.MTRANS_X], 0.5f);
    }

    @Test
    public void pinchScalesThePhoto() throws Exception {
        FrameActivity activity = open();
        FrameActivity.PipView pip = activity.pipView;
        float scale = values(activity.imageMatrix)[Matrix.MSCALE_X];
        // The pinch is centred on the frame, and the test only asks that the x scale grows past
        // one and a half times its start, not to a set factor.
        Editors.pinch(pip, pip.frameRect.centerX(), pip.frameRect.centerY());
        assertTrue(values(activity.imageMatrix)[Matrix.MSCALE_X] > scale * 1.5f);
    }

    /**
     * A twist near a right angle lands on it with the guides on; near -90 and -180 too.
     */
    @Test
    public void twistSnapsToRightAngles() throws Exception {
        // Each pair is a twist in degrees and the angle the matrix must read afterwards. For
        // example, a twist of 88 must read -90 and one of -88 must read 90, so the reading's sign
        // is opposite to the twist's.
        for (float[] twist : new float[][]{{88, -90}, {178, -180}, {-88, 90}}) {
            // A new activity for each pair, so each twist starts from an unturned matrix.
            FrameActivity activity = open();
            FrameActivity.PipView pip = activity.pipView;
            Editors.twist(pip, pip.frameRect.centerX() - 50, pip.frameRect.centerY(), twist[0]);
            assertTrue(pip.snapping);
            float reading = pip.getRotationDegrees(activity.imageMatrix);
            // +180 and -180 are the same angle, so a reading of 180 is folded to -180 before the
            // comparison.
            assertEquals(twist[1], reading == 180 ? -180 : reading, 0.01f);
        }
    }

    @Test
    public void transformsTurnFlipAndReset() throws Exception {
        FrameActivity activity = open();
        FrameActivity.PipView pip = activity.pipView;
        // Centring first gives a known matrix to come back to later.
        activity.findViewById(R.id.nocrop_center).performClick();
        Matrix start = new Matrix(activity.imageMatrix);
        // One right turn reads -90 and two left turns from there read +90, so the two buttons turn
        // by a quarter in opposite directions.
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        assertEquals(-90f, pip.getRotationDegrees(activity.imageMatrix), 0.01f);
        activity.findViewById(R.id.button_straighten_rotate_left).performClick();
        activity.findViewById(R.id.button_straighten_rotate_left).performClick();
        assertEquals(90f, pip.getRotationDegrees(activity.imageMatrix), 0.01f);
        activity.findViewById(R.id.nocrop_center).performClick();
        // Matrix equality compares all nine values exactly, so centring again must undo the turns
        // as well as the position.
        assertEquals(start, activity.imageMatrix);
        activity.findViewById(R.id.button_straighten_flip_horizontal).performClick();
        // A horizontal flip shows as a negative x scale; the vertical flip then adds a negative y
        // scale.
        assertTrue(values(activity.imageMatrix)[Matrix.MSCALE_X] < 0);
        activity.findViewById(R.id.button_straighten_flip_vertical).performClick();
        assertTrue(values(activity.imageMatrix)[Matrix.MSCALE_Y] < 0);
    }

    @Test
    public void blurBarBlursThePhotoWhenTheDragEnds() throws Exception {
        FrameActivity activity = open();
        // Here progress 60 must show 15 in the blur label, and the blur is applied once the bar is
        // released.
        Editors.blurBar(activity, 60);
        assertEquals("15", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        // Where red meets green the blurred photo mixes them.
        Bitmap edited = activity.editedBitmap;
        // The sample is at the middle column, a quarter of the way down, where the photo's red and
        // green halves meet; after the blur both channels must exceed 60 there.
        int seam = edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 4);
        assertTrue(Color.red(seam) > 60 && Color.green(seam) > 60);
        // Just left of the seam the original stays pure red, so only editedBitmap receives the
        // blur.
        assertEquals(Color.RED, activity.originalBitmap.getPixel(activity.originalBitmap.getWidth() / 2 - 1, activity.originalBitmap.getHeight() / 4));
    }

    /**
     * Picks a one-colour background through the activity's picker callback.
     */
    private static void pickBackground(FrameActivity activity, int color) throws Exception {
        // A 64x64 picture of one colour is written to the cache folder as the picked file.
        Bitmap plain = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        plain.eraseColor(color);
        File file = new File(activity.getCacheDir(), "background.png");
        Editors.write(plain, file);
        pick(activity, file, 221);
    }

    /**
     * Hands the file to the activity's picker callback as the pick for requestCode (221 the
     * background, 443 the photo).
     */
    private static void pick(FrameActivity activity, File file, int requestCode) {
        // initPicker runs only when no picker exists yet, so a picker from an earlier pick is
        // reused.
        if (activity.imagePicker == null) {
            activity.initPicker();
        }
        activity.imagePicker.imagePath = file.getPath();
        activity.requestCode = requestCode;
        activity.pickerCallback.onImagePicked();
    }

    @Test
    public void blenderBarsFadeFrameAndPhoto() throws Exception {
        FrameActivity activity = open();
        // A white background makes a fade of either layer raise the pixel's green channel, which
        // the asserts measure.
        pickBackground(activity, Color.WHITE);
        int[] location = new int[2];
        activity.pipView.getLocationInWindow(location);
        // frameRect is in the view's coordinates, so the view's offset in the window is added
        // before sampling the screenshot. 2 px inside the top-left corner is photo; 6 px further
        // left is the frame overlay.
        int x = (int) activity.pipView.frameRect.left + 2 + location[0];
        int y = (int) activity.pipView.frameRect.top + 2 + location[1];
        int outside = x - 6;
        // Both samples are read before the bars move, as baselines.
        int photo = Editors.screen(activity).getPixel(x, y);
        int frame = Editors.screen(activity).getPixel(outside, y);
        ((SeekBar) activity.findViewById(R.id.skb_pip_background)).setProgress(100);
        ((SeekBar) activity.findViewById(R.id.skb_pip_foreground)).setProgress(40);
        // The bar progress goes straight into the paints' alpha: the background bar sets
        // imagePaint, the foreground bar sets overlayPaint.
        assertEquals(100, activity.pipView.imagePaint.getAlpha());
        assertEquals(40, activity.pipView.overlayPaint.getAlpha());
        Bitmap faded = Editors.screen(activity);
        // Both fade towards the white background.
        assertTrue(Color.green(faded.getPixel(x, y)) > Color.green(photo) + 50);
        assertTrue(Color.green(faded.getPixel(outside, y)) > Color.green(frame) + 50);
    }

    @Test
    public void footerButtonsSwitchPanelsAndTheHighlight() throws Exception {
        FrameActivity activity = open();
        ViewFlipper flipper = activity.findViewById(R.id.pip_view_flipper);
        // Each pair is a footer button and the flipper child it must show; the last pair returns
        // to child 0.
        int[][] panels = {{R.id.button_pip_layout, 1}, {R.id.button_pip_blender, 2}, {R.id.button_pip_blur, 3}, {R.id.button_pip, 0}};
        for (int[] panel : panels) {
            activity.findViewById(panel[0]).performClick();
            assertEquals(panel[1], flipper.getDisplayedChild());
            // The clicked button's text turns white, marking it as the highlighted one.
            assertEquals(activity.getColor(R.color.white), ((Button) activity.findViewById(panel[0])).getCurrentTextColor());
        }
        // The text button shows child 4 but removes the highlight: the first button goes back to
        // black_30 and selectedButton becomes -1.
        activity.findViewById(R.id.button_pip_text).performClick();
        assertEquals(4, flipper.getDisplayedChild());
        assertEquals(activity.getColor(R.color.black_30), ((Button) activity.findViewById(R.id.button_pip)).getCurrentTextColor());
        assertEquals(-1, activity.selectedButton);
    }

    /**
     * The background is its own bitmap: a new photo does not recycle it, and a picked background
     * is drawn under the frame.
     */
    @Test
    public void backgroundIsDrawnAndSurvivesANewPhoto() throws Exception {
        FrameActivity activity = open();
        // A new 200x200 photo must not recycle scaledBitmap, which holds the background.
        pick(activity, Editors.photo("front", 200, 200), 443);
        assertFalse(activity.scaledBitmap.isRecycled());

        // White pixels are counted before the white background is picked; more than 500 new ones
        // show it is drawn.
        int before = Editors.count(Editors.screen(activity), Color.WHITE);
        pickBackground(activity, Color.WHITE);
        assertTrue(Editors.count(Editors.screen(activity), Color.WHITE) > before + 500);

        // A file that is no picture leaves the ground.
        Bitmap ground = activity.scaledBitmap;
        // Three bytes that decode to no picture are picked as the background. Identity is checked,
        // so even a reload of the same picture into a new bitmap would fail the test.
        File junk = new File(activity.getCacheDir(), "junk.png");
        Files.write(junk.toPath(), new byte[]{1, 2, 3});
        pick(activity, junk, 221);
        assertTrue(ground == activity.scaledBitmap && !ground.isRecycled());
    }

    private static void assertCentred(FrameActivity activity) {
        // The original bitmap's centre, in its own pixels, is mapped through imageMatrix and must
        // land within one pixel of the frame rect's centre.
        float[] centre = {activity.originalBitmap.getWidth() / 2f, activity.originalBitmap.getHeight() / 2f};
        activity.imageMatrix.mapPoints(centre);
        assertEquals(activity.pipView.frameRect.centerX(), centre[0], 1);
        assertEquals(activity.pipView.frameRect.centerY(), centre[1], 1);
    }

    /**
     * The photo's centre is on the window's centre, also for a new photo of another shape, whose
     * whole crop keeps it and whose turn pivots on its own centre.
     */
    @Test
    public void photoIsCentredAndANewPhotoOfAnotherShapeCropsAndTurns() throws Exception {
        FrameActivity activity = open();
        assertCentred(activity);
        // A 300x450 photo has a different shape from the 400x300 one the editor opened with.
        pick(activity, Editors.photo("tall", 300, 450), 443);
        assertCentred(activity);
        int height = activity.originalBitmap.getHeight();
        // The crop is opened and accepted at once, with posted work run after each click. An
        // unchanged height means the untouched crop keeps the whole picture.
        activity.findViewById(R.id.button_pip_crop).performClick();
        Editors.idle();
        activity.findViewById(R.id.button_crop_done).performClick();
        Editors.idle();
        assertEquals(height, activity.originalBitmap.getHeight());
        // After a quarter turn the photo's centre must still map to the frame's centre.
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        assertCentred(activity);
    }
}
