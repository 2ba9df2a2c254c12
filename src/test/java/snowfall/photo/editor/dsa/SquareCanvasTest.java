/*
 * Robolectric tests that open SquareArtActivity through the Editors helpers and check its canvas
 * view: the draw fields, the crop size, and where the image lands, found by mapping its bounds
 * through imageMatrix. Most tests use a 400 x 200 photo from open(). They then drive the view with
 * gestures or button clicks and compare the image rectangle, the matrix values, toast text or
 * flipper pages. Other tests build intents with the fromFrame, background or OpenTab extras to
 * choose what is loaded or which tool opens. The last test presses back until the cancel dialog
 * appears.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Opening, moving the photo on the canvas, the layout page, the screen
 * mode, the tool pages and the back chain of SquareArtActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareCanvasTest {

    /**
     * Every test opens the activity through this wrapper over Editors.square, so the intent is the
     * only thing that varies.
     */
    private static SquareArtActivity open(Intent intent) {
        return Editors.square(intent);
    }

    /**
     * The default photo is 400 x 200, a 2:1 ratio, so inside a square crop it is half as tall as
     * it is wide. The fit, fill and screen-mode checks below depend on that ratio.
     */
    private static SquareArtActivity open() throws Exception {
        return open(Editors.squareIntent(Editors.photo("square", 400, 200).getPath()));
    }

    /**
     * mapRect gives the axis-aligned bounds of the transformed image in canvas coordinates. The
     * tests compare this rectangle's position and size before and after each change.
     */
    private static RectF imageOnScreen(SquareArtActivity activity) {
        SquareArtActivity.EditorCanvasView canvas = activity.canvasView;
        RectF rect = new RectF(0, 0, canvas.imageWidth, canvas.imageHeight);
        canvas.imageMatrix.mapRect(rect);
        return rect;
    }

    @Test
    public void opensThePhotoOverItsBlurredCopy() throws Exception {
        SquareArtActivity activity = open();
        SquareArtActivity.EditorCanvasView canvas = activity.canvasView;
        // These are the draw mode and effect level expected right after opening, and the crop is
        // square.
        assertEquals(1, canvas.drawMode);
        assertEquals(14, canvas.effectLevel);
        assertEquals(canvas.cropWidth, canvas.cropHeight);
        // The wide photo leaves a band above it inside the square: the blurred copy shows there.
        int band = Editors.screen(activity).getPixel(canvas.offsetX + canvas.cropWidth / 4, canvas.offsetY + 4);
        // The sample must differ from the plain background colour and have a red channel above
        // 100, so the band shows drawn content rather than empty canvas.
        assertNotEquals(activity.getColor(R.color.background_main), band);
        assertTrue(Color.red(band) > 100);
    }

    @Test
    public void opensOnTheFirstCutPictureOrOnTheBackgroundPath() throws Exception {
        // There is no photo path, and fromFrame -3 makes the activity load the first cut picture.
        // Only the widths of the two bitmaps are compared.
        Intent cut = Editors.squareIntent(null);
        cut.putExtra("fromFrame", -3);
        SquareArtActivity fromCut = open(cut);
        String first = fromCut.getFirstCutPath();
        Bitmap asset = fromCut.loadAssetBitmap(first);
        assertEquals(asset.getWidth(), fromCut.sourceBitmap.getWidth());

        File background = Editors.photo("background", 120, 90);
        // With fromFrame 2, the activity takes the file named by the background extra. The odd 120
        // x 90 size shows that this file was the one loaded.
        Intent other = Editors.squareIntent(null);
        other.putExtra("fromFrame", 2);
        other.putExtra("background", background.getPath());
        SquareArtActivity fromBackground = open(other);
        assertEquals(120, fromBackground.sourceBitmap.getWidth());
        assertEquals(90, fromBackground.sourceBitmap.getHeight());
    }

    @Test
    public void openTabOneOpensTheBlurTool() throws Exception {
        Intent intent = Editors.squareIntent(Editors.photo("tab", 300, 300).getPath());
        // OpenTab 1 should add the fragment tagged blur_fragment as soon as the activity opens.
        intent.putExtra("OpenTab", 1);
        SquareArtActivity activity = open(intent);
        Fragment blur = activity.getSupportFragmentManager().findFragmentByTag("blur_fragment");
        assertTrue(blur != null && blur.isAdded());
    }

    @Test
    public void dragAndPinchMoveThePhoto() throws Exception {
        SquareArtActivity activity = open();
        SquareArtActivity.EditorCanvasView canvas = activity.canvasView;
        RectF before = imageOnScreen(activity);
        // The drag moves by (30, 20). The image's left and top edges must move by the same
        // amounts, within 1 px, so a drag translates the image one to one.
        Editors.drag(canvas, before.centerX(), before.centerY(), before.centerX() + 30, before.centerY() + 20);
        RectF moved = imageOnScreen(activity);
        assertEquals(before.left + 30, moved.left, 1);
        assertEquals(before.top + 20, moved.top, 1);

        // Only growth beyond 1.5 times the width is required. The pinch's spread is set by
        // Editors.pinch.
        Editors.pinch(canvas, moved.centerX(), moved.centerY());
        assertTrue(imageOnScreen(activity).width() > moved.width() * 1.5f);
    }

    /**
     * Twisting close to a right angle lands on it exactly, with the guides shown: -90 and -180 too.
     */
    @Test
    public void twistSnapsToRightAngles() throws Exception {
        // Each pair is the angle given to Editors.twist and the reading expected after snapping:
        // 88 lands on -90 and 178 on -180.
        for (float[] twist : new float[][]{{88, -90}, {178, -180}}) {
            // Each case opens a fresh activity, so the second twist does not start from the first
            // one's rotation.
            SquareArtActivity activity = open();
            SquareArtActivity.EditorCanvasView canvas = activity.canvasView;
            RectF image = imageOnScreen(activity);
            Editors.twist(canvas, image.centerX() - 50, image.centerY(), twist[0]);
            assertTrue(canvas.snapped);
            float reading = canvas.getRotationDegrees(canvas.imageMatrix);
            // A half turn can read as either 180 or -180, which are the same angle, so 180 is
            // folded to -180 before comparing.
            assertEquals(twist[1], reading == 180 ? -180 : reading, 0.01f);
        }
    }

    @Test
    public void layoutPageTurnsFlipsFitsAndFills() throws Exception {
        SquareArtActivity activity = open();
        SquareArtActivity.EditorCanvasView canvas = activity.canvasView;
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        // Turning right reads -90, and turning left then brings the reading back to 0, so the two
        // buttons undo each other.
        assertEquals(-90f, canvas.getRotationDegrees(canvas.imageMatrix), 0.01f);
        activity.findViewById(R.id.button_straighten_rotate_left).performClick();
        assertEquals(0f, canvas.getRotationDegrees(canvas.imageMatrix), 0.01f);
        float[] values = new float[9];
        activity.findViewById(R.id.button_straighten_flip_horizontal).performClick();
        canvas.imageMatrix.getValues(values);
        // The sign checks on MSCALE_X and MSCALE_Y only mean something because the rotation is
        // back at 0. At a quarter turn those matrix entries would be 0.
        assertTrue(values[Matrix.MSCALE_X] < 0);
        activity.findViewById(R.id.button_straighten_flip_vertical).performClick();
        canvas.imageMatrix.getValues(values);
        assertTrue(values[Matrix.MSCALE_Y] < 0);

        // Centre makes the image exactly as tall as the crop. For the 2:1 photo, that means it
        // overflows the square sideways.
        activity.findViewById(R.id.nocrop_center).performClick();
        assertEquals(canvas.cropHeight, imageOnScreen(activity).height(), 1);
        // Fit maps the width of 400 onto cropWidth and the height of 200 onto cropWidth / 2.
        // Because the crop is square, that height equals cropHeight / 2.
        activity.findViewById(R.id.nocrop_fit).performClick();
        assertEquals(canvas.cropWidth, imageOnScreen(activity).width(), 1);
        assertEquals(canvas.cropHeight / 2f, imageOnScreen(activity).height(), 1);
    }

    @Test
    public void screenModeSwitchesSquareAndOriginal() throws Exception {
        SquareArtActivity activity = open();
        Button mode = activity.findViewById(R.id.button_square_screen_mode);
        // The first click switches to cropMode 1. The crop height becomes half its width, matching
        // the 2:1 photo, and the button now offers the square mode.
        mode.performClick();
        assertEquals(1, activity.canvasView.cropMode);
        assertEquals(activity.canvasView.cropWidth / 2, activity.canvasView.cropHeight, 1);
        assertEquals(activity.getString(R.string.hdr_fx_original), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.instagram), mode.getText().toString());
        // The second click returns to cropMode 0, the square. The toast names it with the 1:1
        // suffix.
        mode.performClick();
        assertEquals(0, activity.canvasView.cropMode);
        assertEquals(activity.getString(R.string.instagram) + " 1:1", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.hdr_fx_original), mode.getText().toString());
    }

    @Test
    public void toolPagesHighlightAndBackWalksToTheCancelDialog() throws Exception {
        SquareArtActivity activity = open();
        ViewFlipper flipper = activity.findViewById(R.id.square_view_flipper);
        // Each pair is a button id and the flipper child it should show. The child indices do not
        // follow the order of the buttons.
        int[][] pages = {{R.id.button_square_layout, 0}, {R.id.button_square_background, 1},
                {R.id.button_square_cascade, 4}, {R.id.button_square_adj, 3}};
        for (int[] page : pages) {
            activity.findViewById(page[0]).performClick();
            assertEquals(page[1], flipper.getDisplayedChild());
            assertEquals(activity.getColor(R.color.white), ((Button) activity.findViewById(page[0])).getCurrentTextColor());
        }
        // The layout button was clicked first and is no longer current, so it has gone back to
        // black_30 while the current page's button stays white.
        int layoutColor = ((Button) activity.findViewById(R.id.button_square_layout)).getCurrentTextColor();
        assertEquals(activity.getColor(R.color.black_30), layoutColor);

        // Back leaves every panel before the cancel dialog comes.
        for (int i = 0; i < 5 && ShadowDialog.getLatestDialog() == null; i++) {
            // The loop stops as soon as any dialog exists, with a cap of five presses. Each press
            // is followed by idling, so posted panel changes finish before the dialog check.
            activity.onBackPressed();
            Editors.idle();
        }
        // When the cancel dialog shows, the flipper has moved on to child 6.
        assertEquals(6, flipper.getDisplayedChild());
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
