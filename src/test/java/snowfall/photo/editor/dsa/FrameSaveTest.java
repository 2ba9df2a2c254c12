/*
 * Covers frame choice, saving and leaving in FrameActivity and SquareArtActivity, then
 * SaveActivity's preview and share, and CutActivity's output and its reuse as a sticker. Work that
 * ends off the main thread is waited for with await(). That runs posted tasks and sleeps 25 ms per
 * round, for up to 400 rounds or about ten seconds, before failing. A save is detected in two
 * ways: through the extras of the next started activity, or by counting files in the save folder
 * with saved(). Single pixels are compared through near(), so they get the same colour tolerance
 * as Editors.count uses on whole screens.
 */
package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.collage.lib.editor.core.sticker.StickerView;
import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.collage.lib.editor.core.common.SavePathUtils;
import com.collage.lib.editor.core.image.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

/**
 * Frames, saving, sharing and leaving the editors, SaveActivity and CutActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameSaveTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The colour looked for in the overlay of frame 2.
     */
    private static final int TEAL = 0xFF009688;

    private static FrameActivity frame(String name) throws Exception {
        return Editors.start(FrameActivity.class, Editors.frameIntent(Editors.photo(name, 400, 400).getPath()));
    }

    /** The screen pixel at (x, y) of the shown frame's overlay. */
    private static int atOverlay(Bitmap screen, FrameActivity activity, float x, float y) {
        // The point is in overlay coordinates; overlayMatrix maps it to screenshot pixels, and the
        // cast truncates it to whole pixels.
        float[] p = {x, y};
        activity.overlayMatrix.mapPoints(p);
        return screen.getPixel((int) p[0], (int) p[1]);
    }

    private static boolean near(int expected, int actual) {
        // Wrapping one pixel as a 1x1 bitmap lets the screen-wide colour count decide whether two
        // colours match.
        return Editors.count(Bitmap.createBitmap(new int[]{actual}, 1, 1, Bitmap.Config.ARGB_8888), expected) > 0;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // The condition is checked before each idle, so a condition already true returns at once.
        // ok holds the last result, so the assert reports the final state.
        for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
            Editors.idle();
            Thread.sleep(25);
        }
        assertTrue(ok);
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found. Each call pops one started activity
        // off the queue, so anything started earlier is used up while waiting.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** How many files the save folder holds. */
    private static int saved() {
        String[] names = new File(SavePathUtils.getSaveDirectory(RuntimeEnvironment.getApplication())).list();
        // list() gives null when the folder does not exist, which counts as zero files.
        return names == null ? 0 : names.length;
    }

    /**
     * The latest dialog is taken as a support AlertDialog; which is BUTTON_POSITIVE,
     * BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Editors.idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Editors.idle();
    }

    @Test
    public void pickedFrameMasksThePhotoAndNoFrameShowsItStill() throws Exception {
        FrameActivity activity = frame("frames");
        RecyclerView list = activity.findViewById(R.id.pip_recyler);
        // Four items, where item 0 carries a visible label and later acts as the no-frame choice.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.frame_item_label).isShown());

        // Clicking item 2 shows frame 2; the points below are in overlay coordinates.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Bitmap screen = Editors.screen(activity);
        // Frame 2's window is 240x160 at (30, 200), the photo's red quarter at its top left.
        assertTrue(near(Color.RED, atOverlay(screen, activity, 100, 240)));
        // Where frame 1's window was, frame 2's overlay now shows.
        assertTrue(near(TEAL, atOverlay(screen, activity, 150, 100)));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen = Editors.screen(activity);
        // Item 0 removes the frame: the top 320x290 of the screen must hold no teal.
        assertEquals(0, Editors.count(Bitmap.createBitmap(screen, 0, 0, 320, 290), TEAL));
        // The plain photo, 320 px wide, from y 97: red top left, green top right.
        assertTrue(near(Color.RED, screen.getPixel(80, 150)));
        assertTrue(near(Color.GREEN, screen.getPixel(240, 150)));
        // With no frame the drag must leave the screen pixel for pixel as it was, so the photo
        // does not move.
        Editors.drag(activity.pipView, 160, 200, 260, 260);
        assertTrue(screen.sameAs(Editors.screen(activity)));
    }

    @Test
    public void selectedPositionPreselectsItsFrame() throws Exception {
        Intent intent = Editors.frameIntent(Editors.photo("preselect", 400, 400).getPath());
        // selected_position 2 leads to frameIndex 3, so the extra and the index differ by one.
        intent.putExtra("selected_position", 2);
        FrameActivity activity = Editors.start(FrameActivity.class, intent);
        assertEquals(3, activity.frameIndex);
        Bitmap screen = Editors.screen(activity);
        // The overlay's corner colour and the red quarter inside the window are both sampled in
        // overlay coordinates.
        assertTrue(near(0xFFFF9800, atOverlay(screen, activity, 20, 20)));
        assertTrue(near(Color.RED, atOverlay(screen, activity, 140, 80)));
    }

    @Test
    public void deniedPermissionWritesNothing() throws Exception {
        FrameActivity activity = frame("denied");
        // With a rationale to show, the save click puts up a dialog first, and its positive button
        // leads to the permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        click(activity, R.id.button_save_pip_image);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE, request.requestedPermissions[0]);
        // The denial goes back through the activity's own callback, with the request code it used.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Editors.idle();
        assertEquals(0, saved());
        // Any activity started must be the permission request itself, never SaveActivity.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next.getAction());
        }
    }

    @Test
    public void grantedSaveWritesTheFrameAreaAndOpensSaveActivity() throws Exception {
        FrameActivity activity = frame("granted");
        // Granting the permission up front lets the save run without any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        click(activity, R.id.button_save_pip_image);
        Intent next = awaitStarted(activity);
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        String path = next.getStringExtra("imagePath");
        // The file name must be digits only, ending in .jpg, directly inside that external folder.
        assertTrue(path, path.matches(Pattern.quote(Environment.getExternalStorageDirectory() + "/SnowfallPhotos/") + "\\d+\\.jpg"));
        assertEquals("/SnowfallPhotos/", next.getStringExtra("folder"));
        assertEquals(activity.getString(R.string.hashtag_twitter) + " ", next.getStringExtra("twitter_message"));
        assertTrue(next.getBooleanExtra("should_show_ads", false) && next.getBooleanExtra("show_inter_ad", false));

        Bitmap file = BitmapFactory.decodeFile(path);
        // The file's height must match the max output size for a 1280 request, within a pixel, and
        // its width three quarters of that, following the 300x400 overlay.
        int size = (int) ImageUtils.getMaxOutputSize(activity, 1280);
        assertTrue(Math.abs(size - file.getHeight()) <= 1);
        assertTrue(Math.abs(size * 3 / 4 - file.getWidth()) <= 1);
        // The overlay (300x400) fills the file; frame 1's window is 200x260 at (50, 40).
        float k = file.getWidth() / 300f;
        assertTrue(near(0xFF9C27B0, file.getPixel((int) (20 * k), (int) (20 * k))));
        assertTrue(near(Color.RED, file.getPixel((int) (100 * k), (int) (100 * k))));
    }

    /** A save folder that can't be written to: the editor says so, opens no SaveActivity and stays. */
    @Test
    public void failedWriteIsNoSuccess() throws Exception {
        FrameActivity activity = frame("unwritable");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // A plain file made at the save folder's path stops the folder from being created, so the
        // write fails.
        assertTrue(new File(SavePathUtils.getSaveDirectory(activity)).createNewFile());
        click(activity, R.id.button_save_pip_image);
        String failed = activity.getString(R.string.save_image_lib_save_error_message);
        // The error toast can appear after background work, so it is waited for rather than read
        // at once.
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void frameSaveDialogStaysOrLeavesWithoutSaving() throws Exception {
        FrameActivity activity = frame("dialog");
        // The negative button keeps the editor open, the neutral one finishes it, and neither
        // writes a file.
        click(activity, R.id.button_cancel_pip_image);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        click(activity, R.id.button_cancel_pip_image);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertEquals(0, saved());
    }

    @Test
    public void squareSaveWritesAJpegAndOpensSaveActivity() throws Exception {
        SquareArtActivity activity = Editors.start(SquareArtActivity.class,
                Editors.squareIntent(Editors.photo("square", 400, 300).getPath()));
        click(activity, R.id.button_save_square_image);
        Intent next = awaitStarted(activity);
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File file = new File(next.getStringExtra("imagePath"));
        // The save directory string ends in a slash, so one is appended to the parent before
        // comparing.
        assertEquals(SavePathUtils.getSaveDirectory(activity), file.getParent() + "/");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with a fresh Options object fills outMimeType from the file's header.
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
    }

    @Test
    public void instagramWithoutTheAppSaysSoAndOpensSaveActivity() throws Exception {
        SquareArtActivity activity = Editors.start(SquareArtActivity.class,
                Editors.squareIntent(Editors.photo("insta", 400, 300).getPath()));
        // With activity checks on, an intent that no installed app answers cannot start. The
        // editor then shows its not-installed message and still opens SaveActivity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.id.button_save_square_instagram);
        Intent next = awaitStarted(activity);
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.no_instagram_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void squareCancelDialogPositiveSavesAndFinishes() throws Exception {
        SquareArtActivity activity = Editors.start(SquareArtActivity.class,
                Editors.squareIntent(Editors.photo("leave", 400, 300).getPath()));
        click(activity, R.id.button_cancel_square_image);
        // The positive button saves before leaving, so exactly one file is in the folder once the
        // activity finishes.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await(activity::isFinishing);
        assertEquals(1, saved());
    }

    @Test
    public void saveActivityShowsTheFileAndSharesIt() throws Exception {
        File photo = Editors.photo("saved", 200, 100);
        // The extras are the ones the frame editor sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra("imagePath", photo.getPath())
                .putExtra("folder", "/SnowfallPhotos/").putExtra("twitter_message", "#tag ")
                .putExtra("should_show_ads", true).putExtra("show_inter_ad", true);
        SaveActivity activity = Editors.start(SaveActivity.class, intent);
        // The preview's intrinsic width equals the 200 px width of the file.
        assertEquals(200, ((ImageView) activity.findViewById(R.id.save_image)).getDrawable().getIntrinsicWidth());
        assertTrue(((TextView) activity.findViewById(R.id.save_folder)).getText().toString().contains("/SnowfallPhotos/"));

        click(activity, R.id.save_share);
        // Share starts a chooser that wraps the send intent. Its stream is the file Uri and its
        // text is the message extra unchanged.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("#tag ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** CutActivity on a photo turned by 90 degrees, with a finger traced through the points. */
    private static CutActivity cut(String name, float... xy) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutActivity.class);
        intent.putExtra("path", Editors.photo(name, 400, 400).getPath());
        // The photo is marked as turned by 90 degrees, and from is set to -2.
        intent.putExtra("orientationImage", 90);
        intent.putExtra("from", -2);
        CutActivity activity = Editors.start(CutActivity.class, intent);
        // The first child of cut_container is the view that takes the finger.
        View trace = ((ViewGroup) activity.findViewById(R.id.cut_container)).getChildAt(0);
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair becomes the down event and the last pair the up event, with moves
            // between; coordinates are offsets from the view's centre.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            trace.dispatchTouchEvent(Editors.touch(action, trace.getWidth() / 2f + xy[i], trace.getHeight() / 2f + xy[i + 1]));
        }
        click(activity, R.id.cut_done);
        return activity;
    }

    @Test
    public void tracedPartIsWrittenTransparentAround() throws Exception {
        // The points trace a diamond with corners 80 px from the centre, closing back at the
        // start.
        CutActivity activity = cut("cut", 0, -80, 80, 0, 0, 80, -80, 0, 0, -80);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The cut is read from temp.png in the app's files. Width and height agree within a pixel
        // because the diamond is as wide as it is tall.
        Bitmap part = BitmapFactory.decodeStream(activity.openFileInput("temp.png"));
        int w = part.getWidth();
        assertTrue(Math.abs(w - part.getHeight()) <= 1);
        // Both corners lie outside the diamond and must be fully transparent.
        assertEquals(0, Color.alpha(part.getPixel(2, 2)));
        assertEquals(0, Color.alpha(part.getPixel(w - 3, w - 3)));
        // Turned by 90 degrees, the photo's blue quarter is at the top left.
        assertEquals(Color.BLUE, part.getPixel(w * 3 / 8, w * 3 / 8));
        // Five eighths across and down, inside the diamond, the turned photo must show green.
        assertEquals(Color.GREEN, part.getPixel(w * 5 / 8, w * 5 / 8));
    }

    @Test
    public void emptyTraceWritesNothing() throws Exception {
        // A down and an up at the same point enclose no area.
        CutActivity activity = cut("tap", 0, 0, 0, 0);
        assertFalse(activity.isFinishing());
        assertFalse(new File(activity.getFilesDir(), "temp.png").exists());
        assertEquals(activity.getString(R.string.cut_lib_hint), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The square editor adds the written cut as a sticker: back from CutActivity, and when opened
     * with fromFrame -3.
     */
    @Test
    public void cutBecomesAStickerInTheSquareEditor() throws Exception {
        // The cut runs first so that temp.png exists for the square editor to load.
        cut("part", 0, -80, 80, 0, 0, 80, -80, 0, 0, -80);
        SquareArtActivity square = Editors.square(Editors.squareIntent(Editors.photo("base", 300, 300).getPath()));
        // The result is delivered by hand with request code 2507 and no data; the last child of
        // the sticker container must then be a StickerView.
        square.onActivityResult(2507, Activity.RESULT_OK, null);
        assertTrue(square.stickerContainer.getChildAt(square.stickerContainer.getChildCount() - 1) instanceof StickerView);

        // No photo path is given, so fromFrame -3 alone makes the editor start from the cut, which
        // shows blue on screen.
        Intent intent = Editors.squareIntent(null);
        intent.putExtra("fromFrame", -3);
        SquareArtActivity fromCut = Editors.square(intent);
        assertTrue(fromCut.stickerContainer.getChildAt(0) instanceof StickerView);
        assertTrue(Editors.count(Editors.screen(fromCut), Color.BLUE) > 0);
    }
}
