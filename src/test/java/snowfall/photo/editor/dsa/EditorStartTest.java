/*
 * Each editor is started through Editors.start with an intent built by Editors, with no launch
 * count stored first, and the window is then drawn and inspected. A photo counts as shown when at
 * least two of its quarter colours each cover more than 100 screen pixels within Editors.count's
 * tolerance. A text file must leave the activity finishing, with the editor's own loading error as
 * the latest toast. The drawable check compares resource entry names and loads one drawable.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import app.drawable.notification.NotificationDrawables;
import app.drawable.support.SupportDrawables;

/**
 * Both editors open in their host on a photo, refuse what is no picture, and the drawable
 * tables keep their numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorStartTest {

    private static void assertShowsPhotoAndPanels(Activity activity, int header, int footer, int flipper) {
        assertFalse(activity.isFinishing());
        Bitmap screen = Editors.screen(activity);
        int colours = 0;
        // Two of the four colours are enough to pass, not all four.
        for (int colour : new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}) {
            colours += Editors.count(screen, colour) > 100 ? 1 : 0;
        }
        assertTrue("the photo shows", colours >= 2);
        // isShown holds only when the view and each of its ancestors are visible and attached to a
        // window.
        assertTrue(activity.findViewById(header).isShown());
        assertTrue(activity.findViewById(footer).isShown());
        assertTrue(activity.findViewById(flipper).isShown());
    }

    @Test
    public void frameEditorShowsThePhoto() throws Exception {
        File photo = Editors.photo("start", 400, 300);
        FrameActivity activity = Editors.start(FrameActivity.class, Editors.frameIntent(photo.getPath()));
        assertShowsPhotoAndPanels(activity, R.id.pip_header, R.id.pip_footer, R.id.pip_view_flipper);
    }

    @Test
    public void squareEditorShowsThePhoto() throws Exception {
        File photo = Editors.photo("start", 400, 300);
        SquareArtActivity activity = Editors.start(SquareArtActivity.class, Editors.squareIntent(photo.getPath()));
        assertShowsPhotoAndPanels(activity, R.id.square_header, R.id.square_footer, R.id.square_view_flipper);
    }

    @Test
    public void editorsRefuseWhatIsNoPicture() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("no picture");
        }
        Activity frame = Editors.start(FrameActivity.class, Editors.frameIntent(text.getPath()));
        assertTrue(frame.isFinishing());
        // ShadowToast returns the most recent toast, so the square editor's check below reads its
        // own message, not the frame editor's.
        assertEquals(frame.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());

        Activity square = Editors.start(SquareArtActivity.class, Editors.squareIntent(text.getPath()));
        assertTrue(square.isFinishing());
        assertEquals(square.getString(R.string.square_lib_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawableTablesKeepTheirNames() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals("abc_vector_test", resources.getResourceEntryName(SupportDrawables.abc_vector_test));
        assertEquals("notification_bg", resources.getResourceEntryName(NotificationDrawables.notification_bg));
        assertEquals("navigation_empty_icon", resources.getResourceEntryName(SupportDrawables.navigation_empty_icon));
        // Loading the drawable with a null theme checks that the resource resolves, not just its
        // name.
        assertTrue(resources.getDrawable(SupportDrawables.navigation_empty_icon, null) != null);
    }
}
