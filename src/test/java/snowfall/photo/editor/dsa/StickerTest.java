/*
 * Robolectric tests of stickers in FrameActivity and SquareArtActivity: adding them from the
 * library, dragging, selecting, opacity, erasing with undo and redo, effects, tinting, and back
 * presses. Touches are dispatched to the activity window at points mapped from a sticker's own 96
 * x 96 bitmap coordinates. Results are read from screen captures (is lime shown at a point), from
 * the sticker's saved bitmap, and from the state of panels and buttons. A sticker must be added
 * with pick() before at() or finger() can aim at it, because at() needs its screen matrix and its
 * parent's position in the window.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.collage.lib.editor.core.sticker.StickerView;
import com.collage.lib.editor.core.utils.LaunchCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Stickers from the library, moved, selected, made transparent, erased, given effects,
 * and back stepping out of their panels.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    /** assets/stickers/sticker_1.png: a lime disc filling its 96 x 96 bitmap. */
    private static final int LIME = 0xFFC0CA33;

    /** FrameActivity with the sticker library opened from its button. */
    private static FrameActivity frame() throws Exception {
        // The test clicks the sticker button itself, because FrameActivity does not open the
        // library on its own.
        FrameActivity activity = Editors.start(FrameActivity.class, Editors.frameIntent(Editors.photo("s", 400, 300).getPath()));
        click(activity, R.id.button_pip_sticker);
        return activity;
    }

    /** SquareArtActivity, which opens the library by itself on a first launch. */
    private static SquareArtActivity square() throws Exception {
        return Editors.start(SquareArtActivity.class, Editors.squareIntent(Editors.photo("s", 400, 300).getPath()));
    }

    /** Picks the first picture of the open library; gives the sticker it added. */
    private static StickerView pick(Activity activity) {
        // The screen is drawn before the grid is read, so the RecyclerView has laid out the item
        // that getChildAt(0) clicks.
        Editors.screen(activity);
        ViewGroup container = activity.findViewById(R.id.sticker_view_container);
        // The child count is taken before picking, so the new sticker sits at index count. The
        // asserts then check that the library grid has left the hierarchy and that exactly one
        // sticker was added.
        int count = container.getChildCount();
        ((RecyclerView) activity.findViewById(R.id.sticker_library_grid)).getChildAt(0).performClick();
        Editors.idle();
        assertNull(activity.findViewById(R.id.sticker_library_grid));
        assertEquals(count + 1, container.getChildCount());
        return (StickerView) container.getChildAt(count);
    }

    static StickerView pickAndTap(Activity activity) {
        StickerView sticker = pick(activity);
        // A tap at (48, 48), the centre of the 96 x 96 bitmap, selects the sticker so that its
        // edit buttons can be clicked.
        finger(activity, at(sticker, 48, 48));
        return sticker;
    }

    /** Where the point (x, y) of the sticker's bitmap is in the window. */
    static float[] at(StickerView sticker, float x, float y) {
        float[] point = {x, y};
        // The screen matrix places the bitmap point inside the sticker's parent. Adding the
        // parent's window offset turns it into window coordinates, which dispatchTouchEvent and
        // the screen capture both use.
        sticker.getData().getScreenMatrix().mapPoints(point);
        int[] location = new int[2];
        ((View) sticker.getParent()).getLocationInWindow(location);
        return new float[]{point[0] + location[0], point[1] + location[1]};
    }

    /** A finger down at the first window point, through the others, up at the last. */
    private static void finger(Activity activity, float[]... points) {
        long time = SystemClock.uptimeMillis();
        // The loop runs points.length + 1 times, and the index is clamped so that the last event
        // reuses the last point. Three points give DOWN p0, MOVE p1, MOVE p2, UP p2; one point
        // gives DOWN then UP at the same spot, which is a tap.
        for (int i = 0; i <= points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < points.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            float[] point = points[Math.min(i, points.length - 1)];
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point[0], point[1], 0));
        }
        // Idling after the gesture lets any work the touch handlers posted run before the test
        // reads state.
        Editors.idle();
    }

    private static boolean lime(int color) {
        // A colour counts as lime when the summed RGB distance from LIME is under 60, ignoring
        // alpha. An exact LIME pixel scores 0.
        return Math.abs(Color.red(LIME) - Color.red(color)) + Math.abs(Color.green(LIME) - Color.green(color))
                + Math.abs(Color.blue(LIME) - Color.blue(color)) < 60;
    }

    private static boolean limeShown(Activity activity, float[] point) {
        // Each call takes a fresh capture and truncates the window point to whole pixels.
        return lime(Editors.screen(activity).getPixel((int) point[0], (int) point[1]));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Editors.idle();
    }

    /** Sets the bar of the eraser dialog the button opens. */
    private static void eraserDialog(Activity activity, int button, int value) {
        click(activity, button);
        // The dialog's first SeekBar is set directly, and the dialog is dismissed so the next
        // click reaches the activity.
        seekBarIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setProgress(value);
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static SeekBar seekBarIn(View view) {
        // The search is depth first in child order. The loop stops at the first SeekBar found, and
        // it returns null when the tree holds none.
        SeekBar found = view instanceof SeekBar ? (SeekBar) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = seekBarIn(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void frameStickerShowsMovesAndIsRemoved() throws Exception {
        FrameActivity activity = frame();
        StickerView sticker = pick(activity);
        float[] centre = at(sticker, 48, 48);
        assertTrue(limeShown(activity, centre));

        float[] moved = {centre[0] + 100, centre[1]};
        // The drag passes through a midpoint, so the sticker gets at least one MOVE before it
        // lands 100 px to the right.
        finger(activity, centre, new float[]{centre[0] + 50, centre[1]}, moved);
        assertTrue(limeShown(activity, moved));
        assertFalse(limeShown(activity, centre));

        // A tap at the bitmap's top-left corner removes the sticker, which leaves the container
        // empty.
        finger(activity, at(sticker, 0, 0));
        assertEquals(0, activity.stickerContainer.getChildCount());
        assertFalse(limeShown(activity, moved));
    }

    @Test
    public void squareButtonOpensTheLibraryAndBackClosesIt() throws Exception {
        SquareArtActivity activity = square();
        // SquareArtActivity shows the library at start, and one back press removes it. The mirror
        // sticker button then opens it again.
        assertTrue(activity.findViewById(R.id.sticker_library_grid).isShown());
        activity.onBackPressed();
        Editors.idle();
        assertNull(activity.findViewById(R.id.sticker_library_grid));
        click(activity, R.id.button_mirror_sticker);
        assertTrue(limeShown(activity, at(pick(activity), 48, 48)));
    }

    @Test
    public void selectingShowsTheEditPanelForOneStickerAtATime() throws Exception {
        FrameActivity activity = frame();
        StickerView first = pick(activity);
        // The library closed after the first pick, so it is opened again before adding the second
        // sticker.
        click(activity, R.id.button_pip_sticker);
        StickerView second = pick(activity);
        float[] centre = at(second, 48, 48);
        finger(activity, centre, new float[]{centre[0] + 90, centre[1]});
        assertTrue(second.isViewSelected() && activity.stickerEditLayout.isShown());

        finger(activity, at(first, 48, 48));
        assertTrue(first.isViewSelected() && !second.isViewSelected());
        // Tapping the first sticker moves the selection. The activity's stickerView follows that
        // sticker, and the edit panel stays open.
        assertTrue(activity.stickerView == first && activity.stickerEditLayout.isShown());
    }

    @Test
    public void opacityBarMakesTheStickerTransparent() throws Exception {
        FrameActivity activity = frame();
        StickerView sticker = pickAndTap(activity);
        click(activity, R.id.btn_sticker_transparent);
        // The listener is called directly with fromUser true. An alpha of 60 out of 255 blends the
        // centre away from lime, and the paint keeps that value.
        activity.seekListener.onProgressChanged(activity.opacitySeek, 60, true);
        assertFalse(limeShown(activity, at(sticker, 48, 48)));
        assertEquals(60, sticker.stickerPaint.getAlpha());
    }

    @Test
    public void eraserStrokesEraseUndoRedoAndDoneKeeps() throws Exception {
        FrameActivity activity = frame();
        StickerView sticker = pickAndTap(activity);
        float[] centre = at(sticker, 48, 48);
        click(activity, R.id.btn_sticker_eraser);
        View undo = activity.findViewById(R.id.btn_eraser_undo), redo = activity.findViewById(R.id.btn_eraser_redo);
        // Undo and redo both start disabled, because no stroke has been made yet.
        assertFalse(undo.isEnabled() || redo.isEnabled());

        // The stroke crosses the middle row of the bitmap, from x 10 to 86, through the centre.
        finger(activity, at(sticker, 10, 48), centre, at(sticker, 86, 48));
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        assertFalse(limeShown(activity, centre));
        click(activity, R.id.btn_eraser_undo);
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        assertTrue(limeShown(activity, centre));
        click(activity, R.id.btn_eraser_redo);
        assertTrue(undo.isEnabled() && !redo.isEnabled());

        click(activity, R.id.btn_eraser_sticker_done);
        // Done writes the erase into the saved bitmap as per-pixel transparency, while the
        // sticker's overall alpha stays at 255.
        assertEquals(0, Color.alpha(sticker.getSavedStickerBitmap().getPixel(48, 48)));
        assertEquals(255, sticker.getBitmapAlpha());
        assertFalse(limeShown(activity, centre));

        // Another button drops an open eraser's strokes.
        click(activity, R.id.btn_sticker_eraser);
        finger(activity, at(sticker, 48, 10), at(sticker, 48, 30));
        // Clicking another button while the eraser is open drops its unsaved vertical stroke, so
        // the pixel at (48, 20) stays opaque.
        click(activity, R.id.button_pip);
        assertEquals(255, Color.alpha(sticker.getSavedStickerBitmap().getPixel(48, 20)));
        assertEquals(255, sticker.getBitmapAlpha());
        assertTrue(limeShown(activity, at(sticker, 48, 20)));
    }

    @Test
    public void squareEffectsChangeTheShownAndSavedSticker() throws Exception {
        SquareArtActivity activity = square();
        StickerView sticker = pickAndTap(activity);
        Bitmap screen = Editors.screen(activity);
        Bitmap saved = sticker.getSavedStickerBitmap();
        click(activity, R.id.btn_sticker_blur);
        activity.seekBarListener.onProgressChanged(activity.blurSeekBar, 40, true);
        assertFalse(screen.sameAs(Editors.screen(activity)));
        // The receiver is evaluated before the assignment in the argument. Each check therefore
        // compares the previous step's bitmap with the new one, and saved moves forward to the new
        // one.
        assertFalse(saved.sameAs(saved = sticker.getSavedStickerBitmap()));
        click(activity, R.id.btn_blur_sticker_done);

        click(activity, R.id.btn_sticker_motion_blur);
        activity.motionBlurDistanceSeekBar.setProgress(40);
        // Motion blur and focal zoom apply on stop tracking, so onStopTrackingTouch is called by
        // hand after setProgress.
        activity.seekBarListener.onStopTrackingTouch(activity.motionBlurDistanceSeekBar);
        assertFalse(saved.sameAs(saved = sticker.getSavedStickerBitmap()));
        click(activity, R.id.btn_motion_blur_sticker_done);

        click(activity, R.id.btn_sticker_focal_zoom);
        activity.focalZoomVerticalSeekBar.setProgress(80);
        activity.seekBarListener.onStopTrackingTouch(activity.focalZoomVerticalSeekBar);
        assertFalse(saved.sameAs(sticker.getSavedStickerBitmap()));
    }

    @Test
    public void hairColourTintsTheSavedFileAndItemZeroGivesTheOriginalBack() throws Exception {
        SquareArtActivity activity = square();
        StickerView sticker = pickAndTap(activity);
        Bitmap original = sticker.getSavedStickerBitmap();
        // The lime pixels in a saved render, counted before tinting, are the baseline for the hair
        // colour check.
        int limeSaved = Editors.count(BitmapFactory.decodeFile(activity.canvasView.renderAndSave()), LIME);

        click(activity, R.id.btn_frame_hair_color);
        Editors.screen(activity);
        RecyclerView colours = activity.findViewById(R.id.rcv_frame_hair_color);
        colours.getChildAt(6).performClick();
        assertEquals(6, sticker.getColorStickerIndex());
        assertFalse(lime(sticker.getSavedStickerBitmap().getPixel(48, 48)));
        int limeNow = Editors.count(BitmapFactory.decodeFile(activity.canvasView.renderAndSave()), LIME);
        // The baseline must exceed 1000 lime pixels, so the check has something to measure, and
        // the tinted render must keep fewer than a tenth of them.
        assertTrue(limeSaved > 1000 && limeNow < limeSaved / 10);

        colours.getChildAt(0).performClick();
        // Item 0 must bring back a bitmap identical to the untinted one.
        assertTrue(original.sameAs(sticker.getSavedStickerBitmap()));
    }

    @Test
    public void backClosesTheInnermostPanelThenDeselects() throws Exception {
        SquareArtActivity activity = square();
        StickerView sticker = pickAndTap(activity);
        click(activity, R.id.btn_sticker_motion_blur);
        activity.onBackPressed();
        // The first back press closes only the motion blur panel and keeps the edit options and
        // the selection. The second one deselects the sticker and hides the edit layout.
        assertTrue(activity.stickerEditOption.isShown() && !activity.motionBlurLayout.isShown() && sticker.isViewSelected());
        activity.onBackPressed();
        assertFalse(sticker.isViewSelected() || activity.stickerEditLayout.isShown());
    }

    @Test
    public void savedEraseTakesTheEffectsInAndResetsThem() throws Exception {
        SquareArtActivity activity = square();
        StickerView sticker = pickAndTap(activity);
        click(activity, R.id.btn_sticker_blur);
        activity.seekBarListener.onProgressChanged(activity.blurSeekBar, 40, true);
        Bitmap blurred = sticker.getSavedStickerBitmap();
        click(activity, R.id.btn_blur_sticker_done);
        click(activity, R.id.btn_sticker_eraser);
        // The eraser size is raised to 60 and the hardness is set to 10 through their dialogs
        // before the stroke is made.
        eraserDialog(activity, R.id.btn_sticker_eraser_size, 60);
        eraserDialog(activity, R.id.btn_sticker_eraser_hardness, 10);
        finger(activity, at(sticker, 48, 10), at(sticker, 48, 30));
        click(activity, R.id.btn_eraser_sticker_done);

        // Done with the eraser resets the sticker's blur level to 0 once the blur is in the saved
        // pixels.
        assertEquals(0, sticker.getBlurSticker());
        Bitmap kept = sticker.getSavedStickerBitmap();
        // The stroke ran from y 10 to 30 along x 48, so (48, 20) lies on its centre line.
        assertEquals(0, Color.alpha(kept.getPixel(48, 20)));
        // A 60 px stroke reaches 14 px aside (the default one would not).
        assertTrue(Color.alpha(kept.getPixel(34, 20)) < 100);
        // The blur is in the pixels once, not blurred again.
        assertEquals(blurred.getPixel(48, 70), kept.getPixel(48, 70));
    }

    @Test
    public void libraryOpenWhenTheActivityIsRecreatedAddsStickersWithTheEditPanel() throws Exception {
        String path = Editors.photo("s", 400, 300).getPath();
        // The launch count is stored before either activity starts. The library is then opened
        // with each activity's own button.
        LaunchCounter.saveCount(RuntimeEnvironment.getApplication(), 4);
        for (ActivityController<? extends Activity> controller : Arrays.asList(
                Robolectric.buildActivity(FrameActivity.class, Editors.frameIntent(path)).setup(),
                Robolectric.buildActivity(SquareArtActivity.class, Editors.squareIntent(path)).setup())) {
            click(controller.get(), controller.get() instanceof FrameActivity ? R.id.button_pip_sticker : R.id.button_mirror_sticker);
            // The activity is recreated while the library is open. The picks, the capture and the
            // tap all go to the new instance, which must still add stickers and show the edit
            // panel.
            Activity activity = controller.recreate().get();
            StickerView sticker = pick(activity);
            assertTrue(limeShown(activity, at(sticker, 48, 48)));
            finger(activity, at(sticker, 48, 48));
            assertTrue(activity.findViewById(R.id.fl_sticker_edit).isShown());
        }
    }
}
