/*
 * An editor screen that places one photo inside a chosen frame, over a blurred background, and
 * lets the user pan, zoom, rotate, flip, crop, blur and add effects, stickers and text before
 * saving the result to a file. onCreate decodes the photo from the intent extras, selects the
 * first frame, and builds the inner PipView, which owns the layout maths and draws everything.
 * Clicks, seek bars and fragment callbacks change shared activity fields (the bitmaps,
 * imageMatrix, frameIndex), then call into PipView to rebuild or redraw. Every change to
 * imageMatrix is pushed to the sticker views through applyMatrixToStickers so they follow the
 * photo. Saving runs SaveTask, which renders through PipView.saveImage and then branches on an
 * action code.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.collage.lib.editor.core.ads.AdCallback;
import com.collage.lib.editor.core.ads.BannerAdManager;
import com.collage.lib.editor.core.ads.BannerAdUtils;
import com.collage.editor.library.core.catalog.FrameCatalog;
import com.collage.lib.editor.core.crop.CropFragment;
import com.collage.lib.editor.core.effect.BitmapCropper;
import com.collage.lib.editor.core.effect.EffectFragment;
import com.collage.editor.library.core.effect.EffectParams;
import com.collage.editor.library.core.frame.FrameAdapter;
import com.collage.editor.library.core.frame.FrameItem;
import com.collage.editor.library.core.frame.FrameSaver;
import com.collage.lib.editor.core.helper.AdHelper;
import com.collage.lib.editor.core.helper.BaseTask;
import com.collage.lib.editor.core.picker.BitmapUtils;
import com.collage.lib.editor.core.picker.ImagePicker;
import com.collage.lib.editor.core.sticker.StickerData;
import com.collage.lib.editor.core.sticker.StickerManager;
import com.collage.lib.editor.core.sticker.StickerView;
import com.collage.lib.editor.core.sticker.eraser.EraserSettingsDialog;
import com.collage.lib.editor.core.sticker.eraser.EraserView;
import com.collage.lib.editor.core.decorate.DecorateData;
import com.collage.lib.editor.core.decorate.DecorateMatrix;
import com.collage.lib.editor.core.decorate.TextData;
import com.collage.lib.editor.core.decorate.TextDecorateView;
import com.collage.lib.editor.core.decorate.TextStickerManager;
import com.collage.lib.editor.core.image.ImageUtils;
import com.collage.lib.editor.core.image.RotationDetector;
import com.google.android.gms.ads.AdSize;
import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;
import permissions.dispatcher.PermissionRequest;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.collage.SaveActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import snowfall.photo.editor.dsa.R;

/**
 * Activity holding all editor state in public fields; the inner PipView, the listeners and the
 * static accessors at the end read and write these fields directly rather than through parameters.
 */
@TargetApi(13)
public class FrameActivity extends FragmentActivity {

    /**
     * Icons for the selected footer buttons, indexed by the PANEL_* constants 0 to 3.
     * inactiveIcons below has the same order. Neither has an entry for PANEL_STICKER, which is why
     * showPanel passes -1 to highlightButton for that panel.
     */
    public static final int[] activeIcons = {
            R.drawable.ic_frame_pic_white,

            R.drawable.square_tools,

            R.drawable.collage_border,


            R.drawable.collage_blur,

    };
    public static final int[] inactiveIcons = {
            R.drawable.ic_frame_pic_pink,

            R.drawable.square_tools_pink,

            R.drawable.collage_border_pink,


            R.drawable.collage_blur_pink
    };
    /**
     * Filled lazily by highlightButton with the four footer buttons, each stored at its panel's
     * index.
     */
    public Button[] pipButtons;

    /**
     * The flipper's children are addressed by the PANEL_* constants; showPanel picks one of these
     * four slide animations according to the current and target panel.
     */
    public ViewFlipper viewFlipper;
    public Animation inLeftAnim;
    public Animation outLeftAnim;
    public Animation inRightAnim;
    public Animation outRightAnim;


    /**
     * The photo being framed. onCreate decodes it, cropTo and the foreground picker replace it,
     * and blur and effects are always computed from it rather than from editedBitmap.
     */
    public Bitmap originalBitmap;
    /**
     * Blur or effect result, the same size as originalBitmap. drawContent and showCropFragment use
     * it in place of the original when it is present, not recycled, and sourceMode is SOURCE_CLEAR
     * or SOURCE_PIP_CLEAR.
     */
    public Bitmap editedBitmap;
    /**
     * Frame artwork drawn on top of the masked photo. Its size fixes fitScale and the overlay's
     * screen position in resetLayout, and the output region in saveImage.
     */
    public Bitmap overlayBitmap;
    /**
     * Released in loadScaledBitmap before a new background is blurred.
     */
    public Bitmap tempBitmap;
    /**
     * Replaced in onCreate by the MAX_SIZE extra and passed to BitmapUtils.decodeScaledBitmap as
     * the decode limit.
     */
    public int maxSize = 600;
    /**
     * Background drawn under the frame through previewMatrix. onCreate starts it as a mutable,
     * unblurred copy of the photo; loadScaledBitmap replaces it with a blurred centre square.
     */
    public Bitmap scaledBitmap;

    /**
     * Both activity and context point at this activity; the managers, dialogs and toasts are given
     * these fields.
     */
    public FragmentActivity activity = this;
    public TextStickerManager textManager;
    public StickerManager stickerManager;

    public CropFragment cropFragment;
    public EffectFragment effectFragment;
    public Context context = this;

    /**
     * Edited results are drawn from the start.
     */
    public int sourceMode = SOURCE_PIP_CLEAR;

    /**
     * One callback instance, attached by initPicker to every ImagePicker it creates.
     */
    public ImagePicker.ImagePickerCallback pickerCallback = new ImagePickedListener();
    public ImagePicker imagePicker;

    // Panels of the view flipper
    private static final int PANEL_MAIN = 0;
    /**
     * PANEL_STICKER also acts as the neutral panel: showing it clears the footer highlight, and
     * onBackPressed returns to it before offering the save dialog.
     */
    private static final int PANEL_LAYOUT = 1;
    private static final int PANEL_OTHER = 2;
    private static final int PANEL_BLUR = 3;
    private static final int PANEL_STICKER = 4;

    // Source modes that draw the edited bitmap instead of the original one
    private static final int SOURCE_CLEAR = 0;
    private static final int SOURCE_PIP_CLEAR = 2;

    // Transformations applied by the pip view
    private static final int TRANSFORM_ORIGINAL = 0;
    /**
     * Operation codes consumed by PipView.applyTransform.
     */
    private static final int TRANSFORM_FIT_IMAGE = 1;
    private static final int TRANSFORM_ROTATE_CLOCKWISE = 2;
    private static final int TRANSFORM_ROTATE_COUNTER_CLOCKWISE = 3;
    private static final int TRANSFORM_FLIP_HORIZONTAL = 4;
    private static final int TRANSFORM_FLIP_VERTICAL = 5;

    /**
     * Request code used when opening SaveActivity; onActivityResult acts only on the two picker
     * codes.
     */
    private static final int REQUEST_SAVE_ACTIVITY = 357;

    /**
     * Reused by getCombinedMatrix on every call, so the matrix it returns is this shared object.
     */
    public Matrix combinedMatrix = new Matrix();
    public Matrix offsetMatrix = new Matrix();


    public AlertDialog dialog;
    /**
     * Set in onCreate as 140 dp and 92 dp converted to pixels. bottomOffset shrinks viewHeight;
     * topOffset pushes the bare photo down when frameIndex is 0.
     */
    public float bottomOffset;
    public float topOffset;

    /**
     * Rebuilt by resetLayout as a scale by fitScale followed by a translation to offsetX, offsetY.
     */
    public Matrix overlayMatrix;
    /**
     * Rebuilt by resetLayout so the background's width matches the viewport width, with its
     * top-left at the overlay's top-left.
     */
    public Matrix previewMatrix;
    /**
     * Effect settings handed to EffectFragment.load; PipView.setEffectParams replaces it with a
     * new EffectParams built from the applied ones.
     */
    public EffectParams effectParams;


    /**
     * Zero until onCreate reads the display size, which happens before PipView is created;
     * PipView's layout reads both.
     */
    public int screenHeight = 0;
    public int screenWidth = 0;
    public RecyclerView pipRecycler;
    public FrameAdapter frameAdapter;
    public RecyclerView.LayoutManager layoutManager;
    public RelativeLayout pipMainLayout;
    public PipView pipView;
    /**
     * Filled once from FrameCatalog.frames in catalog order; frameIndex indexes into it, and index
     * 0 is treated as the no-frame layout where only the photo is drawn.
     */
    public ArrayList<FrameItem> frameItems;
    /**
     * Starts at 1, so onCreate's selectFrame(frameIndex) loads the first framed entry.
     */
    public int frameIndex = 1;
    /**
     * Set by onActivityResult just before imagePicker.handleResult, so ImagePickedListener can
     * tell a foreground pick from a background pick; reset to -1 once the pick is handled.
     */
    public int requestCode = -1;

    /**
     * Foreground picks replace the photo; background picks replace scaledBitmap.
     */
    protected static final int REQUEST_CODE_PICK_PIP_SOURCE = 443;
    protected static final int REQUEST_CODE_PICK_BACKGROUND = 221;

    public LinearLayout bannerContainer;
    public BannerAdManager bannerAds = new BannerAdManager();
    public FrameLayout stickerContainer;
    /**
     * Maps originalBitmap pixels to screen pixels. resetLayout creates and rebuilds it; drag,
     * pinch, rotation and the straighten buttons post-multiply onto it, and getCombinedMatrix
     * exposes it to the stickers.
     */
    public Matrix imageMatrix;
    /**
     * Fragment container ids handed to the sticker library and the text editor.
     */
    public int stickerContainerId = R.id.sticker_grid_fragment_container;
    public int textContainerId = R.id.pip_text_view_fragment_container;
    /**
     * Index of the highlighted footer button, or -1 when none is highlighted.
     */
    public int selectedButton = -1;
    /**
     * Zero until the footer's first global layout; resetLayout substitutes the header height while
     * it is still zero.
     */
    public int footerHeight;
    /**
     * Height in pixels of a smart banner, set in onCreate before PipView is built.
     */
    public float adHeight;


    /**
     * Action codes handed to FrameSaver and SaveTask; SaveTask.onPostExecute picks its follow-up
     * (finish, share, or open SaveActivity) by comparing against these values.
     */
    public int saveCode = 4;
    public int instagramCode = 5;
    public int exportCode = 3;


    /**
     * Becomes "png" inside saveImage when either opacity slider is below full. Nothing here sets
     * it back to "jpg", so later saves from this activity also use png.
     */
    public String outputFormat = "jpg";
    /**
     * frameMatrix places frameBitmap on screen; frameBitmap is the opaque black mask made by
     * decodeResourceBitmap, and the photo is drawn into it with SRC_IN.
     */
    public Matrix frameMatrix;
    public Bitmap frameBitmap;

    /**
     * Copies a window of source into a new ARGB_8888 bitmap by drawing source shifted by -xOffset,
     * -yOffset. For a 600x400 source with xOffset 100 and a 400x400 output, columns 100 to 499 are
     * kept. Pixels outside source stay transparent, and source is not recycled.
     */
    public static Bitmap cropBitmap(Bitmap source,
                                    int xOffset,
                                    int yOffset,
                                    int outputWidth,
                                    int outputHeight,
                                    boolean filtering) {
        final Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setFilterBitmap(filtering);
        canvas.drawBitmap(source, -xOffset, -yOffset, paint);

        return output;
    }

