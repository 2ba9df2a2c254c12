/*
 * Exercises the square editor's background panel, the frame editor's replace dialog, the cut
 * library list, the permission flow of a cut pick, and the launch counter. No real app serves
 * gallery or permission requests. Instead, answer() and answerPermission() pop the started intent
 * from the shadow activity and return a result with receiveResult, so each must follow the click
 * that started its request. settle() advances the main looper by 500 ms after each click, so
 * posted UI work and loading end before the screen is read. The HostAssetList shadow makes asset
 * listing give folder names, which the cut list counts.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.collage.lib.editor.core.utils.LaunchCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Backgrounds of the square editor, replacing the frame editor's photo, the cut list and a cut pick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAssetList.class)
public class PatternCutTest {
    /**
     * Colours counted on screen to tell whether a fill took effect.
     */
    private static final int PURPLE = 0xFF9C27B0;
    private static final int NAVY = 0xFF0D47A1;
    private static final int CYAN = Color.CYAN;

    private static void settle() {
        // idleFor runs every task that falls due within the next half second of the fake clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static void clickItem(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(recyclerId);
        // Scrolling first gets the holder at that position bound; findViewHolderForAdapterPosition
        // gives null for items that are not laid out.
        recycler.scrollToPosition(position);
        settle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** A gallery answer: a file Uri of a one-colour picture. */
    private static Intent picked(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file name is always the same, so each pick overwrites the previous picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Editors.write(bitmap, file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The same picture as a gallery provider hands it: a content Uri. */
    private static Intent pickedContent(Activity activity, int color) throws Exception {
        final File file = new File(picked(color).getData().getPath());
        // The shadow resolver serves this content Uri from the file, so the editor has to read it
        // through the ContentResolver rather than as a path.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // The supplier cannot throw checked exceptions, so a missing file is rethrown
            // unchecked.
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return new Intent().setData(uri);
    }

    /** Answers the gallery chooser the activity opened last. */
    private static void answer(Activity activity, int resultCode, Intent result) {
        ShadowActivity shadow = shadowOf(activity);
        // The next started activity must be the chooser; popping it also removes it from the
        // queue.
        Intent request = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        shadow.receiveResult(request, resultCode, result);
        settle();
    }

    /** Whether a gallery chooser was started since the last look. */
    private static boolean choosers(ShadowActivity shadow) {
        boolean found = false;
        // Drains the whole queue, so a later call only sees activities started after this one.
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
            found |= Intent.ACTION_CHOOSER.equals(next.getAction());
        }
        return found;
    }

    /** Answers the permission question the activity asked. */
    private static void answerPermission(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // The answer carries the same extras as the platform's permission-request result: the
        // names asked for and one result for each.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The queued request intent is popped and answered as if the system dialog had returned.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, answer);
        settle();
    }

    /** The square editor on a wide photo; with openTab 0 the sticker library stays shut. */
    private static SquareArtActivity square(int openTab) throws Exception {
        Intent intent = Editors.squareIntent(Editors.photo("wide", 300, 100).getPath());
        intent.putExtra("OpenTab", openTab);
        // OpenTab 0 goes through Editors.square; every other tab goes through a plain start.
        return openTab == 0 ? Editors.square(intent) : Editors.start(SquareArtActivity.class, intent);
    }

    @Test
    public void colourModeFillsTheAreaWithAColour() throws Exception {
        SquareArtActivity activity = square(0);
        click(activity, R.id.button_square_background);
        // Purple pixels are counted before the colour mode and colour 5 are picked; more than
        // 10000 new ones show the area filled.
        int before = Editors.count(Editors.screen(activity), PURPLE);
        clickItem(activity, R.id.recyclerView_pattern, 0);
        View panel = activity.findViewById(R.id.color_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // More than three colour items must be bound in the list.
        assertTrue(((RecyclerView) activity.findViewById(R.id.recyclerView_color)).getChildCount() > 3);

        clickItem(activity, R.id.recyclerView_color, 5);
        assertTrue(Editors.count(Editors.screen(activity), PURPLE) > before + 10000);
        click(activity, R.id.hide_color_container);
        // Hiding leaves the panel INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void patternTilesTheArea() throws Exception {
        SquareArtActivity activity = square(0);
        click(activity, R.id.button_square_background);
        int before = Editors.count(Editors.screen(activity), NAVY);
        // Pattern item 4 must add more than 5000 navy pixels and show more than 3000 of the second
        // colour.
        clickItem(activity, R.id.recyclerView_pattern, 4);
        Bitmap screen = Editors.screen(activity);
        assertTrue(Editors.count(screen, NAVY) > before + 5000);
        assertTrue(Editors.count(screen, 0xFFFF9800) > 3000);
        // The fill repeats every tile (32 px) along the top of the area.
        SquareArtActivity.EditorCanvasView canvas = activity.canvasView;
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        // y is 8 px down into the area. x starts 2 px in and steps by 7, stopping 34 px short of
        // the right edge so that x + 32 stays inside the crop.
        int y = at[1] + canvas.offsetY + 8;
        for (int x = at[0] + canvas.offsetX + 2; x < at[0] + canvas.offsetX + canvas.cropWidth - 34; x += 7) {
            assertEquals(screen.getPixel(x, y), screen.getPixel(x + 32, y));
        }
    }

    @Test
    public void pickedPictureBecomesTheBackground() throws Exception {
        SquareArtActivity activity = square(0);
        click(activity, R.id.button_square_background);
        int before = Editors.count(Editors.screen(activity), CYAN);
        click(activity, R.id.button_collage_pattern_image);
        // A content Uri is used here so the pick is read through the provider route.
        answer(activity, Activity.RESULT_OK, pickedContent(activity, CYAN));
        assertTrue(Editors.count(Editors.screen(activity), CYAN) > before + 10000);
    }

    @Test
    public void cancelledOrUnreadablePickKeepsTheBackground() throws Exception {
        SquareArtActivity activity = square(0);
        click(activity, R.id.button_square_background);
        int before = Editors.count(Editors.screen(activity), CYAN);
        click(activity, R.id.button_collage_pattern_image);
        // A cancel carrying a valid picture must be ignored, and so must an OK carrying a text
        // file that decodes to no picture.
        answer(activity, Activity.RESULT_CANCELED, picked(CYAN));
        click(activity, R.id.button_collage_pattern_image);
        File text = new File(activity.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "no picture".getBytes());
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // After both attempts backgroundBitmap stays null and the cyan count is unchanged.
        assertNull(activity.patternManager.backgroundBitmap);
        assertEquals(before, Editors.count(Editors.screen(activity), CYAN));
    }

    private static FrameActivity replace(int choice, Intent result) throws Exception {
        File photo = Editors.photo("frame", 300, 400);
        FrameActivity activity = Editors.start(FrameActivity.class, Editors.frameIntent(photo.getPath()));
        click(activity, R.id.button_pip_replace);
        // The replace dialog lists three items, with the foreground first and Cancel last.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.pip_lib_foreground), list.getAdapter().getItem(0).toString());
        assertEquals("Cancel", list.getAdapter().getItem(2).toString());
        list.performItemClick(null, choice, choice);
        settle();
        // Cancel starts no chooser, so only the other choices get an answer.
        if (result != null) {
            answer(activity, Activity.RESULT_OK, result);
        }
        return activity;
    }

    @Test
    public void replaceForegroundBackgroundOrCancel() throws Exception {
        // Replacing the foreground: cyan covers the photo and none of the original red remains.
        Bitmap screen = Editors.screen(replace(0, picked(CYAN)));
        assertTrue(Editors.count(screen, CYAN) > 10000);
        assertEquals(0, Editors.count(screen, Color.RED));

        // Replacing the background: cyan appears while the photo's red stays.
        screen = Editors.screen(replace(1, picked(CYAN)));
        assertTrue(Editors.count(screen, CYAN) > 1000);
        assertTrue(Editors.count(screen, Color.RED) > 1000);

        FrameActivity cancel = replace(2, null);
        // Cancel starts nothing and adds no cyan.
        assertNull(shadowOf(cancel).getNextStartedActivity());
        assertEquals(0, Editors.count(Editors.screen(cancel), CYAN));
    }

    @Test
    public void cutListShowsFoldersAndTheirPictures() throws Exception {
        SquareArtActivity activity = square(2);
        assertTrue(activity.findViewById(R.id.button_pip).isShown());
        assertTrue(activity.findViewById(R.id.button_pip_cut).isShown());
        RecyclerView cuts = (RecyclerView) activity.findViewById(R.id.recyclerView_pattern_cut);
        String[] folders = activity.getAssets().list("cut");
        // The list shows one item more than there are cut folders, so position 0 is an extra entry
        // and folder i sits at position i + 1.
        assertEquals(1 + folders.length, cuts.getAdapter().getItemCount());

        // Opening folder item 1 leaves two items in the list; back_frame returns to the folder
        // list.
        clickItem(activity, R.id.recyclerView_pattern_cut, 1);
        assertEquals(2, cuts.getAdapter().getItemCount());
        click(activity, R.id.back_frame);
        assertEquals(1 + folders.length, cuts.getAdapter().getItemCount());

        clickItem(activity, R.id.recyclerView_pattern_cut, 2);
        // Item 2 opened folders[1], since position 0 is the extra entry; the pixel at (48, 48) of
        // its first picture is the colour looked for.
        String path = "cut/" + folders[1] + "/" + activity.getAssets().list("cut/" + folders[1])[0];
        int colour = activity.loadAssetBitmap(path).getPixel(48, 48);
        int before = Editors.count(Editors.screen(activity), colour);
        // Item 0 inside the open folder loads that picture as the 96 px wide source, adding more
        // than 5000 pixels of its colour.
        clickItem(activity, R.id.recyclerView_pattern_cut, 0);
        assertEquals(96, activity.sourceBitmap.getWidth());
        assertTrue(Editors.count(Editors.screen(activity), colour) > before + 5000);
    }

    @Test
    public void cutPickAsksForThePermissionFirst() throws Exception {
        SquareArtActivity activity = square(2);
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.button_pip_cut);
        // A denied read permission must start no gallery chooser.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(choosers(shadow));

        click(activity, R.id.button_pip_cut);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // The picked picture goes to CutActivity as a readable copy.
        answer(activity, Activity.RESULT_OK, pickedContent(activity, CYAN));
        Intent cut = shadow.getNextStartedActivity();
        assertEquals(CutActivity.class.getName(), cut.getComponent().getClassName());
        Bitmap copy = BitmapFactory.decodeFile(cut.getStringExtra("path"));
        assertEquals(CYAN, copy.getPixel(10, 10));
    }

    @Test
    public void grantedPermissionOpensTheGalleryAtOnce() throws Exception {
        // With the permission held before the editor opens, the cut button starts the chooser
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SquareArtActivity activity = square(2);
        click(activity, R.id.button_pip_cut);
        assertTrue(choosers(shadowOf(activity)));
    }

    @Test
    public void launchesAfterTheFifthAreNotCounted() throws Exception {
        // Six launches of the square editor leave the counter at five, so launches after the fifth
        // are not counted.
        for (int launch = 0; launch < 6; launch++) {
            square(-1);
        }
        assertEquals(5, LaunchCounter.getCount(RuntimeEnvironment.getApplication()));
    }
}
