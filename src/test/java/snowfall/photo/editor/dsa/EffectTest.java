/*
 * Runs EffectFragment in both hosts using only its header, menu bar, list items and saturation
 * bar, and measures the result by counting screen pixels near a colour. In these tests, list
 * position 3 turns the red quarter cyan, so more than 1000 cyan pixels means that effect is
 * showing; white counts track frames and green counts track saturation. Apply must commit the
 * change (effectParams.effect, flipper page). Cancel and back must restore the last applied state.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.collage.lib.editor.core.effect.EffectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The effect editor, full screen in the frame editor and embedded
 * in the square editor.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectTest {

    private static FrameActivity frameEditor() throws Exception {
        File photo = Editors.photo("effect", 400, 300);
        return Editors.start(FrameActivity.class, Editors.frameIntent(photo.getPath()));
    }

    /** The square editor as after the fifth launch, when no sticker library covers it. */
    private static SquareArtActivity squareEditor() throws Exception {
        File photo = Editors.photo("effect", 400, 300);
        return Editors.square(Editors.squareIntent(photo.getPath()));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        Editors.idle();
    }

    /** A click on a button of the fragment's header (0) or its menu bar (1). */
    private static void clickIn(EffectFragment fragment, int bar, int id) {
        click(fragment.getView().findViewById(bar == 0 ? R.id.effect_header : R.id.effect_menu_bar), id);
    }

    /** A click on item position of the effects or frames list. */
    private static void choose(EffectFragment fragment, int position) {
        // Drawing the window forces layout, so the RecyclerView has bound view holders; before
        // layout, findViewHolderForAdapterPosition can return null.
        Editors.screen(fragment.getActivity());
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.effect_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Editors.idle();
    }

    /** Saturation set to 0 by the user on the adjustments page. */
    private static void desaturate(EffectFragment fragment) {
        SeekBar saturation = (SeekBar) fragment.getView().findViewById(R.id.seekbar_effect_saturation);
        // The listener is fetched through the shadow and called with fromUser true, as a drag
        // would; setProgress from code reports fromUser as false.
        shadowOf(saturation).getOnSeekBarChangeListener().onProgressChanged(saturation, 0, true);
    }

    private static int count(Activity activity, int colour) {
        return Editors.count(Editors.screen(activity), colour);
    }

    private static int cyan(Activity activity) {
        return count(activity, Color.CYAN);
    }

    @Test
    public void frameEditorAppliesAnEffectAndReopensOnIt() throws Exception {
        FrameActivity activity = frameEditor();
        // The unedited photo has no cyan, which gives the baseline.
        assertEquals(0, cyan(activity));
        click(activity.getWindow().getDecorView(), R.id.button_pip_adj);
        EffectFragment fragment = activity.effectFragment;
        assertTrue(fragment.isVisible());

        choose(fragment, 3);
        assertTrue("the preview shows the inverted photo", cyan(activity) > 1000);
        clickIn(fragment, 0, R.id.button_apply_filter);
        assertFalse(fragment.isVisible());
        assertTrue("the frame shows the inverted photo", cyan(activity) > 1000);
        // The applied list position is recorded as the effect.
        assertEquals(3, activity.effectParams.effect);

        click(activity.getWindow().getDecorView(), R.id.button_pip_adj);
        // Reopening keeps the cyan, so the fragment starts from the applied effect, not from none.
        assertTrue("reopened on the applied effect", cyan(activity) > 1000);
    }

    @Test
    public void frameEditorCancelAndBackLeaveTheAppliedEffect() throws Exception {
        FrameActivity activity = frameEditor();
        View window = activity.getWindow().getDecorView();
        click(window, R.id.button_pip_adj);
        EffectFragment fragment = activity.effectFragment;
        choose(fragment, 3);
        clickIn(fragment, 0, R.id.button_apply_filter);

        click(window, R.id.button_pip_adj);
        choose(fragment, 1);
        // Position 1 only previews, and the cyan count falls below 1000.
        assertTrue("the preview shows gray", cyan(activity) < 1000);
        clickIn(fragment, 0, R.id.button_lib_cancel);
        assertFalse(fragment.isVisible());
        // Cancel keeps effect 3, and the frame still shows cyan.
        assertEquals(3, activity.effectParams.effect);
        assertTrue(cyan(activity) > 1000);

        click(window, R.id.button_pip_adj);
        clickIn(fragment, 1, R.id.button_effect_adjust);
        activity.onBackPressed();
        Editors.idle();
        // The first back only leaves the adjust menu, returning to menu 0 with the fragment still
        // visible; the second back closes it.
        assertTrue(fragment.isVisible());
        assertEquals(0, fragment.getCurrentMenu());
        activity.onBackPressed();
        Editors.idle();
        assertFalse(fragment.isVisible());
        assertTrue(cyan(activity) > 1000);
    }

    @Test
    public void squareEditorDrawsFramesAndAdjustmentsOverThePhoto() throws Exception {
        SquareArtActivity activity = squareEditor();
        View window = activity.getWindow().getDecorView();
        EffectFragment fragment = activity.effectFragment;
        click(window, R.id.button_square_frame);
        assertEquals(3, activity.toolFlipper.getDisplayedChild());
        int white = count(activity, Color.WHITE);
        choose(fragment, 1);
        int framed = count(activity, Color.WHITE);
        // Frame 1 must add more than 1000 white pixels over the count taken before any frame was
        // chosen.
        assertTrue("a white border on the photo", framed > white + 1000);
        clickIn(fragment, 1, R.id.button_apply_filter);
        assertEquals(6, activity.toolFlipper.getDisplayedChild());
        // The count after apply is kept so the cancel below can be checked against it exactly.
        framed = count(activity, Color.WHITE);

        click(window, R.id.button_square_frame);
        choose(fragment, 2);
        assertTrue("a black border instead", count(activity, Color.WHITE) < white + 1000);
        clickIn(fragment, 1, R.id.button_lib_cancel);
        assertEquals(6, activity.toolFlipper.getDisplayedChild());
        // Cancelling the frame 2 preview restores exactly the white count of the applied frame.
        assertEquals("the applied frame stays", framed, count(activity, Color.WHITE));

        click(window, R.id.button_square_adj);
        assertEquals(3, activity.toolFlipper.getDisplayedChild());
        int green = count(activity, Color.GREEN);
        desaturate(fragment);
        // Desaturating must more than halve the number of green pixels.
        assertTrue("the photo turns gray", count(activity, Color.GREEN) < green / 2);
    }

    @Test
    public void squareEditorBackDropsAChangeNotApplied() throws Exception {
        SquareArtActivity activity = squareEditor();
        click(activity.getWindow().getDecorView(), R.id.button_square_adj);
        int green = count(activity, Color.GREEN);
        desaturate(activity.effectFragment);
        assertTrue(count(activity, Color.GREEN) < green / 2);
        activity.onBackPressed();
        Editors.idle();
        assertEquals(6, activity.toolFlipper.getDisplayedChild());
        // Back drops the unapplied desaturation, so the green count returns exactly to its earlier
        // value.
        assertEquals(green, count(activity, Color.GREEN));
    }
}
