/*
 * Robolectric tests that crop and blur in the frame and square editors through real clicks, drags
 * and seek bars, then check the edited bitmap and a drawn copy of the window. The four-colour
 * photo from Editors makes positions readable: its red quarter marks the top left of the shown
 * image and its yellow quarter the bottom right. shownPhoto finds the photo on screen from those
 * colours, and cropToLowerRight drags the crop corner to its centre so that only the yellow
 * quarter is kept. click and drag idle the main looper afterwards so the next read sees the
 * updated window. The last two tests call BitmapCropper directly.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.collage.lib.editor.core.effect.BitmapCropper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropBlurTest {

    /**
     * Each call rewrites "crop.png" in the cache directory with a fresh 400 x 300 four-colour
     * photo.
     */
    private static FrameActivity frame() throws Exception {
        return Editors.start(FrameActivity.class, Editors.frameIntent(Editors.photo("crop", 400, 300).getPath()));
    }

    /**
     * The square editor on photo, opened as after the fifth launch, so no sticker library covers
     * it.
     */
    private static SquareArtActivity square(File photo) {
        return Editors.square(Editors.squareIntent(photo.getPath()));
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener at once; idling then runs whatever it posted to the main
        // looper.
        activity.findViewById(id).performClick();
        Editors.idle();
    }

    /**
     * Where the crop screen shows the photo: {left, top, right, bottom} from its red and yellow
     * quarters.
     */
    private static int[] shownPhoto(Activity activity) {
        Bitmap screen = Editors.screen(activity);
        // The min edges start at the far side and the max edges at 0, so any red pixel can only
        // pull left/top inward and any yellow pixel can only push right/bottom outward. If neither
        // colour shows, the box stays inverted as {width, height, 0, 0}.
        int[] box = {screen.getWidth(), screen.getHeight(), 0, 0};
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int c = screen.getPixel(x, y);
                // Only exact colours count, so blended edge pixels are ignored. Yellow adds one to
                // give exclusive right and bottom edges: a photo drawn over 40..439 x 100..399
                // gives {40, 100, 440, 400}.
                if (c == Color.RED) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                } else if (c == Color.YELLOW) {
                    box[2] = Math.max(box[2], x + 1);
                    box[3] = Math.max(box[3], y + 1);
                }
            }
        }
        return box;
    }

    private static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        // Events go to the decor view so normal dispatch routes them to whichever view lies under
        // the point. The three events share downTime t and are 10 ms apart.
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        Editors.idle();
    }

    /**
     * Drags the crop rectangle's top left corner to the middle of the shown photo.
     */
    private static void cropToLowerRight(Activity activity) {
        int[] p = shownPhoto(activity);
        // For a box of {40, 100, 440, 400}, the corner moves from (40, 100) to (240, 250), leaving
        // the lower right quarter. On the 400 x 300 photo that is the 200 x 150 yellow part.
        drag(activity, p[0], p[1], (p[0] + p[2]) / 2f, (p[1] + p[3]) / 2f);
    }

    private static void assertQuarter(Bitmap bitmap, int w, int h, int color) {
        // Sizes may be off by 4 percent (w / 25f), 8 and 6 pixels for 200 x 150, because the
        // rectangle is set by dragging on the scaled screen image. Both sampled pixels, 3 in from
        // opposite corners, must match, so a crop that keeps any part of a neighbouring quarter
        // fails.
        assertEquals(w, bitmap.getWidth(), w / 25f);
        assertEquals(h, bitmap.getHeight(), h / 25f);
        assertEquals(color, bitmap.getPixel(3, 3));
        assertEquals(color, bitmap.getPixel(bitmap.getWidth() - 4, bitmap.getHeight() - 4));
    }

    @Test
    public void frameCropDoneCropsToTheDraggedRectangle() throws Exception {
        FrameActivity activity = frame();
        click(activity, R.id.button_pip_crop);
        cropToLowerRight(activity);
        click(activity, R.id.button_crop_done);
        // Done replaces originalBitmap with the crop and removes the fragment tagged
        // "crop_fragment".
        assertQuarter(activity.originalBitmap, 200, 150, Color.YELLOW);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
    }

    /**
     * After the blur, the window shows the cropped part, still blurred.
     */
    @Test
    public void frameCropAfterABlurShowsTheBlurredPart() throws Exception {
        FrameActivity activity = frame();
        // Blurring before the crop mixes neighbouring colours into the yellow quarter's edge, so
        // the cropped corner at (1, 1) is no longer pure yellow. The centre stays close to yellow:
        // red and green above 200, blue below 60.
        Editors.blurBar(activity, 60);
        click(activity, R.id.button_pip_crop);
        cropToLowerRight(activity);
        click(activity, R.id.button_crop_done);
        assertNotEquals(Color.YELLOW, activity.editedBitmap.getPixel(1, 1));
        int[] at = new int[2];
        activity.pipView.getLocationInWindow(at);
        // frameRect is in pipView's own coordinates, so the view's position in the window is added
        // before sampling the screen bitmap.
        int shown = Editors.screen(activity).getPixel(at[0] + (int) activity.pipView.frameRect.centerX(),
                at[1] + (int) activity.pipView.frameRect.centerY());
        assertTrue(Color.red(shown) > 200 && Color.green(shown) > 200 && Color.blue(shown) < 60);
    }

    @Test
    public void frameCropCancelLeavesThePhoto() throws Exception {
        FrameActivity activity = frame();
        // The screen is drawn before the crop opens. After cancel, sameAs compares every pixel to
        // show the drag left nothing visible, and assertSame shows the bitmap object was not
        // replaced.
        Bitmap before = Editors.screen(activity);
        Bitmap photo = activity.originalBitmap;
        click(activity, R.id.button_pip_crop);
        cropToLowerRight(activity);
        click(activity, R.id.button_crop_cancel);
        assertSame(photo, activity.originalBitmap);
        assertTrue(before.sameAs(Editors.screen(activity)));
    }

    @Test
    public void cropRectangleMovesButStaysInsideTheBitmap() throws Exception {
        FrameActivity activity = frame();
        click(activity, R.id.button_pip_crop);
        cropToLowerRight(activity);
        int[] p = shownPhoto(activity);
        // After the first crop, the drag starts 30 pixels inside the shown bottom right corner and
        // moves 1000 pixels up and left, far past the bitmap. The result is still 200 x 150 but
        // red, so the rectangle moved to the top left corner and stayed inside the bitmap.
        drag(activity, p[2] - 30, p[3] - 30, p[2] - 1000, p[3] - 1000);
        click(activity, R.id.button_crop_done);
        assertQuarter(activity.originalBitmap, 200, 150, Color.RED);
    }

    @Test
    public void squareCropDoneCropsTheSource() throws Exception {
        // A 300 x 300 photo has 150 x 150 quarters.
        SquareArtActivity activity = square(Editors.photo("square", 300, 300));
        click(activity, R.id.button_crop);
        cropToLowerRight(activity);
        click(activity, R.id.button_crop_done);
        assertQuarter(activity.sourceBitmap, 150, 150, Color.YELLOW);
        View canvas = activity.canvasView;
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        int x = at[0] + canvas.getWidth() / 2;
        // The sample point is the view's horizontal centre, halfway down the cropHeight band that
        // starts offsetY below the view's top.
        int y = at[1] + activity.canvasView.offsetY + activity.canvasView.cropHeight / 2;
        assertEquals(Color.YELLOW, Editors.screen(activity).getPixel(x, y));
    }

    @Test
    public void backOnTheSquareCropCancelsIt() throws Exception {
        SquareArtActivity activity = square(Editors.photo("square", 300, 300));
        Bitmap photo = activity.sourceBitmap;
        click(activity, R.id.button_crop);
        cropToLowerRight(activity);
        // Back on the open crop acts as a cancel: the same bitmap stays and the fragment is
        // removed.
        activity.onBackPressed();
        Editors.idle();
        assertSame(photo, activity.sourceBitmap);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
    }

    @Test
    public void blurToolApplyReplacesThePhotoWithABlurredCopy() throws Exception {
        SquareArtActivity activity = square(Editors.photo("square", 300, 300));
        Bitmap photo = activity.sourceBitmap;
        click(activity, R.id.button_square_blur);
        assertTrue(activity.blurFragment.isVisible());
        ((SeekBar) activity.findViewById(R.id.blur_radius_seek_bar)).setProgress(20);
        click(activity, R.id.button_blur_apply);
        Bitmap blurred = activity.sourceBitmap;
        assertNotSame(photo, blurred);
        assertEquals(photo.getWidth(), blurred.getWidth());
        // (148, 60) is 2 pixels left of the red/green border at x 150 in the top half, so
        // unblurred it would have no green. Green above 40 shows that the blur spread green across
        // the border, and red above 40 shows that the pixel still keeps its own red.
        int edge = blurred.getPixel(148, 60);
        assertTrue(Color.red(edge) > 40 && Color.green(edge) > 40);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
    }

    @Test
    public void blurToolCancelLeavesThePhoto() throws Exception {
        SquareArtActivity activity = square(Editors.photo("square", 300, 300));
        Bitmap photo = activity.sourceBitmap;
        click(activity, R.id.button_square_blur);
        click(activity, R.id.button_blur_cancel);
        assertSame(photo, activity.sourceBitmap);
        // After cancel the fragment is detached, not just hidden.
        assertFalse(activity.blurFragment.isAdded());
    }

    /**
     * The background band above a wide photo, left of the red / green border.
     */
    private static int band(SquareArtActivity activity) {
        SquareArtActivity.EditorCanvasView view = activity.canvasView;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // One eighth of the crop height lies inside the band above the wide photo. The point is 3
        // pixels left of centre, so it is pure red unblurred and picks up green only through blur.
        return Editors.screen(activity).getPixel(at[0] + view.offsetX + view.cropWidth / 2 - 3,
                at[1] + view.offsetY + view.cropHeight / 8);
    }

    @Test
    public void blurLevelBarReblursTheBackground() throws Exception {
        SquareArtActivity activity = square(Editors.photo("wide", 400, 200));
        // The background starts blurred, so green has leaked across the border into the band.
        assertTrue(Color.green(band(activity)) > 20);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.nocrop_blur_seek_bar);
        bar.setProgress(0);
        // onStopTrackingTouch is called here because setProgress from code does not call it, and
        // the reblur is tested on release.
        activity.seekBarListener.onStopTrackingTouch(bar);
        assertEquals(0, activity.canvasView.effectLevel);
        // At level 0 the band is the unblurred photo, exactly red.
        assertEquals(Color.RED, band(activity));
    }

    /**
     * Counts the frame edges down the middle of the band above a wide photo whose top rows are
     * white: each frame starts with a white line.
     */
    private static int frameEdges(SquareArtActivity activity) {
        SquareArtActivity.EditorCanvasView view = activity.canvasView;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Bitmap screen = Editors.screen(activity);
        int x = at[0] + view.offsetX + view.cropWidth / 2;
        int edges = 0;
        // The scan starts 3 rows into the crop area so that y - 1 stays inside it. An edge is a
        // pixel whose red is above 200 (white) directly below one whose red is under 100 (blue),
        // which marks the top of each white line.
        for (int y = at[1] + view.offsetY + 3; y < at[1] + view.offsetY + view.cropHeight / 4 - 2; y++) {
            if (Color.red(screen.getPixel(x, y)) > 200 && Color.red(screen.getPixel(x, y - 1)) < 100) {
                edges++;
            }
        }
        return edges;
    }

    @Test
    public void cascadeDrawsOneToFourNestedFrames() throws Exception {
        // The stripe photo is written to a file because the editor loads its picture from a path.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 400; x++) {
                photo.setPixel(x, y, Color.WHITE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stripe.png");
        Editors.write(photo, file);
        SquareArtActivity activity = square(file);
        click(activity, R.id.button_square_cascade);
        assertEquals(2, activity.canvasView.drawMode);
        SeekBar level = (SeekBar) activity.findViewById(R.id.seekbar_square_cascade_blur);
        // With the cascade blur at 0, frame edges stay sharp enough for the thresholds in
        // frameEdges.
        level.setProgress(0);
        activity.seekBarListener.onStopTrackingTouch(level);
        SeekBar number = (SeekBar) activity.findViewById(R.id.seekbar_square_cascade_number);
        // SeekBar.setProgress calls onProgressChanged, so no release is needed. Progress 0 gives
        // one frame and progress 3 gives four.
        number.setProgress(0);
        assertEquals(1, frameEdges(activity));
        number.setProgress(3);
        assertEquals(4, frameEdges(activity));
    }

    @Test
    public void blurLevelIsHeldToZeroTo25() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        photo.setPixel(20, 20, Color.BLUE);
        BitmapCropper cropper = new BitmapCropper();
        // A red photo with one blue pixel makes any blur visible. Level 40 is held to 25 and -5 to
        // 0, and at 0 the result has exactly the input's pixels.
        cropper.createBlurBitmap(RuntimeEnvironment.getApplication(), photo, 40);
        assertEquals(25, cropper.getLastLevel());
        Bitmap plain = cropper.createBlurBitmap(RuntimeEnvironment.getApplication(), photo, -5);
        assertEquals(0, cropper.getLastLevel());
        assertTrue(plain.sameAs(photo));
    }

    @Test
    public void cropBitmapIsTransparentOutsideTheSource() throws Exception {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // An 80 x 50 window at (60, -20) covers x 60..139 and y -20..29 of the source. Window (10,
        // 30) maps to source (70, 10), which is green. Window (10, 10) maps to y = -10 and window
        // (50, 30) to x = 110, both outside the source and so transparent.
        Bitmap window = BitmapCropper.cropBitmap(photo, 60, -20, 80, 50, false);
        assertEquals(80, window.getWidth());
        assertEquals(50, window.getHeight());
        assertEquals(Color.GREEN, window.getPixel(10, 30));
        assertEquals(Color.TRANSPARENT, window.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, window.getPixel(50, 30));
    }
}