    /**
     * Both callbacks remove the crop fragment; a new one is added or the existing one reused the
     * next time showCropFragment runs.
     */
    public CropFragment.CropCallback cropListener = new CropFragment.CropCallback() {
        @Override
        public void onCancel() {
            getSupportFragmentManager().beginTransaction()
                    .remove(cropFragment)
                    .commit();
        }

        @Override
        public void onCrop(int left, int top, int right, int bottom) {
            // The rectangle is in the pixels of the bitmap the fragment was given; cropTo applies
            // it to originalBitmap and, when present, editedBitmap, which has the same size.
            pipView.cropTo(left, top, right, bottom);
            // cropTo has replaced, and may have recycled, the bitmap handed to the fragment, so
            // the fragment drops its reference before it is removed.
            cropFragment.setBitmap(null);

            getSupportFragmentManager().beginTransaction()
                    .remove(cropFragment)
                    .commit();
        }
    };
    public TextView blurTextView;
    /**
     * One listener serves all four seek bars and dispatches by view id. The opacity bars apply on
     * every change; the blur bar applies only when the touch ends, because setBlurRadius re-blurs
     * the whole photo.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (seekBar.getId() == R.id.seekbar_sticker_opacity) {
                if (stickerView != null) {
                    stickerView.setBitmapAlpha(i);
                }
            } else if (seekBar.getId() == R.id.skb_pip_background) {
                // imagePaint draws the frame mask inside the layer, and SRC_IN keeps the
                // destination alpha, so this alpha sets how opaque the framed photo is. Any value
                // below 255 also makes saveImage write PNG.
                pipView.imagePaint.setAlpha(i);
                pipView.postInvalidate();
            } else if (seekBar.getId() == R.id.skb_pip_foreground) {
                // overlayPaint draws the frame artwork, or the bare photo when frameIndex is 0;
                // below 255 it also forces PNG output.
                pipView.overlayPaint.setAlpha(i);
                pipView.postInvalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.pip_blur_seek_bar) {
                // The bar's value is divided by 4 and clamped to 0..25. A bar value of 60 gives
                // radius 15; 120 gives 30, which is clamped to 25.
                float progress = seekBar.getProgress() / 4.0f;
                if (progress > 25) {
                    progress = 25;
                }
                if (progress < 0) {
                    progress = 0;
                }
                blurTextView.setText("" + (int) progress);
                pipView.setBlurRadius((int) progress);
            }
        }
    };

    /**
     * Selecting a sticker switches to the sticker panel and shows the edit overlay with its
     * options; leaving edit mode hides the overlay again.
     */
    public StickerView.StickerViewEditModeListener stickerListener = new StickerView.StickerViewEditModeListener() {
        @Override
        public void onEnterEditMode(StickerView view) {
            showPanel(PANEL_STICKER);
            // stickerView must be set here: the opacity seek bar, the transparency button,
            // startEraser and closeEraser all act on it.
            stickerView = view;
            stickerEditLayout.setVisibility(View.VISIBLE);
            stickerOptionLayout.setVisibility(View.VISIBLE);
            eraserOptionLayout.setVisibility(View.GONE);
            transparentLayout.setVisibility(View.GONE);
            stickerEditLayout.bringToFront();
        }

        @Override
        public void onExitEditMode(StickerView view) {
            stickerView = null;
            stickerEditLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Keeps the eraser's undo and redo buttons enabled only while EraserView reports the matching
     * step as available; startEraser disables both first.
     */
    public EraserView.EraserStageListener eraserStageListener = new EraserView.EraserStageListener() {
        @Override
        public void onUndoUnavailable() {
            findViewById(R.id.btn_eraser_undo).setEnabled(false);
        }

        @Override
        public void onRedoAvailable() {
            findViewById(R.id.btn_eraser_redo).setEnabled(true);
        }

        @Override
        public void onRedoUnavailable() {
            findViewById(R.id.btn_eraser_redo).setEnabled(false);
        }

        @Override
        public void onUndoAvailable() {
            findViewById(R.id.btn_eraser_undo).setEnabled(true);
        }
    };

    private static final String FULL_EFFECT_FRAGMENT_TAG = "FULL_FRAGMENT";

    /**
     * Only the resource's size survives: the decoded image is replaced by an opaque black bitmap
     * of the same dimensions, used as frameBitmap, the mask the photo is drawn into.
     */
    public Bitmap decodeResourceBitmap(int resId) {
        return createBlackCopy(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Returns a new bitmap filled with opaque black at src's size. src is recycled here, so
     * callers must not touch it afterwards.
     */
    public final Bitmap createBlackCopy(Bitmap src) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        src.recycle();
        return result;
    }

    /**
     * Shows the crop tool, reusing a fragment found by its tag or adding a new one. It is given
     * the same bitmap drawContent would show, so the crop rectangle matches what the user sees.
     */
    public void showCropFragment() {
        findViewById(R.id.crop_fragment_container).bringToFront();

        // Check if fragment exist
        cropFragment = (CropFragment) getSupportFragmentManager()
                .findFragmentByTag("crop_fragment");
        // No fragment with this tag yet, so a new one is created, wired to cropListener and added
        // to its container.
        if (cropFragment == null) {
            cropFragment = new CropFragment();
            cropFragment.setCropCallback(cropListener);

            if (editedBitmap != null && !editedBitmap.isRecycled() &&
                    (sourceMode == SOURCE_CLEAR ||
                            sourceMode == SOURCE_PIP_CLEAR)) {
                cropFragment.setBitmap(editedBitmap);
            } else {
                cropFragment.setBitmap(originalBitmap);
            }
            // The fragment receives this activity's intent extras as its arguments.
            cropFragment.setArguments(getIntent().getExtras());

            // Add all of these work inside for continue transaction
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.crop_fragment_container, cropFragment, "crop_fragment")
                    .commitAllowingStateLoss();
        } else {
            // A fragment found by tag may belong to an earlier instance of this activity, so the
            // callback and bitmap are set again on it.
            cropFragment.setCropCallback(cropListener);
            if (editedBitmap != null && !editedBitmap.isRecycled() &&
                    (sourceMode == SOURCE_CLEAR ||
                            sourceMode == SOURCE_PIP_CLEAR)) {
                cropFragment.setBitmap(editedBitmap);
            } else {
                cropFragment.setBitmap(originalBitmap);
            }
        }
    }

    /**
     * Re-places every sticker and text view after the photo moves: each child's relative matrix,
     * followed by the photo's current matrix, becomes its drawing matrix, so a sticker keeps its
     * place on the photo through pan, zoom, rotation and flip. Every caller passes
     * getCombinedMatrix(), which is the same object as combinedMatrix used below; a null argument
     * does nothing.
     */
    public void applyMatrixToStickers(Matrix matrix) {
        if (matrix == null) {
            return;
        }
        if (stickerContainer != null && stickerContainer.getChildCount() > 0) {

            int count = stickerContainer.getChildCount();
            for (int index = 0; index < count; index++) {
                // Every child of stickerContainer is cast to DecorateView; the hierarchy listener
                // in onCreate makes the same assumption.
                final DecorateView child = (DecorateView) stickerContainer.getChildAt(index);

                DecorateData data = child.getData();
                final DecorateMatrix currentMatrix = data.getMatrix();

                // Children whose data has no matrix yet are skipped and keep their current
                // placement.
                if (currentMatrix != null) {
                    child.setMatrix(currentMatrix);
                    // The relative matrix comes first and the photo matrix after it, so a sticker
                    // point first takes its offset on the photo and then the photo's pan, zoom and
                    // rotation.
                    DecorateMatrix childMatrix = new DecorateMatrix(data.getRelativeMatrix());
                    childMatrix.postConcat(combinedMatrix);
                    child.setMatrix(childMatrix);
                    child.postInvalidate();
                }
            }
        }
    }

    /**
     * Rationale dialog for the storage permission. It cannot be dismissed without a choice, so the
     * pending request is always either resumed through proceed or ended through cancel.
     */
    public void showPermissionDialog(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        });
        builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });
        builder.setTitle(R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_write_storage_rationale);
        builder.show();
    }

    /**
     * Opens the share screen for a saved file; a null path opens nothing. The extras carry the
     * path, the save folder, a prefilled message and whether ads should be shown.
     */
    public void openSaveActivity(String message) {
        Intent shareIntent = new Intent(context, SaveActivity.class);
        if (message != null) {
            shareIntent.putExtra("imagePath", message);
            shareIntent.putExtra("folder", getString(R.string.directory));
            shareIntent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
            shareIntent.putExtra("should_show_ads", !AdHelper.isAdFree(context));
            shareIntent.putExtra("show_inter_ad", true);

            startActivityForResult(shareIntent, REQUEST_SAVE_ACTIVITY);
        }

    }

    /**
     * Loads the background at half of scaledMaxSize, crops the center square and blurs it. The
     * result replaces scaledBitmap; a file that can't be decoded leaves the old one.
     */
    public final void loadScaledBitmap(String imagePath, int scaledMaxSize) {
        // The background is decoded at half the given limit: a limit of 1200 decodes it at 600.
        Bitmap img = BitmapUtils.decodeScaledBitmap(imagePath, scaledMaxSize / 2, 0);
        if (img == null) {
            return;
        }
        // The old background is recycled only after the new one decoded, so a failed decode leaves
        // it in place.
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
        }
        scaledBitmap = img;

        Bitmap bmCrop = null;

        // Crop the center square of the image
        if (scaledBitmap.getWidth() > scaledBitmap.getHeight()) {
            // Landscape: keep a square of the full height from the middle. A 600x400 image gives
            // xOffset 300 - 200 = 100 and a 400x400 result. A square image matches neither branch,
            // so bmCrop stays null and the image is used as it is.
            bmCrop = cropBitmap(scaledBitmap,
                    (scaledBitmap.getWidth() / 2)
                            - (scaledBitmap.getHeight() / 2),
                    0,
                    scaledBitmap.getHeight(),
                    scaledBitmap.getHeight(), false);
        } else if (scaledBitmap.getWidth() < scaledBitmap.getHeight()) {
            bmCrop = cropBitmap(scaledBitmap,
                    0,
                    (scaledBitmap.getHeight() / 2)
                            - (scaledBitmap.getWidth() / 2),
                    scaledBitmap.getWidth(),
                    scaledBitmap.getWidth(),
                    false
            );
        }

        // The uncropped image is recycled and the square takes its place.
        if (bmCrop != null && scaledBitmap != bmCrop) {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
            scaledBitmap = bmCrop;
        }
        if (tempBitmap != null) {
            tempBitmap.recycle();
            tempBitmap = null;
        }
        // Blur radius grows with the image size, at least 2
        final int radiusFactor = 9;
        // The radius works out to 9 x width / 400, since sqrt(width² / 400²) is width / 400. A
        // width of 400 gives 9, 800 gives 18, 200 gives 4.5 rounded to 5, and 100 gives 2.25,
        // which rounds to 2, the floor.
        float area = 400 * 400;
        float factor = (float) scaledBitmap.getWidth() * (float) scaledBitmap.getWidth() / area;
        float factorSqrt = (float) Math.sqrt(factor);
        float radius = (factorSqrt * radiusFactor);
        int intRadius = Math.round(radius);
        intRadius = intRadius < 2 ? 2 : intRadius;

        if (context != null) {
            BlurFactor options = new BlurFactor();
            options.width = scaledBitmap.getWidth();
            options.height = scaledBitmap.getHeight();
            options.radius = intRadius;
            // Blur.of returns the blurred bitmap, which becomes the background drawn under the
            // frame.
            scaledBitmap = Blur.of(context, scaledBitmap, options);
        }

    }

    /**
     * Leaves eraser mode. When the eraser is not open it does nothing, which lets myClickHandler
     * call it on every click. Only with isSave does the erased bitmap become the sticker's new
     * source; either way the sticker gets back the alpha the eraser kept, because startEraser set
     * it to 0 while erasing.
     */
    public final void closeEraser(boolean isSave) {
        if (eraserView == null) {
            return;
        }
        if (isSave) {
            stickerView.setStickerSource(eraserView.getSourceBitmap());
        }
        stickerView.setBitmapAlpha(eraserView.getBitmapAlpha());
        eraserLayout.removeView(eraserView);
        eraserView = null;
        eraserOptionLayout.setVisibility(View.GONE);
        stickerOptionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Create the effect fragment hidden and attach its callbacks
     */
    public void showEffectFragment() {

        // The fragment is set up only once; later calls do nothing while the field holds it.
        if (effectFragment == null) {

            // A fragment left from an earlier instance of the activity is found by its tag and
            // reused.
            effectFragment = (EffectFragment) getSupportFragmentManager()
                    .findFragmentByTag(FULL_EFFECT_FRAGMENT_TAG);

            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                // A new fragment receives the intent extras; its bitmap is loaded later by
                // showEffectEditor.
                effectFragment.setArguments(getIntent().getExtras());

                // Exceptions from the transaction are swallowed, so setup continues even if the
                // add fails.
                try {
                    // Add all of these work inside for continue transaction
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.pip_effect_fragment_container, effectFragment, FULL_EFFECT_FRAGMENT_TAG)
                            .commitAllowingStateLoss();
                } catch (Exception ignored) {
                }

            } else {
                // A reused fragment is reloaded with the current photo and the last applied
                // settings.
                effectFragment.load(originalBitmap, effectParams);
            }

            try {
                // The fragment starts hidden; showEffectPanel shows it when the adjust button is
                // pressed.
                getSupportFragmentManager().beginTransaction()
                        .hide(effectFragment)
                        .commitAllowingStateLoss();
            } catch (Exception ignored) {
            }

            // Now, add the callback for control events
            effectFragment.setEffectCallback(
                    new EffectFragment.EffectCallback() {
                        @Override
                        public void onCancel() {
                            showEffectPanel(false);
                            pipView.postInvalidate();
                        }

                        @Override
                        public void onApply(Bitmap effectBitmap, EffectParams params) {
                            // Each effect is built from originalBitmap, and setBlurRadius also
                            // rebuilds editedBitmap from originalBitmap, so blur and effect do not
                            // stack: whichever was applied last is what drawContent shows.
                            editedBitmap = effectBitmap;
                            pipView.setEffectParams(params);
                            pipView.postInvalidate();
                            getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
                            pipView.postInvalidate();
                        }
                    });

            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }


    /**
     * Renders and writes the image off the dialog's flow: onPreExecute shows a progress dialog,
     * doInBackground calls PipView.saveImage, and onPostExecute closes the dialog and acts on the
     * saved path according to the action code.
     */
    public class SaveTask extends BaseTask<Object, Object, Object> {
        public ProgressDialog progressDialog;
        public int action = 0;
        public String savedPath = null;

        @Override
        public void onPreExecute() {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Object... params) {
            if (params != null) {
                // The first parameter must be an Integer action code; runSaveTask supplies it.
                this.action = (Integer) params[0];
            }
            savedPath = pipView.saveImage();
            return null;
        }


        @Override
        public void onPostExecute(Object result) {
            // Cancelling the dialog can throw if the window is already gone; the exception is
            // ignored so the result is still handled.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception ignored) {
            }
            // A null path means saveImage could not write the file; only an error toast is shown
            // and no media scan runs.
            if (savedPath == null) {
                Toast.makeText(context, getString(R.string.save_image_lib_save_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            // Plain save: confirm with the save folder's name, then close the editor.
            if (action == saveCode) {
                super.onPostExecute(result);

                Toast toast = Toast.makeText(context, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();

                finish();
            } else if (action == instagramCode) {
                try {
                    // Sends the file to one fixed app package. If that app is missing,
                    // startActivity throws and the catch falls back to the interstitial and then
                    // SaveActivity.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    share.setPackage("com.instagram.android");
                    startActivity(share);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();

                    openSaveActivityAfterAd(savedPath);
                }
            } else if (action == exportCode) {
                openSaveActivityAfterAd(savedPath);
            }
            // Every successful path ends with a media scan, so the new file is indexed by the
            // platform media store.
            new MediaScanner(FrameActivity.this, new File(savedPath), "image/" + getOutputFormat(FrameActivity.this))
                    .onMediaScannerConnected();
        }
    }

    public void runSaveTask(int action) {
        new SaveTask().execute(action);
    }

    /**
     * The interstitial is shown first; SaveActivity opens from its completion callback.
     */
    public void openSaveActivityAfterAd(final String path) {
        bannerAds.showInterstitial(this, new AdCallback() {
            @Override
            public void onComplete() {
                openSaveActivity(path);
            }
        });
    }


    /**
     * The drawing surface. It composes background, masked photo, frame and guides from the
     * activity's bitmaps and matrices, turns touch gestures into changes of imageMatrix, and
     * renders the same scene at export size in saveImage.
     */
    public class PipView extends View {

        /**
         * Requested export size, passed to ImageUtils.getMaxOutputSize, which returns the longer
         * side actually used.
         */
        public int exportSize = 1280;


        // Rectangle of the bitmap
        public RectF imageRect = new RectF();


        /**
         * Photo bounds in bitmap pixels, set together with imageRect by refreshBounds.
         */
        public RectF originalRect = new RectF();

        // Gesture variables
        public int activePointerId = -1;
        /**
         * Both detectors are fed every touch event in onTouchEvent, before the frame check.
         */
        public ScaleGestureDetector scaleDetector;
        public RotationDetector rotationDetector;


        // Frame bounds on screen, used to decide whether a touch moves the image
        public RectF frameRect = new RectF();

        /**
         * Screen pixels per overlay pixel, computed by resetLayout; the frame, the overlay and,
         * with a frame, the photo are all scaled by it.
         */
        public float fitScale;

        /**
         * Lower bound for the photo's on-screen scale, enforced by ScaleListener.
         */
        public float minScaleFactor = 0.05f;

        // Paint variables
        public Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        /**
         * SRC_IN keeps the photo only where the layer already has pixels, i.e. where the frame
         * mask was drawn.
         */
        public Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        /**
         * Reused by getFrameCenter; each call overwrites the previous result.
         */
        public float[] centerPoints = new float[2];

        /**
         * Set by resetBoundsLayout to the screen width and the screen height minus bottomOffset.
         */
        public float viewWidth;
        public float viewHeight;

        public float lastTouchX;
        public float lastTouchY;

        /**
         * Bounds of the offscreen layer in drawContent: the whole screen.
         */
        public RectF clipRect = new RectF();

        /**
         * Decided on ACTION_DOWN; while true, ACTION_MOVE events do not drag the photo.
         */
        public boolean touchOutside = true;

        public float[] matrixValues = new float[9];

        public Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Reused by getCenter, which returns the same PointF each time.
         */
        public float[] pointBuffer = new float[2];
        public PointF centerPoint = new PointF();

        /**
         * Screen position of the overlay's top-left corner, set by resetLayout; saveImage uses it
         * as the export origin when a frame is shown.
         */
        public float offsetX;
        public float offsetY;

        /**
         * Guide lines in bitmap coordinates, rebuilt by updateGuidesNow and mapped through
         * imageMatrix when drawn.
         */
        public Path verticalGuide = new Path();
        public Path horizontalGuide = new Path();
        /**
         * Photo size in bitmap pixels, kept in step with originalBitmap by the constructor, cropTo
         * and the foreground picker.
         */
        public float bitmapWidth;
        public float bitmapHeight;

        /**
         * viewportWidth is the screen width; availableHeight is the height left for the overlay
         * after padding, ad, header and footer.
         */
        public float viewportWidth;
        public float availableHeight;

        /**
         * True while the rotation is held on a right angle; drawContent shows the guides only
         * then, and touch up or pointer up clears it.
         */
        public boolean snapping = false;
        public RectF imageBounds = new RectF();
        /**
         * Gesture angle already applied during the current rotation gesture; pointer up resets it
         * to 0 so the next gesture starts fresh.
         */
        public float rotation = 0.0f;


        /**
         * Degrees within which a rotation snaps to 0, ±90 or ±180.
         */
        public float snapThreshold = 4.0f;
        public static final double RADIAN_TO_DEGREE = 180d / Math.PI;
        /**
         * Applies only the change since the previous callback, rotating by rotation - newAngle
         * around the photo's centre, and snaps near right angles.
         */
        public RotationDetector.RotationListener rotationListener = new RotationDetector.RotationListener() {
            @Override
            public void onRotate(RotationDetector rotationDetector) {
                float newAngle = rotationDetector.getAngle();
                PointF center = getCenter();
                float currentRotation = getRotationDegrees(imageMatrix);
                // Already sitting on a right angle: hold still until the gesture has moved at
                // least snapThreshold from the last applied angle. rotation is not updated here,
                // so the difference builds up until it breaks free.
                if (currentRotation == 0.0f
                        || currentRotation == 90.0f
                        || currentRotation == 180.0f
                        || currentRotation == -180.0f
                        || currentRotation == -90.0f) {
                    //check if our new rotation + delta has already snapped the image
                    if (Math.abs((rotation - newAngle)) < snapThreshold) {
                        snapping = true;
                        return;
                    }
                }

                // The angle the photo would reach after this step, in getRotationDegrees' terms.
                float rotationResult = currentRotation - rotation + newAngle;


                // Near 0, 90 or 180, the step is rewritten so the image lands exactly on that
                // angle. Example: current 87, rotation 0 and new angle 2 give 89; the new angle
                // becomes 90 - 87 = 3 and the image ends at 90.
                boolean rotationChangeHappened = false;
                if (Math.abs(0.0f - (rotationResult)) < snapThreshold) {
                    newAngle = rotation - currentRotation;
                    rotationChangeHappened = true;
                } else if (Math.abs(90.0f - (rotationResult)) < snapThreshold) {
                    newAngle = rotation + 90.0f - currentRotation;
                    rotationChangeHappened = true;
                } else if (Math.abs(180.0f - (rotationResult)) < snapThreshold) {
                    newAngle = rotation + 180.0f - currentRotation;
                    rotationChangeHappened = true;
                } else if (Math.abs(-180.0f - (rotationResult)) < snapThreshold) {
                    newAngle = rotation - 180.0f - currentRotation;
                    rotationChangeHappened = true;
                } else if (Math.abs(-90.0f - (rotationResult)) < snapThreshold) {
                    newAngle = rotation - 90.0f - currentRotation;
                    rotationChangeHappened = true;
                }

                snapping = rotationChangeHappened;

                // The step is taken around the photo's on-screen centre, so the photo turns in
                // place.
                imageMatrix.postRotate(rotation - newAngle, center.x, center.y);
                rotation = newAngle;
                invalidate();
            }
        };
        public Paint guidePaint = new Paint();
        public int blurRadius = 0;
        public int rotationDegrees = 0;

        /**
         * Needs originalBitmap and the screen size to be set already. resetLayout here builds
         * imageMatrix, which the listeners and drawContent use.
         */
        public PipView(Context context) {
            super(context);
            // Set once here; drawContent relies on this mode to clip the photo to the frame.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // resetLayout needs the frame, overlay and background bitmaps and builds imageMatrix;
            // onCreate selects a frame before constructing this view.
            viewportWidth = screenWidth;
            resetBoundsLayout();
            resetLayout();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            // The size is read after resetLayout, whose guide rebuild therefore used zero sizes;
            // updateGuidesNow at the end of the constructor rebuilds the guides with the real
            // size.
            bitmapWidth = originalBitmap.getWidth();
            bitmapHeight = originalBitmap.getHeight();
            rotationDetector = new RotationDetector(rotationListener);
            imageBounds.set(0, 0, bitmapWidth, bitmapHeight);

            // Dashed guide lines shown while the rotation snaps
            float dashLength = screenWidth / 40f;
            // Dashes are a fortieth of the screen width: 1080 px gives 27 px dashes and 4.5 px
            // strokes. A zero width falls back to 5.
            if (dashLength <= 0) {
                dashLength = 5f;
            }
            float strokeWidth = dashLength / 6f;
            if (strokeWidth <= 0) {
                strokeWidth = 5f;
            }
            guidePaint.setStrokeWidth(strokeWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));
            guidePaint.setStyle(Paint.Style.STROKE);
            updateGuidesNow();
        }

        /**
         * Reads the angle from the skew and scale terms. A postRotate of θ reports -θ, which is
         * why the listener rotates by rotation - newAngle. The result is rounded and lies in
         * -180..180.
         */
        public float getRotationDegrees(Matrix matrix) {
            // Worked case: after postRotate(90) MSKEW_X is -1 and MSCALE_X is 0, so atan2 gives
            // -90.
            float[] values = new float[9];
            matrix.getValues(values);
            return Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * RADIAN_TO_DEGREE);
        }

        /**
         * At this point, updates the max/min border to bind the view with image bounds
         */
        public final void refreshBounds() {
            // imageRect becomes the on-screen bounding box of the photo; when the photo is turned,
            // mapRect returns the axis-aligned box around it.
            imageRect.set(0, 0,
                    originalBitmap.getWidth(),
                    originalBitmap.getHeight());

            imageMatrix.mapRect(imageRect);

            originalRect.set(0,
                    0,
                    originalBitmap.getWidth(),
                    originalBitmap.getHeight());

            // Stickers are moved with the photo after each pan or zoom step.
            applyMatrixToStickers(getCombinedMatrix());
        }

        /**
         * Re-blurs the whole originalBitmap into editedBitmap. Negative radii become 0, and asking
         * for the current radius does nothing, so a release at the same value costs no work. The
         * blurred result replaces any effect result.
         */
        public void setBlurRadius(int progress) {
            if (progress < 0) {
                progress = 0;
            }

            if (blurRadius != progress) {

                BlurFactor scaleOptions = new BlurFactor();
                scaleOptions.width = originalBitmap.getWidth();
                scaleOptions.height = originalBitmap.getHeight();
                scaleOptions.radius = progress;

                editedBitmap = Blur.of(context, originalBitmap, scaleOptions);
                blurRadius = progress;

                postInvalidate();
            }
        }


        /*
         * The crop callback sends left, top, right and bottom of the crop
         * region. Use this information to crop the image
         */
        public void cropTo(int left, int top, int right, int bottom) {


            // The crop rectangle is in originalBitmap pixels. Only right and bottom are clamped,
            // and an empty or inverted region leaves the image unchanged. editedBitmap, the blur
            // or effect result of the same size, is cropped by the same rectangle.
            Bitmap src = originalBitmap;
            // cropped is assigned only when the region is non-empty.
            Bitmap cropped;

            // Keep the crop region inside the bitmap
            if (right > bitmapWidth) {
                // Only the far edges are clamped: on an 800 px wide photo a right edge of 820
                // becomes 800.
                right = (int) bitmapWidth;
            }
            if (bottom > bitmapHeight) {
                bottom = (int) bitmapHeight;
            }

            int width = right - left;
            int height = bottom - top;
            // An empty or inverted region (width or height zero or below) changes nothing.
            if (width > 0 && height > 0) {
                // Get the cropped of the original
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    cropped = BitmapCropper.cropBitmap(src, left, top, width, height, false);
                } else {
                    cropped = Bitmap.createBitmap(src, left, top, width, height);
                }
                originalBitmap = cropped;
                // Bitmap.createBitmap can return the source itself when the region is the whole
                // bitmap, so the old photo is recycled only when a new bitmap came back.
                if (src != originalBitmap) {
                    src.recycle();
                }
                if (editedBitmap != null && !editedBitmap.isRecycled()) {
                    // editedBitmap is cut with the same rectangle, which matches only because it
                    // has the same size as the photo.
                    editedBitmap = Bitmap.createBitmap(editedBitmap, left, top, width, height);
                }

                bitmapHeight = originalBitmap.getHeight();
                bitmapWidth = originalBitmap.getWidth();
                imageBounds.set(0, 0, bitmapWidth, bitmapHeight);
                // Reset with new bounds
                resetBoundsLayout();
                updateGuidesNow();


                applyTransform(TRANSFORM_ORIGINAL);
            }
        }


        /**
         * Draws the background, the photo masked by the frame, then the overlay on top. With frameIndex 0, only
         * the photo is drawn, through overlayPaint.
         */
        public final void drawContent(Canvas canvas) {


            if (frameIndex != 0) {
                // The offscreen layer covers the whole screen.
                clipRect.set(0, 0, screenWidth, screenHeight);
                // The background (scaledBitmap, placed by previewMatrix) goes under the frame.
                if (scaledBitmap != null && !scaledBitmap.isRecycled() && previewMatrix != null) {
                    // The background is drawn with a null paint, so neither opacity slider affects
                    // it.
                    canvas.drawBitmap(scaledBitmap, previewMatrix, null);
                }
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    // The offscreen layer confines SRC_IN to the frame mask; without it the photo
                    // would also be clipped by the background pixels already on the canvas.
                    int layerCount = canvas.saveLayer(clipRect, null, Canvas.ALL_SAVE_FLAG);

                    // The mask goes down first through imagePaint; its alpha carries over to the
                    // photo through SRC_IN.
                    canvas.drawBitmap(frameBitmap, frameMatrix, imagePaint);

                    if (originalBitmap != null && !originalBitmap.isRecycled()) {

                        Bitmap bitmap = originalBitmap;

                        if (editedBitmap != null && !editedBitmap.isRecycled()) {
                            if (sourceMode == SOURCE_CLEAR || sourceMode == SOURCE_PIP_CLEAR) {
                                bitmap = editedBitmap;
                            } else {
                                bitmap = originalBitmap;
                            }
                        }

                        // Drawn with maskPaint so only the part over the frame mask survives;
                        // restoreToCount then composites the layer over the background.
                        canvas.drawBitmap(bitmap, imageMatrix, maskPaint);
                    }

                    canvas.restoreToCount(layerCount);
                }
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    // The overlay is drawn after the layer is restored, so it is not masked and
                    // sits on top of the photo.
                    canvas.drawBitmap(overlayBitmap, overlayMatrix, overlayPaint);
                }
            } else {
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    Bitmap bitmap = originalBitmap;

                    if (editedBitmap != null && !editedBitmap.isRecycled()) {
                        if (sourceMode == SOURCE_CLEAR || sourceMode == SOURCE_PIP_CLEAR) {
                            bitmap = editedBitmap;
                        } else {
                            bitmap = originalBitmap;
                        }
                    }

                    // Without a frame there is no background or mask; the photo is drawn directly,
                    // and the foreground slider controls its opacity.
                    canvas.drawBitmap(bitmap, imageMatrix, overlayPaint);
                }

            }


            // The guides are built in bitmap coordinates and mapped through imageMatrix, so they
            // turn with the photo.
            if (snapping) {
                // The transformed paths are reused buffers; transform overwrites them on every
                // draw.
                verticalGuide.transform(imageMatrix, transformedVertical);
                horizontalGuide.transform(imageMatrix, transformedHorizontal);

                canvas.drawPath(transformedVertical, guidePaint);
                canvas.drawPath(transformedHorizontal, guidePaint);
            }
        }


        /**
         * Sets matrix to a cover fit: the larger of the two scale ratios, centred in the view and
         * shifted by offsetX, offsetY. For a 1080x1600 view and a 1000x1000 size, the scale is 1.6
         * and dx is offsetX + (1080 - 1600) / 2 = offsetX - 260.
         */
        public void fitMatrix(Matrix matrix, float bitmapWidth, float bitmapHeight) {
            matrix.reset();


            float scale = Math.max(viewWidth / bitmapWidth,
                    viewHeight / bitmapHeight);


            // Calculate the actual dx and dy to use to translate the Matrix after scaling
            float dx = offsetX + (viewWidth - (bitmapWidth * scale)) / 2;
            float dy = offsetY + (viewHeight - (bitmapHeight * scale)) / 2;


            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
        }

        public void setEffectParams(EffectParams p) {
            // The activity's effectParams is replaced with a new EffectParams built from the
            // applied ones, ready for the next showEffectEditor.
            effectParams = new EffectParams(p);
        }


        /**
         * Maps the bitmap's centre through imageMatrix to find the photo's centre on screen. The
         * returned PointF is shared and changes on the next call.
         */
        public PointF getCenter() {
            if (centerPoint == null) {
                centerPoint = new PointF();
            }
            if (pointBuffer == null) {
                pointBuffer = new float[2];
            }
            pointBuffer[0] = bitmapWidth / 2;
            pointBuffer[1] = bitmapHeight / 2;
            imageMatrix.mapPoints(
                    pointBuffer);


            centerPoint.set(pointBuffer[0], pointBuffer[1]);
            return centerPoint;
        }


        /**
         * The centre is taken before the change, so rotations and flips pivot on where the photo
         * is now. Straighten rotations add to rotationDegrees, and TRANSFORM_ORIGINAL resets it
         * through resetLayout. Stickers are re-placed after every transform.
         */
        public void applyTransform(int type) {
            PointF center = getCenter();
            if (type == TRANSFORM_ORIGINAL) {
                resetLayout();
            } else if (type == TRANSFORM_FIT_IMAGE) {
                // Fit uses the frame mask's size as the area to cover.
                fitMatrix(imageMatrix, frameBitmap.getWidth(), frameBitmap.getHeight());
            }
            // begin when show option bar that flip vertical, flip horizontal, rotate image, will go here
            else if (type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
                rotationDegrees += -90;
                imageMatrix.postRotate(-90f, center.x, center.y);
            } else if (type == TRANSFORM_ROTATE_CLOCKWISE) {
                rotationDegrees += 90;
                imageMatrix.postRotate(90f, center.x, center.y);
            } else if (type == TRANSFORM_FLIP_HORIZONTAL) {
                // A scale of -1 on one axis around the centre mirrors the photo in place.
                imageMatrix.postScale(-1, 1, center.x, center.y);
            } else if (type == TRANSFORM_FLIP_VERTICAL) {
                imageMatrix.postScale(1, -1, center.x, center.y);
            }

            applyMatrixToStickers(getCombinedMatrix());

            postInvalidate();
        }


        @Override
        public void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        /**
         * Output buffers for the guide paths, reused by drawContent.
         */
        public Path transformedVertical = new Path();
        public Path transformedHorizontal = new Path();

        /**
         * Maps the frame mask's centre through frameMatrix; the returned array is shared and
         * overwritten on each call.
         */
        public float[] getFrameCenter() {
            centerPoints[0] = frameBitmap.getWidth() / 2f;
            centerPoints[1] = frameBitmap.getHeight() / 2f;
            frameMatrix.mapPoints(centerPoints);
            return centerPoints;
        }

        /**
         * Tells whether the overlay, scaled to the viewport width, fits in availableHeight. With a
         * 1080 px viewport and a 1000x1500 overlay the scaled height is 1620, so with 1400 px
         * available it returns false and resetLayout fits by height.
         */
        public boolean fitsVertically() {
            float scale = viewportWidth / overlayBitmap.getWidth();
            float scaledHeight = overlayBitmap.getHeight() * scale;
            return availableHeight >= scaledHeight;
        }

        /**
         * Scales the image around the frame center
         */
        public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is taken around the frame's centre, not the fingers' focus point.
                float scaleFactor = detector.getScaleFactor();
                float[] center;
                float scale;

                center = getFrameCenter();
                // Each event's factor is clamped to 0.1..5, so a single noisy event cannot blow
                // the photo up or shrink it away.
                scale = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                imageMatrix.postScale(scale,
                        scale,
                        center[0],
                        center[1]);
                // The minimum-scale check reads the photo's scale after this step, turned or not.
                imageMatrix.getValues(matrixValues);
                // The hypotenuse of scale and skew gives the scale whatever the rotation: at 90°
                // MSCALE_X is 0 and MSKEW_Y carries the scale.
                float currentScale = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
                if (currentScale < minScaleFactor) {
                    // Scales back up to the floor: a current scale of 0.04 gets a further 1.25,
                    // ending at 0.05.
                    getOuterActivity().imageMatrix.postScale(minScaleFactor / currentScale, minScaleFactor / currentScale,
                            center[0], center[1]);
                }
                // refreshBounds also moves the stickers with the photo.
                refreshBounds();
                invalidate();
                return true;

            }
        }

        /**
         * Renders the frame area (or the bare photo) plus all stickers and text into a new bitmap
         * whose longer side is the computed export size. It writes the bitmap to external storage
         * and returns the path, or null when writing failed.
         */
        public final String saveImage() {

            // size is the longer side of the output; the region on screen is scaled so its longer
            // side becomes size.
            int size = (int) ImageUtils.getMaxOutputSize(context, exportSize);

            float x;
            float y;
            float percentScale;
            Bitmap resultBitmap;
            Canvas canvas;

            // No frame: the exported region is the photo's fitted rectangle. With a 1080x1600 view
            // and a 1000x750 photo, the scale is 1.08, the region is 1080x810 at x 0 and y
            // topOffset + 395, and with size 1280 the output is 1280x960.
            if (frameIndex == 0) {
                float originalWidth = originalBitmap.getWidth();
                float originalHeight = originalBitmap.getHeight();
                float scale = Math.min(viewWidth / originalWidth, viewHeight / originalHeight);
                x = (viewWidth - scale * originalWidth) / 2f;
                y = topOffset + (viewHeight - scale * originalHeight) / 2f;
                int scaledWidth = (int) (scale * originalWidth);
                int scaledHeight = (int) (scale * originalHeight);
                percentScale = (float) size / Math.max(scaledHeight, scaledWidth);
                int outputWidth = (int) (scaledWidth * percentScale);
                int outputHeight = (int) (scaledHeight * percentScale);
                // If rounding makes an output side zero, the on-screen size is used for that side
                // instead.
                resultBitmap = Bitmap.createBitmap(outputWidth > 0 ? outputWidth : scaledWidth,
                        outputHeight > 0 ? outputHeight : scaledHeight,
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(resultBitmap);
            } else {
                // With a frame, the region starts at the overlay's corner and is the overlay's
                // size times fitScale, or times the view's contain-fit scale when the overlay fits
                // by width.
                x = offsetX;
                y = offsetY;
                float originalWidth = overlayBitmap.getWidth();
                float originalHeight = overlayBitmap.getHeight();
                float scale = fitScale;
                if (fitsVertically()) {
                    scale = Math.min(viewWidth / originalWidth, viewHeight / originalHeight);
                }
                int scaledWidth = (int) (originalWidth * scale);
                int scaledHeight = (int) (originalHeight * scale);
                percentScale = (float) size / Math.max(scaledHeight, scaledWidth);
                int outputWidth = (int) (scaledWidth * percentScale);
                int outputHeight = (int) (scaledHeight * percentScale);
                resultBitmap = Bitmap.createBitmap(outputWidth > 0 ? outputWidth : scaledWidth,
                        outputHeight > 0 ? outputHeight : scaledHeight,
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(resultBitmap);
            }
            Matrix scaleMatrix = new Matrix();

            scaleMatrix.reset();
            // Translating by the region's corner moves it to 0,0 before scaling, so drawContent
            // repaints the same scene at export resolution.
            scaleMatrix.postTranslate(-x, -y);
            scaleMatrix.postScale(percentScale
                    , percentScale);
            canvas.setMatrix(scaleMatrix);
            drawContent(canvas);

            // Stickers and text are drawn one by one with their own matrices, followed by the same
            // translate and scale as the scene.
            for (int i = 0; i < stickerContainer.getChildCount(); ++i) {
                Matrix origin = new Matrix();
                View view = stickerContainer.getChildAt(i);
                if (view instanceof StickerView) {
                    final StickerView sticker = (StickerView) view;
                    final StickerData stickerData = sticker.getStickerData();

                    origin.set(stickerData.getMatrix());

                    origin.postTranslate(-x, -y);
                    origin.postScale(percentScale, percentScale);

                    canvas.setMatrix(origin);

                    if (sticker.getSavedStickerBitmap() != null && !sticker.getSavedStickerBitmap().isRecycled()) {
                        // The sticker's saved bitmap is drawn at its stored left and top with its
                        // own paint, so its opacity carries over.
                        canvas.drawBitmap(sticker.getSavedStickerBitmap(), stickerData.left, stickerData.top, sticker.stickerPaint);
                    }
                } else if (view instanceof TextDecorateView) {
                    final TextDecorateView textStickerView = (TextDecorateView) view;

                    final TextData textData = textStickerView.getTextData();
                    // A text with an empty matrix is drawn with the identity matrix before the
                    // export transform.
                    if (!textData.isMatrixEmpty()) {
                        origin.set(textData.getMatrix());
                    }
                    origin.postTranslate(-x, -y);
                    origin.postScale(percentScale, percentScale);

                    canvas.setMatrix(origin);

                    // Text is laid out by TextStickerManager with screenWidth passed in, as on
                    // screen.
                    TextStickerManager.drawText(canvas, textData, screenWidth);
                }
            }
            int saveFormat = 0;
            // Any opacity below full needs transparency in the file, so PNG is chosen; otherwise
            // JPEG at quality 90.
            if (pipView.overlayPaint.getAlpha() < 255 || pipView.imagePaint.getAlpha() < 255) {
                setOutputFormat(FrameActivity.this, "png");
                saveFormat = 1;
            }
            // The file lives under external storage in the folder named by the directory string,
            // with the current time in milliseconds as its name.
            String path = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + String.valueOf(System.currentTimeMillis()) + "." + getOutputFormat(FrameActivity.this);
            File file = new File(path);
            // mkdirs creates the folder on first save.
            file.getParentFile().mkdirs();

            try (FileOutputStream output = new FileOutputStream(path)) {
                boolean written;
                if (saveFormat == 1) {
                    written = resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                } else {
                    written = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                }
                output.flush();
                // compress returning false also counts as failure, so the caller sees null and
                // shows the error toast.
                if (!written) {
                    path = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }

            // The rendered bitmap is recycled here; callers get only the path.
            resultBitmap.recycle();
            return path;
        }

        /**
         * Rebuilds every matrix from scratch. It returns early while frameBitmap, originalBitmap
         * or scaledBitmap is missing; overlayBitmap is read too, and selectFrame loads it together
         * with frameBitmap. It also clears rotationDegrees and re-places the stickers.
         */
        public void resetLayout() {
            if (frameBitmap == null || originalBitmap == null || scaledBitmap == null)
                return;

            resetBoundsLayout();
            rotationDegrees = 0;

            viewportWidth = screenWidth;
            float frameWidth = frameBitmap.getWidth();
            float frameHeight = frameBitmap.getHeight();
            float originalWidth = originalBitmap.getWidth();
            float originalHeight = originalBitmap.getHeight();
            // Cover scale: the photo fills the frame mask in both directions. A 500x500 mask and a
            // 1000x750 photo give max(0.5, 0.667) = 0.667, so the photo becomes 667x500.
            float scale = Math.max(frameWidth / originalWidth, frameHeight / originalHeight);
            // footerHeight stays 0 until the footer's first layout pass reports its height. Until
            // then the header_height dimension is used in its place.
            float footerSize = getFooterHeight(FrameActivity.this) == 0 ? getResources().getDimension(R.dimen.header_height) : getFooterHeight(FrameActivity.this);
            // Example: a 2000 px screen with 40 px padding, a 150 px ad, a 150 px header and a 200
            // px footer leaves 1460 px.
            availableHeight = screenHeight - getResources().getDimension(R.dimen.frame_editor_padding_bitmap) - getAdHeight(FrameActivity.this) - (getResources().getDimension(R.dimen.header_height)) - footerSize;
            // Fit by width when the scaled overlay fits the height; then viewWidth equals
            // screenWidth, so offsetX is 0. Otherwise fit by height and centre across: 1400 px for
            // a 1000x1500 overlay gives fitScale 0.933 and offsetX 540 - 466.7 = 73.3 on a 1080 px
            // screen.
            if (fitsVertically()) {
                fitScale = viewportWidth / overlayBitmap.getWidth();
                offsetX = (int) ((screenWidth - viewWidth) / 2f);
            } else {
                fitScale = availableHeight / overlayBitmap.getHeight();
                offsetX = (screenWidth / 2f) - (overlayBitmap.getWidth() * fitScale / 2f);
            }
            // The overlay is centred vertically on the screen height plus the ad height.
            offsetY = ((screenHeight + getAdHeight(FrameActivity.this)) / 2f) - (overlayBitmap.getHeight() * fitScale / 2f);

            if (frameIndex == 0) {
                // No frame: the photo gets a contain fit in the view, centred, with topOffset
                // added to y.
                scale = Math.min(viewWidth / originalWidth, viewHeight / originalHeight);
                if (imageMatrix == null) {
                    imageMatrix = new Matrix();
                }
                imageMatrix.reset();
                imageMatrix.postScale(scale, scale);

                float x = (viewWidth - (originalWidth * scale)) / 2f;

                float y = topOffset + (viewHeight - (scale * originalHeight)) / 2f;

                imageMatrix.postTranslate(x, y);
            } else {
                if (imageMatrix == null) {
                    imageMatrix = new Matrix();
                }
                imageMatrix.reset();
                // With a frame, the photo starts at the cover scale; fitScale and the position are
                // added below.
                imageMatrix.postScale(scale, scale);
            }


            // Centring offsets in frame-mask pixels: the 667 px wide photo over a 500 px mask
            // gives dx1 = -83.5, dy1 = 0.
            float dx1 = -(originalWidth * scale - frameWidth) / 2;
            float dy1 = -(scale * originalHeight - frameHeight) / 2;

            overlayMatrix = new Matrix();
            overlayMatrix.reset();
            overlayMatrix.postScale(fitScale, fitScale);
            overlayMatrix.postTranslate(offsetX, offsetY);

            // Initialize previewMatrix
            float previewScale = viewportWidth / scaledBitmap.getWidth();
            previewMatrix = new Matrix();
            previewMatrix.reset();
            previewMatrix.postScale(previewScale, previewScale);
            previewMatrix.postTranslate(offsetX, offsetY);

            frameMatrix = new Matrix();
            frameMatrix.reset();
            frameMatrix.postScale(fitScale, fitScale);

            // With a frame, the photo gets the cover scale, then fitScale, then the frame position
            // plus the centering offset, scaled by fitScale too. These three steps must stay in
            // this order.
            if (frameIndex != 0) {
                // fitScale is applied after the cover scale and before the translation, as the
                // comment above requires.
                imageMatrix.postScale(fitScale, fitScale);
            }

            // The frame item's offsets are in overlay pixels, so they are scaled by fitScale
            // before the overlay's screen offset is added.
            float dx2 = offsetX + (fitScale * frameItems.get(frameIndex).offsetX);
            float dy2 = offsetY + (fitScale * frameItems.get(frameIndex).offsetY);

            frameMatrix.postTranslate(dx2, dy2);


            if (frameIndex != 0) {
                // The centring offsets are scaled by fitScale too, so the covered photo sits
                // centred over the mask wherever the frame is placed.
                imageMatrix.postTranslate(dx2 + fitScale * dx1, dy2 + fitScale * dy1);
            }

            // frameRect becomes the mask's on-screen box, which onTouchEvent uses to decide
            // whether a touch drags the photo.
            frameRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
            frameMatrix.mapRect(frameRect);


            // Stickers are re-placed for the rebuilt photo matrix.
            applyMatrixToStickers(getCombinedMatrix());

        }


        public final void updateGuidesNow() {
            // Each guide runs through the bitmap's centre and reaches a fifth of the bitmap past
            // both edges: on a 1000 px wide photo the horizontal guide runs from -200 to 1200.
            verticalGuide.reset();
            horizontalGuide.reset();

            verticalGuide.moveTo((bitmapWidth / 2), -(bitmapHeight / 5));
            verticalGuide.lineTo((bitmapWidth / 2), (6 * bitmapHeight) / 5);
            horizontalGuide.moveTo(-(bitmapWidth / 5), (bitmapHeight / 2));
            horizontalGuide.lineTo((6 * bitmapWidth) / 5, bitmapHeight / 2);
        }

        public void resetBoundsLayout() {
            // viewWidth and viewHeight feed fitMatrix and the no-frame layout; the guides are
            // rebuilt alongside.
            viewWidth = screenWidth;
            viewHeight = screenHeight - bottomOffset;

            updateGuidesNow();
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // Both detectors see every event, even when the frame check below returns false.
            scaleDetector.onTouchEvent(motionEvent);
            rotationDetector.onTouchEvent(motionEvent);
            int action = motionEvent.getAction();
            // With no frame, false is returned from ACTION_DOWN onward, so the view receives no
            // further events of that gesture and the photo cannot be moved.
            if (getOuterActivity().frameIndex == 0) {
                return false;
            }
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = motionEvent.getX();
                    final float y = motionEvent.getY();
                    lastTouchX = x;
                    lastTouchY = y;
                    activePointerId = motionEvent.getPointerId(0);
                    // A touch that starts inside the frame's box drags the photo; one that starts
                    // outside does not.
                    if (x >= frameRect.left && x <= frameRect.right && y >= frameRect.top && y <= frameRect.bottom) {
                        touchOutside = false;
                    } else {
                        touchOutside = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Lifting the last finger ends any snap, so the guides disappear.
                    activePointerId = -1;
                    snapping = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (touchOutside) {
                        return false;
                    }
                    float x;
                    float y;
                    // The drag follows only the tracked pointer, moving the photo by that
                    // pointer's change since the last event.
                    int pointerIndex = motionEvent.findPointerIndex(activePointerId);
                    x = motionEvent.getX(pointerIndex);
                    y = motionEvent.getY(pointerIndex);
                    imageMatrix.postTranslate((x - lastTouchX), (y - lastTouchY));
                    refreshBounds();

                    lastTouchX = x;
                    lastTouchY = y;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // Lifting one of two fingers ends the rotation gesture, so its baseline angle
                    // and the snap state reset.
                    rotation = 0f;
                    snapping = false;
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = motionEvent.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // If the tracked finger was lifted, tracking moves to another finger and
                        // the last position is reset to it, so the drag does not jump.
                        final int i = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = motionEvent.getX(i);
                        lastTouchY = motionEvent.getY(i);
                        activePointerId = motionEvent.getPointerId(i);
                    }
                    break;
                }
            }
            // After every handled event the stickers are re-placed to follow the photo.
            applyMatrixToStickers(getCombinedMatrix());


            postInvalidate();

            return true;
        }

        // Getter
        final FrameActivity getOuterActivity() {
            // Lets the nested ScaleListener and this view reach the enclosing activity's fields
            // explicitly.
            return FrameActivity.this;
        }

    }

    /**
     * Asks the platform media scanner to index one saved file. The constructor starts connecting;
     * SaveTask also calls onMediaScannerConnected directly right after construction, and the
     * connection calls it again when connected, each call requesting a scan of the file.
     */
    public final class MediaScanner implements
            MediaScannerConnection.MediaScannerConnectionClient {
        public MediaScannerConnection mConnection;
        public String mFilePath;
        public String mFileType;

        public MediaScanner(Context context, File file, String fileType) {
            mFilePath = file.getAbsolutePath();
            mFileType = fileType;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // The static scanFile needs no connection; its completion callback disconnects the
            // connection this object opened.
            MediaScannerConnection.scanFile(FrameActivity.this,
                    new String[]{mFilePath},
                    new String[]{mFileType},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            mConnection.disconnect();
                        }
                    }
            );
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Completion of a scan requested through the connection also disconnects it.
            mConnection.disconnect();
        }
    }

    /**
     * Handles a picked image using the request code that onActivityResult stored just before
     * handing the result to ImagePicker.
     */
    public class ImagePickedListener implements ImagePicker.ImagePickerCallback {

        @Override
        public void onImagePicked() {
            // Both picks use the size limit from ImageUtils.computeSize; the background is then
            // decoded at half of it.
            int scaledMaxSize = ImageUtils.computeSize(context, 1,
                    600f);

            String path = imagePicker.imagePath;

            // Foreground pick: the photo is replaced. A decode failure resets the request code and
            // returns, leaving the old photo and layout.
            if (getRequestCode(FrameActivity.this) == REQUEST_CODE_PICK_PIP_SOURCE) {
                Bitmap source = BitmapUtils.decodeScaledBitmap(path, scaledMaxSize, 0);
                if (source == null) {
                    setRequestCode(FrameActivity.this, -1);
                    return;
                }
                if (originalBitmap != null) {
                    originalBitmap.recycle();
                }
                originalBitmap = source;


                // The old blur or effect result belongs to the old photo, so it is released and
                // cleared.
                if (editedBitmap != null) {
                    editedBitmap.recycle();
                }
                editedBitmap = null;
                if (pipView != null) {
                    // The new photo's size and bounds, as cropTo refreshes them; resetLayout
                    // rebuilds the guides from that size.
                    pipView.bitmapWidth = source.getWidth();
                    // The cached size and bounds are updated before resetLayout, which lays out
                    // using the photo's size.
                    pipView.bitmapHeight = source.getHeight();
                    pipView.imageBounds.set(0, 0, pipView.bitmapWidth, pipView.bitmapHeight);
                    pipView.resetLayout();
                    pipView.invalidate();
                }
                // Resetting here means the background branch below cannot also run for this pick.
                setRequestCode(FrameActivity.this, -1);
            }
            if (getRequestCode(FrameActivity.this) == REQUEST_CODE_PICK_BACKGROUND) {
                // Background pick: the background is replaced by the blurred centre square of the
                // new image.
                loadScaledBitmap(path, scaledMaxSize);
            }
            // resetLayout runs again for either pick; for a background it rebuilds previewMatrix
            // from the new background's width.
            if (pipView != null) {
                pipView.resetLayout();
                pipView.invalidate();
            }
            setRequestCode(FrameActivity.this, -1);
        }
    }

    /*
     * Create the image picker and attach its callback
     */
    public void initPicker() {
        // A fresh picker each time, wired to the shared callback; onActivityResult creates one if
        // none exists when a result arrives.
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(pickerCallback);
    }

    public class PickerChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Choice 0 picks a new foreground photo and choice 1 a new background; the third
            // entry, Cancel, only closes the dialog. The picker is created before the chooser
            // opens so the result finds it.
            if (which == 0) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                initPicker();
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_PICK_PIP_SOURCE);
            }
            if (which == 1) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                initPicker();
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_PICK_BACKGROUND);
            }
        }
    }


    /**
     * Show EffectFragment, with effectParams and image
     */
    public void showEffectEditor() {

        // The fragment always starts from originalBitmap, not from editedBitmap, so a new effect
        // replaces any blur. effectFragment is created in onCreate through showEffectFragment.
        effectFragment.load(originalBitmap, effectParams);
        showEffectPanel(true);
    }

    public void showEffectPanel(boolean isShow) {
        // Show and hide are committed only when the fragment's state differs, so repeated calls
        // add no transactions.
        if (isShow && effectFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(effectFragment).commitAllowingStateLoss();
        }
        if (!isShow && effectFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
        }

        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }


    /*
    GUI CONTROLLER AREA Change image/text sticker/save/export
     */

    public void myClickHandler(View v) {
        // Any click first leaves eraser mode without saving and deselects the current sticker.
        closeEraser(false);
        if (stickerView != null) {
            stickerView.setViewSelected(false);
        }
        int id = v.getId();

        // Replace opens a three-item dialog handled by PickerChoiceListener.
        if (id == R.id.button_pip_replace) {
            //change image
            CharSequence[] choices = new CharSequence[]{
                    getString(R.string.pip_lib_foreground),
                    getString(R.string.pip_lib_background), "Cancel"};
            AlertDialog.Builder chooser = new AlertDialog.Builder(this);
            chooser.setTitle(getString(R.string.pip_lib_select_image));
            chooser.setItems(choices, new PickerChoiceListener());
            chooser.create().show();
        } else if (id == R.id.button_pip_sticker) {
            //add image  sticker
            showPanel(PANEL_STICKER);
            if (stickerManager != null) {
                stickerManager.openStickerLibrary(activity, stickerContainer, stickerContainerId, stickerListener);
            }
        } else if (id == R.id.button_pip_text) {
            //add text
            showPanel(PANEL_STICKER);
            if (textManager != null) {
                textManager.openTextEditor(activity, stickerContainer, textContainerId);
            }
        } else if (id == R.id.button_pip_adj) {
            //show adjust //effect
            showPanel(PANEL_STICKER);
            showEffectEditor();
        } else if (id == R.id.button_pip) {
            //show main option
            showPanel(PANEL_MAIN);
        } else if (id == R.id.button_save_pip_image) {

            // FrameSaver receives exportCode; SaveTask.onPostExecute maps that code to opening
            // SaveActivity after the interstitial.
            FrameSaver.save(this, exportCode);
        } else if (id == R.id.button_cancel_pip_image) {
            //show save dialog
            showSaveDialog();
        } else if (id == R.id.button_pip_layout) {
            //show layout, frame
            showPanel(PANEL_LAYOUT);
        } else if (id == R.id.button_straighten_rotate_left) {
            //rotate option
            pipView.applyTransform(TRANSFORM_ROTATE_COUNTER_CLOCKWISE);
        } else if (id == R.id.button_straighten_rotate_right) {
            //rotate option
            pipView.applyTransform(TRANSFORM_ROTATE_CLOCKWISE);
        } else if (id == R.id.button_straighten_flip_horizontal) {
            //flip option
            pipView.applyTransform(TRANSFORM_FLIP_HORIZONTAL);
        } else if (id == R.id.button_straighten_flip_vertical) {
            //flip option
            pipView.applyTransform(TRANSFORM_FLIP_VERTICAL);
        } else if (id == R.id.nocrop_center) {
            //reset the image layout
            pipView.applyTransform(TRANSFORM_ORIGINAL);
        } else if (id == R.id.button_pip_crop) {
            //show crop area
            showCropFragment();
        } else if (id == R.id.button_pip_blur) {
            //show blur panel
            showPanel(PANEL_BLUR);
        } else if (id == R.id.button_pip_blender) {
            showPanel(PANEL_OTHER);
        } else {
            // Other Events, will handle by delegate
            if (effectFragment != null && effectFragment.isVisible()) {
                // Ids not matched above are passed to the effect fragment, but only while it is
                // visible.
                effectFragment.handleClick(v.getId());
            }
        }
    }

    /**
     * Switches frames. Negative indexes become 0, and index 0 keeps the loaded frame and overlay
     * bitmaps and only re-lays out. Other indexes are clamped to the last entry (index 12 with 8
     * entries becomes 7) and both bitmaps are reloaded before the layout is rebuilt.
     */
    public final void selectFrame(int index) {
        frameIndex = index < 0 ? 0 : index;
        if (frameIndex == 0) {
            if (pipView != null) {
                pipView.resetLayout();
                pipView.invalidate();
            }
            return;
        }
        frameIndex = index > frameItems.size() - 1 ? frameItems.size() - 1 : index;

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        // The overlay is used as decoded; the frame resource is turned into the black mask.
        overlayBitmap = BitmapFactory.decodeResource(getResources(), frameItems.get((frameIndex)).overlayResId);

        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        frameBitmap = decodeResourceBitmap(frameItems.get(frameIndex).frameResId);


        // During onCreate pipView is still null, so only the bitmaps are loaded; the PipView
        // constructor then lays out.
        if (pipView != null) {
            pipView.resetLayout();
            pipView.invalidate();
        }
        ImageUtils.freeMemory(context);
    }

    public class FrameSelectListener implements FrameAdapter.FrameAdapterListener {
        @Override
        public void onFrameSelected(int index, boolean isNext) {
            // Check for frame selected, since isNext will allow both initial/same value
            if (frameIndex != index || isNext) {
                // Reselecting the current frame with isNext false does nothing; otherwise the
                // frame is switched.
                selectFrame(index);
            }
        }
    }


    public final void loadFrames() {
        // Appends the catalog to frameItems, which onCreate creates empty just before calling
        // this.
        for (FrameItem frameItem : FrameCatalog.frames) {
            frameItems.add(frameItem);
        }
    }


    /*
     * Methods for LifeCycle Activity
     */

    @Override
    public void onPause() {
        // Banner ads are paused before the activity pauses and resumed after it resumes.
        if (bannerAds != null) {
            bannerAds.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (bannerAds != null) {
            bannerAds.resume();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Text stickers are saved into the bundle before super saves the rest;
        // onRestoreInstanceState reads them back.
        if (textManager != null) {
            textManager.saveState(outState, stickerContainer, null);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Managers and the sticker container may still be null here, so they are recreated before
        // the text state is restored into the container.
        super.onRestoreInstanceState(savedInstanceState);
        if (textManager == null) {
            textManager = new TextStickerManager();
        }
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }
        if (stickerContainer == null) {
            stickerContainer = findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }
        if (textManager != null) {
            textManager.restoreState(activity, savedInstanceState, stickerContainer, textContainerId, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        float scale = getResources().getDisplayMetrics().density;
        // Offsets are given in dp and converted to pixels by the screen density.
        topOffset = 92f * scale;
        bottomOffset = 140f * scale;

        //receive image path since frame will work with image content
        Bundle extras = getIntent().getExtras();
        // The photo path, decode limit and orientation all come from the launching intent's
        // extras.
        String sourcePath = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");
        int orientation = extras.getInt("orientationImage");

        originalBitmap = BitmapUtils.decodeScaledBitmap(sourcePath, maxSize, orientation);
        // Without a decodable photo the editor shows an error and closes before any view is set
        // up.
        if (originalBitmap == null) {
            Toast toast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            return;
        }
        // The background starts as an unblurred mutable copy of the photo until a background is
        // picked.
        setScaledBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, true));

        Display display = getWindowManager().getDefaultDisplay();
        // The screen size must be known before PipView is built, since its layout reads it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        pipRecycler = findViewById(R.id.pip_recyler);
        pipRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(FrameActivity.this, RecyclerView.HORIZONTAL, false);

        pipRecycler.setLayoutManager(layoutManager);

        // Initialize
        frameItems = new ArrayList<>();
        // Frames are loaded before selectFrame, which indexes frameItems, and selectFrame loads
        // the mask and overlay that PipView's constructor needs.
        loadFrames();
        frameAdapter = new FrameAdapter(frameItems);
        frameAdapter.setListener(new FrameSelectListener());
        selectFrame(frameIndex);
        pipRecycler.setAdapter(frameAdapter);

        // The incoming position is shifted by one for the adapter; without it, position 1 is
        // marked, matching frameIndex's default.
        int selectedPosition = extras.getInt("selected_position", -1);
        if (selectedPosition == -1) {
            frameAdapter.setSelected(1, false);
        } else {
            frameAdapter.setSelected(selectedPosition + 1, false);
            layoutManager.scrollToPosition(selectedPosition + 1);
        }
        pipMainLayout = findViewById(R.id.layout_pip_main);

        // adHeight must be set before PipView is created, because its constructor lays out using
        // getAdHeight.
        adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);

        // PipView is created only after the photo, screen size, frame bitmaps and adHeight are all
        // set.
        pipView = new PipView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        pipMainLayout.addView(pipView, params);


        viewFlipper = findViewById(R.id.pip_view_flipper);
        inLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        outLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        inRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        outRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        showPanel(PANEL_MAIN);

        bannerContainer = findViewById(R.id.ll_frame_sp);
        bannerAds.loadBanner(this, bannerContainer, 1, BannerAdUtils.getBannerAdUnit(context));
        bannerAds.loadInterstitial(context, BannerAdUtils.getInterstitialAdUnit(context));

        //manage sticker
        stickerContainer = findViewById(R.id.sticker_view_container);
        stickerContainer.bringToFront();
        // Every view added to the container is cast to DecorateView and gets a touch-up listener
        // that stores the current photo matrix in its data when an edit ends.
        stickerContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                ((DecorateView) child).setOnDecorateViewTouchUp(new DecorateView.TouchUpListener() {
                    @Override
                    public void onTouchUp(DecorateData data) {
                        data.setCanvasMatrix(getCombinedMatrix());
                    }
                });
            }


            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        viewFlipper.bringToFront();

        findViewById(R.id.rlt_pip_decoration_line).bringToFront();

        final View v = findViewById(R.id.pip_footer);
        // Runs only once. footerHeight becomes the footer's height, which resetLayout reads.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself on the first layout, then records the footer's height.
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                footerHeight = v.getHeight();
            }
        });

        v.bringToFront();
        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();
        findViewById(textContainerId).bringToFront();
        textManager = new TextStickerManager();

        findViewById(stickerContainerId).bringToFront();
        stickerManager = new StickerManager();
        // After recreation, the text and sticker fragments are reattached to the container and
        // listener of this new instance.
        if (savedInstanceState != null) {
            if (textManager != null) {
                textManager.restoreFragments(activity, stickerContainer, textContainerId);
            }
            if (stickerManager != null) {
                stickerManager.restoreFragments(activity, stickerContainer, stickerListener);
            }
        }
        // Initialize seekbar listener
        ((SeekBar) findViewById(R.id.skb_pip_foreground))
                .setOnSeekBarChangeListener(seekListener);
        ((SeekBar) findViewById(R.id.skb_pip_background))
                .setOnSeekBarChangeListener(seekListener);
        ((SeekBar) findViewById(R.id.pip_blur_seek_bar))
                .setOnSeekBarChangeListener(seekListener);

        // Text View for show blur progress
        blurTextView = findViewById(R.id.pip_blur_text_view);

        // Init new Effect Params
        effectParams = new EffectParams();
        // The effect fragment is created hidden now, so showEffectEditor can call load on it
        // later.
        showEffectFragment();

        stickerEditLayout = findViewById(R.id.fl_sticker_edit);
        eraserLayout = findViewById(R.id.fl_eraser_sticker);
        stickerOptionLayout = findViewById(R.id.ll_sticker_edit_option);
        eraserOptionLayout = findViewById(R.id.ll_sticker_edit_eraser);
        transparentLayout = findViewById(R.id.ll_sticker_edit_transparent);
        // These layouts are looked up last; the sticker listener, eraser methods and onBackPressed
        // use them.
        opacitySeek = findViewById(R.id.seekbar_sticker_opacity);
        opacitySeek.setOnSeekBarChangeListener(seekListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to FrameSaver.
        FrameSaver.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. The request code is stored before handleResult,
        // because the picker's callback reads it to decide which image was picked.
        if (resultCode == Activity.RESULT_OK) {
            if (imagePicker == null) {
                initPicker();
            }
            if (requestCode == REQUEST_CODE_PICK_PIP_SOURCE) {
                this.requestCode = REQUEST_CODE_PICK_PIP_SOURCE;
                imagePicker.handleResult(data);
            }

            if (requestCode == REQUEST_CODE_PICK_BACKGROUND) {
                this.requestCode = REQUEST_CODE_PICK_BACKGROUND;
                imagePicker.handleResult(data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the sticker edit area is shown, back steps out one level at a time: transparency,
        // then eraser, then sticker selection, and goes no further.
        if (eraserLayout.isShown()) {
            if (transparentLayout.isShown()) {
                stickerOptionLayout.setVisibility(View.VISIBLE);
                transparentLayout.setVisibility(View.GONE);
            } else if (eraserOptionLayout.isShown()) {
                closeEraser(false);
            } else if (stickerOptionLayout.isShown()) {
                if (stickerView != null) {
                    stickerView.setViewSelected(false);
                }
            }
            return;
        }
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }
        if (textManager == null) {
            textManager = new TextStickerManager();
        }
        // Otherwise the first open tool is closed, in this order: crop, text editor, text library,
        // sticker library, text selection, effect panel. The empty branches stop there because the
        // call in the condition already closed something.
        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.cancel();
        } else if (textManager != null && textManager.closeTextEditor(activity)) {
        } else if (textManager != null && textManager.closeTextLibrary(activity)) {
        } else if (stickerManager != null && stickerManager.closeStickerLibrary()) {
        } else if (textManager != null && stickerContainer != null && TextStickerManager.clearSelection(stickerContainer)) {
        } else if (effectFragment != null && effectFragment.isVisible()) {
            if (!effectFragment.handleBack()) {
                showEffectPanel(false);
            }
        } else if (viewFlipper.getDisplayedChild() != PANEL_STICKER) {
            showPanel(PANEL_STICKER);
        } else {
            showSaveDialog();
        }
    }

    /**
     * Save asks FrameSaver to save with saveCode, after which SaveTask finishes the activity; the
     * neutral button closes without saving, and the negative one only dismisses.
     */
    public final void showSaveDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(
                R.string.save_image_lib_save_image_message));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.positive_dialog_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        FrameSaver.save(FrameActivity.this, saveCode);
                    }
                });
        builder.setNegativeButton(
                getString(R.string.negative_dialog_button),
                new CancelListener());
        builder.setNeutralButton(getString(
                R.string.save_image_lib_save_no),
                new FinishListener()
        );
        dialog = builder.create();
        dialog.show();

    }

    public class FinishListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    public class CancelListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }


    /**
     * Shows the panel at shouldShowPos and highlights its footer button. A target equal to the
     * current panel only updates the highlight. Slides run left or right according to the current
     * and target panels, and the sticker panel clears the highlight. Calls before onCreate sets
     * viewFlipper do nothing.
     */
    public void showPanel(int shouldShowPos) {
        if (viewFlipper == null) {
            return;
        }

        int pos = viewFlipper.getDisplayedChild();
        if (shouldShowPos == PANEL_MAIN) {
            highlightButton(PANEL_MAIN);
            if (pos != PANEL_MAIN) {
                viewFlipper.setInAnimation(inLeftAnim);
                viewFlipper.setOutAnimation(outRightAnim);
                viewFlipper.setDisplayedChild(PANEL_MAIN);
            }
        }
        if (shouldShowPos == PANEL_LAYOUT) {
            highlightButton(PANEL_LAYOUT);
            if (pos != PANEL_LAYOUT) {
                if (pos == PANEL_MAIN) {
                    viewFlipper.setInAnimation(inRightAnim);
                    viewFlipper.setOutAnimation(outLeftAnim);
                } else {
                    viewFlipper.setInAnimation(inLeftAnim);
                    viewFlipper.setOutAnimation(outRightAnim);
                }
                viewFlipper.setDisplayedChild(PANEL_LAYOUT);
            }
        }
        if (shouldShowPos == PANEL_OTHER) {
            highlightButton(PANEL_OTHER);
            if (pos != PANEL_OTHER) {
                if (pos == PANEL_STICKER) {
                    viewFlipper.setInAnimation(inLeftAnim);
                    viewFlipper.setOutAnimation(outRightAnim);
                } else {
                    viewFlipper.setInAnimation(inRightAnim);
                    viewFlipper.setOutAnimation(outLeftAnim);
                }
                viewFlipper.setDisplayedChild(PANEL_OTHER);
            }
        }
        if (shouldShowPos == PANEL_BLUR) {
            highlightButton(PANEL_BLUR);
            if (pos != PANEL_BLUR) {
                if (pos == PANEL_STICKER) {
                    viewFlipper.setInAnimation(inLeftAnim);
                    viewFlipper.setOutAnimation(outRightAnim);
                } else {
                    viewFlipper.setInAnimation(inRightAnim);
                    viewFlipper.setOutAnimation(outLeftAnim);
                }
                viewFlipper.setDisplayedChild(PANEL_BLUR);
            }
        }
        if (shouldShowPos == PANEL_STICKER) {
            highlightButton(-1);
            if (pos != PANEL_STICKER) {
                viewFlipper.setInAnimation(inRightAnim);
                viewFlipper.setOutAnimation(outLeftAnim);
                viewFlipper.setDisplayedChild(PANEL_STICKER);
            }
        }
    }

    /**
     * Sticker editing views, looked up at the end of onCreate; eraserView exists only while the
     * eraser is open, and stickerView only while a sticker is in edit mode.
     */
    public FrameLayout stickerEditLayout;
    public FrameLayout eraserLayout;
    public LinearLayout stickerOptionLayout;
    public LinearLayout eraserOptionLayout;
    public LinearLayout transparentLayout;
    public SeekBar opacitySeek;
    public EraserView eraserView;
    public StickerView stickerView;

    /**
     * Buttons of the sticker edit overlay. The size, hardness, undo, redo and done buttons act on
     * eraserView, and the transparency button reads stickerView.
     */
    public void onEditStickerBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sticker_eraser:
                startEraser();
                break;
            case R.id.btn_sticker_eraser_size:
                // The dialog starts at the eraser's current stroke width and applies each new
                // value directly.
                EraserSettingsDialog.show(this, EraserSettingsDialog.EraserSettingType.SIZE, (int) eraserView.getStrokeWidth(), new EraserSettingsDialog.EraserValueCallback() {
                    @Override
                    public void onValueChanged(int value) {
                        eraserView.setStrokeWidth(value);
                    }
                });
                break;
            case R.id.btn_sticker_eraser_hardness:
                EraserSettingsDialog.show(this, EraserSettingsDialog.EraserSettingType.HARDNESS, (int) eraserView.getBlurRadius(), new EraserSettingsDialog.EraserValueCallback() {
                    @Override
                    public void onValueChanged(int value) {
                        eraserView.setBlurRadius(value);
                    }
                });
                break;
            case R.id.btn_sticker_transparent:
                stickerOptionLayout.setVisibility(View.GONE);
                transparentLayout.setVisibility(View.VISIBLE);
                // The opacity bar starts at the sticker's current alpha; seekListener then applies
                // changes as they happen.
                opacitySeek.setProgress(stickerView.getBitmapAlpha());
                break;
            case R.id.btn_transparent_sticker_done:
                stickerOptionLayout.setVisibility(View.VISIBLE);
                transparentLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_eraser_undo:
                eraserView.undo();
                break;
            case R.id.btn_eraser_redo:
                eraserView.redo();
                break;
            case R.id.btn_eraser_sticker_done:
                closeEraser(true);
                break;
        }
    }

    /**
     * Opens the eraser over the selected sticker. The sticker is hidden with alpha 0 while the
     * eraser shows its own copy; closeEraser restores the alpha. Undo and redo start disabled
     * until eraserStageListener reports otherwise.
     */
    public final void startEraser() {
        eraserView = new EraserView(this, stickerView);
        eraserView.setUndoRedoStageChangeListener(eraserStageListener);
        eraserLayout.addView(eraserView);
        stickerView.setBitmapAlpha(0);
        eraserOptionLayout.setVisibility(View.VISIBLE);
        stickerOptionLayout.setVisibility(View.GONE);
        findViewById(R.id.btn_eraser_undo).setEnabled(false);
        findViewById(R.id.btn_eraser_redo).setEnabled(false);
    }

    /**
     * Returns the previous button to the inactive look and gives the button at pos the active one;
     * pos -1 only clears. pos must be 0 to 3, the range of pipButtons and the icon arrays.
     */
    public final void highlightButton(final int pos) {
        if (pipButtons == null) {
            pipButtons = new Button[4];
            pipButtons[PANEL_MAIN] = findViewById(R.id.button_pip);
            pipButtons[PANEL_LAYOUT] = findViewById(R.id.button_pip_layout);
            pipButtons[PANEL_OTHER] = findViewById(R.id.button_pip_blender);
            pipButtons[PANEL_BLUR] = findViewById(R.id.button_pip_blur);
        }

        int lastBtn = selectedButton;
        if (lastBtn >= 0) {
            Button button = pipButtons[lastBtn];
            button.setBackgroundResource(R.drawable.collage_footer_button);
            button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, inactiveIcons[lastBtn]),
                    null, null);
            button.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }

        if (pos >= 0) {
            Button b = pipButtons[pos];
            b.setBackgroundResource(R.color.red_main);
            b.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, activeIcons[pos]),
                    null, null);
            b.setTextColor(ContextCompat.getColor(this, R.color.white));
        }

        selectedButton = pos;
    }

    /**
     * Returns the shared combinedMatrix field, which is overwritten on every call. offsetMatrix is
     * reset to identity first, so the result equals imageMatrix. Callers that keep it must copy
     * it.
     */
    public Matrix getCombinedMatrix() {
        // Worked case: with imageMatrix scaling by 2, the result is that same scale, since the
        // postConcat with the reset offsetMatrix changes nothing.
        combinedMatrix.reset();
        offsetMatrix.reset();
        combinedMatrix.set(imageMatrix);
        combinedMatrix.postConcat(offsetMatrix);

        return combinedMatrix;
    }


    @Override
    public void onDestroy() {
        // The backgrounds, frame bitmaps and photo are released, and the banner is destroyed
        // before the activity itself.
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (bannerAds != null) {
            bannerAds.destroy();
        }

        super.onDestroy();
    }


    /**
     * Static accessors for the activity's fields; the setters return the value they store.
     */
    public static String getOutputFormat(FrameActivity pipActivity) {
        return pipActivity.outputFormat;
    }

    public static String setOutputFormat(FrameActivity pipActivity, String outputFormat) {
        pipActivity.outputFormat = outputFormat;
        return outputFormat;
    }

    public static CropFragment getCropFragment(FrameActivity pipActivity) {
        return pipActivity.cropFragment;
    }

    public static int getRequestCode(FrameActivity pipActivity) {
        return pipActivity.requestCode;
    }

    public static TextView getBlurTextView(FrameActivity pipActivity) {
        return pipActivity.blurTextView;
    }

    public void setScaledBitmap(Bitmap scaledBitmap) {
        this.scaledBitmap = scaledBitmap;
    }


    public static StickerView setStickerView(FrameActivity pipActivity, StickerView stickerView) {
        pipActivity.stickerView = stickerView;
        return stickerView;
    }

    public static StickerView getStickerView(FrameActivity pipActivity) {
        return pipActivity.stickerView;
    }

    public static int setFooterHeight(FrameActivity frameActivity, int height) {
        frameActivity.footerHeight = height;
        return height;
    }

    /**
     * resetLayout reads the footer height through this; 0 means the footer has not been laid out
     * yet.
     */
    public static int getFooterHeight(FrameActivity frameActivity) {
        return frameActivity.footerHeight;
    }

    public static int setRequestCode(FrameActivity pipActivity, int request) {
        pipActivity.requestCode = request;
        return request;
    }

    public static void loadScaledBitmapFor(FrameActivity frameActivity, String source, int maxSize) {
        frameActivity.loadScaledBitmap(source, maxSize);
    }

    /**
     * resetLayout subtracts this ad height from the available height and uses it to centre the
     * overlay vertically.
     */
    public static float getAdHeight(FrameActivity frameActivity) {
        return frameActivity.adHeight;
    }

    public static EraserView getEraserView(FrameActivity frameActivity) {
        return frameActivity.eraserView;
    }

    public static void selectFrameFor(FrameActivity pipActivity, int index) {
        pipActivity.selectFrame(index);
    }

    public static FrameLayout getStickerEditLayout(FrameActivity frameActivity) {
        return frameActivity.stickerEditLayout;
    }

    public static LinearLayout getStickerOptionLayout(FrameActivity frameActivity) {
        return frameActivity.stickerOptionLayout;
    }

    public static LinearLayout getEraserOptionLayout(FrameActivity frameActivity) {
        return frameActivity.eraserOptionLayout;
    }

    public static LinearLayout getTransparentLayout(FrameActivity frameActivity) {
        return frameActivity.transparentLayout;
    }
}
