/*
 * Hosts a full-screen editor that frames one photo, the source bitmap, inside a square or
 * image-shaped window over a chosen background. The user can drag, pinch, twist, crop, blur and
 * filter the photo, add stickers and text on top, and write the result as a JPEG. onCreate decodes
 * the source from intent extras, builds the inner EditorCanvasView, then wires the seek bars, the
 * effect, crop and blur fragments, and the sticker and text managers. Footer buttons go through
 * myClickHandler to showToolPage, which flips the tool ViewFlipper to a page and highlights one
 * footer button through selectTool. The canvas's imageMatrix is the shared transform:
 * applyMatrixToStickers pushes each change to the stickers, and renderAndSave replays the layers
 * that onDraw paints. SaveImageTask's mode decides whether the activity then finishes, hands the
 * file to Instagram or opens SaveActivity.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.collage.lib.editor.core.adapter.HairColorAdapter;
import com.collage.lib.editor.core.adapter.PatternAdapter;
import com.collage.lib.editor.core.ads.AdCallback;
import com.collage.lib.editor.core.ads.BannerAdManager;
import com.collage.lib.editor.core.ads.BannerAdUtils;
import com.collage.lib.editor.core.blur.BlurFragment;
import com.collage.lib.editor.core.common.ColorEffects;
import com.collage.lib.editor.core.common.SavePathUtils;
import com.collage.lib.editor.core.crop.CropFragment;
import com.collage.lib.editor.core.decorate.DecorateData;
import com.collage.lib.editor.core.decorate.DecorateMatrix;
import com.collage.lib.editor.core.decorate.TextData;
import com.collage.lib.editor.core.decorate.TextDecorateView;
import com.collage.lib.editor.core.decorate.TextStickerManager;
import com.collage.lib.editor.core.effect.BitmapCropper;
import com.collage.lib.editor.core.effect.EffectFragment;
import com.collage.lib.editor.core.helper.AdHelper;
import com.collage.lib.editor.core.helper.BaseTask;
import com.collage.lib.editor.core.image.ImageUtils;
import com.collage.lib.editor.core.image.RotationDetector;
import com.collage.lib.editor.core.pattern.PatternManager;
import com.collage.lib.editor.core.permission.gallery.RequestHelper;
import com.collage.lib.editor.core.picker.BitmapUtils;
import com.collage.lib.editor.core.picker.ImagePicker;
import com.collage.lib.editor.core.sticker.PatternItem;
import com.collage.lib.editor.core.sticker.StickerData;
import com.collage.lib.editor.core.sticker.StickerManager;
import com.collage.lib.editor.core.sticker.StickerView;
import com.collage.lib.editor.core.sticker.eraser.EraserSettingsDialog;
import com.collage.lib.editor.core.sticker.eraser.EraserView;
import com.collage.lib.editor.core.utils.FilePathUtils;
import com.collage.lib.editor.core.utils.LaunchCounter;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import snowfall.photo.editor.dsa.R;

/**
 * The activity and its inner classes share state through plain public fields rather than
 * accessors. The canvas view, the listeners and the save task all read and replace sourceBitmap,
 * selectedSticker and the canvas's bitmaps directly. Any code that swaps one of these bitmaps must
 * keep the canvas's imageWidth and imageHeight in step with it.
 */
@TargetApi(11)
public class SquareArtActivity extends FragmentActivity {
    /**
     * Request codes must be distinct, because onActivityResult tells results apart only by these
     * values.
     */
    private static final int REQUEST_PICK_IMAGE_FOR_CUT = 2407;

    /**
     * Used when position 0 of the cut list is tapped. Despite the list context, the picked photo
     * becomes the new source bitmap, not a background. onActivityResult reads the photo's
     * orientation and then hands the result to backgroundPicker, whose callback decodes and
     * rotates the file.
     */
    private static final int REQUEST_PICK_BACKGROUND = 2607;

    /**
     * SaveActivity is started with this code from openSaveScreen. onActivityResult has no branch
     * for it, so returning from that screen changes nothing here.
     */
    private static final int REQUEST_SHARE = 1346;

    /**
     * The Instagram share intent is started with this code. On return, an interstitial is shown
     * whatever the result code was.
     */
    private static final int REQUEST_INSTAGRAM = 470;
    /**
     * Used by the pattern image button. On RESULT_OK the result goes to PatternManager, which
     * loads the picture as the frame background, and the tool flipper moves to page 2.
     */
    private static final int REQUEST_PICK_IMAGE_FOR_BACKGROUND = 244;

    /**
     * CutActivity is started with this code. On RESULT_OK, onActivityResult decodes temp.png from
     * the app's private files and adds it as a sticker at a placed position.
     */
    private static final int REQUEST_CODE_CUT_IMAGE = 2507;

    // Icons of the tool buttons when not selected
    public static final int[] pinkToolIcons = {R.drawable.square_tools_pink,
            R.drawable.background_icon_pink,
            R.drawable.collage_blur_pink, R.drawable.lib_frame_pink,
            R.drawable.collage_blur_pink,
            R.drawable.collage_adjustment_pink,
            R.drawable.collage_cascade_pink,
            R.drawable.ic_background_pink};
    // Icons of the selected tool button
    public static final int[] toolIcons = {R.drawable.square_tools,
            R.drawable.background_icon, R.drawable.collage_blur,
            R.drawable.lib_frame, R.drawable.collage_blur,
            R.drawable.collage_adjustment,
            R.drawable.collage_cascade, R.drawable.ic_background};

    /**
     * Loaded once in onCreate. showToolPage pairs "in from right, out to left" when moving toward
     * a higher page, and the opposite pair when moving back.
     */
    public Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
    /**
     * The photo being framed. onDraw and renderAndSave draw it under the canvas's imageMatrix. It
     * is replaced by cropImage, replaceImage and setSourceBitmap, and recycled in onDestroy.
     */
    public Bitmap sourceBitmap;
    public StickerManager stickerManager;
    public Button[] toolButtons;
    public FrameLayout stickerContainer;
    public TextStickerManager textManager;
    /**
     * Set in onCreate from 92 dp and 140 dp times the screen density. At density 3 they are 276 px
     * and 420 px. The footer height is subtracted from the canvas's usable height, and the header
     * height is added to its vertical offset.
     */
    public float headerHeight, footerHeight;
    /**
     * Page indices used by the code: 0 layout, 1 background colors, 2 after a pattern image is
     * picked, 3 effect/adjust, 4 cascade, 5 cut list, 6 the default page with no tool highlighted.
     * onCreate starts on page 6.
     */
    public ViewFlipper toolFlipper;
    public AlertDialog alertDialog;
    public LinearLayout bannerContainer;
    public LinearLayout hairColorLayout;
    public HairColorAdapter hairColorAdapter;
    /**
     * Holds the most recent blank buffer created by applyColorEffect, so that onDestroy can
     * recycle it. Each call overwrites it.
     */
    public Bitmap colorBitmap;
    public FrameLayout stickerEditLayout;
    public FrameLayout eraserLayout;
    public LinearLayout stickerEditOption;
    public LinearLayout eraserOptionLayout;
    public LinearLayout transparentLayout;
    public RelativeLayout motionBlurLayout;
    public LinearLayout blurLayout;
    public RelativeLayout focalZoomLayout;
    public SeekBar opacitySeekBar;
    public TextView blurTextView;
    public SeekBar motionBlurDistanceSeekBar;
    public LinearLayout colorContainer;
    public SeekBar motionBlurAngleSeekBar;
    /**
     * Colors read in onCreate before setupPatternLoader, which passes both to PatternManager.
     */
    public int flipperBackground;
    public SeekBar blurSeekBar;
    public int accentColor;
    public EraserView eraserView;
    /**
     * Set when a sticker enters edit mode and cleared to null when it leaves. The sticker-edit
     * buttons, the hair color list and the eraser all act on this sticker.
     */
    public StickerView selectedSticker;
    public CropFragment cropFragment;
    public SeekBar focalZoomHorizontalSeekBar;
    public SeekBar focalZoomVerticalSeekBar;
    public GPUImage imageProcessor;
    public EffectFragment effectFragment;
    public ImageView backFrameImage;
    public ScaleGestureDetector scaleDetector;
    public PatternAdapter patternAdapter;
    /**
     * The inner view that draws the framed photo. It is created in onCreate only after
     * sourceBitmap is known to be non-null, because its constructor reads the bitmap's size.
     */
    public EditorCanvasView canvasView;
    public ImagePicker backgroundPicker;
    public RelativeLayout nocropLayout;
    /**
     * Folder names under the "cut" asset directory, filled by getFirstCutPath and loadCutPatterns.
     * In the folder-level list, item position p maps to cutFolders[p - 1], because position 0 is
     * the add-photo entry.
     */
    public String[] cutFolders;
    public Button screenModeButton;
    public RecyclerView patternRecycler;
    public PatternManager patternManager;
    /**
     * Orientation passed in the launch intent. It is used only when the source is decoded from
     * "selectedImagePath".
     */
    public int imageOrientation;
    public RecyclerView colorRecycler;
    public SeekBar nocropBlurSeekBar;
    public SeekBar cascadeBlurSeekBar;
    public SeekBar cascadeNumberSeekBar;
    public BlurFragment blurFragment;
    public View overlayView;
    /**
     * Mode codes passed to SaveImageTask. onPostExecute compares them to pick the follow-up
     * action, so the three values must stay distinct. The save button uses shareMode, the
     * Instagram button uses instagramMode, and only the cancel dialog's positive button uses
     * saveMode.
     */
    public int saveMode = 4;
    public int instagramMode = 5;
    public int shareMode = 3;
    /**
     * Three aliases of this activity, kept as fields so that anonymous and inner classes can pass
     * the needed type without a cast.
     */
    public Activity activity = this;
    public FragmentActivity fragmentActivity = this;
    public Context context = this;
    /**
     * Callbacks from the crop fragment. Both paths remove the fragment with a plain commit.
     */
    public CropFragment.CropCallback cropCallback = new CropFragment.CropCallback() {
        @Override
        public void onCancel() {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(cropFragment)
                    .commit();
        }

        @Override
        public void onCrop(final int left, final int top, final int right, final int bottom) {
            // cropImage clamps right and bottom to the image size and ignores a rectangle with
            // zero or negative width or height.
            canvasView.cropImage(left, top, right, bottom);
            // By this point cropImage has already replaced the source and may have recycled the
            // old bitmap, so the fragment's reference to that bitmap is dropped.
            cropFragment.setBitmap(null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(cropFragment)
                    .commit();
        }
    };
    /**
     * The last value passed to selectTool. handleEffectState acts only when it is 3 or 4.
     */
    public int currentTool = 0;
    /**
     * One listener is shared by every seek bar in the screen and dispatches by view id.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new EditorSeekBarListener();
    /**
     * While true, a back press hides overlayView and clears this flag before any other back
     * handling further down the chain.
     */
    public boolean overlayVisible = false;
    /**
     * Both ids name the same container, so the sticker library and the text editor open in one
     * place.
     */
    public int stickerFragmentId = R.id.sticker_grid_fragment_container;
    public int textFragmentId = R.id.sticker_grid_fragment_container;
    /**
     * Index of the highlighted footer button. -1 means none, which lets selectTool skip the
     * restore step.
     */
    public int selectedToolIndex = -1;
    public BannerAdManager adManager = new BannerAdManager();
    /**
     * Picker for the cut flow. Its callback is set in onActivityResult just before handleResult is
     * called, so the callback is always in place when the result arrives.
     */
    public ImagePicker cutPicker = new ImagePicker(this);
    /**
     * True while the cut list shows folders, false while it shows one folder's files. The back
     * arrow and the folder taps flip it.
     */
    public boolean showingCutFolders = true;
    /**
     * Orientation read from the picked file in onActivityResult before a picker's handleResult
     * runs. Both picker callbacks then use this value: one rotates the decoded bitmap, the other
     * forwards it to CutActivity.
     */
    public int pickedOrientation = 0;
    /**
     * Enables and disables the eraser undo and redo buttons as the EraserView reports whether its
     * history has steps in each direction.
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
    /**
     * Reacts when a sticker enters or leaves edit mode, opening or closing the sticker edit panel.
     */
    public StickerView.StickerViewEditModeListener stickerListener = new StickerView.StickerViewEditModeListener() {
        @Override
        public void onEnterEditMode(final StickerView stickerView) {
            // Returns the flipper to the default page and clears the footer highlight, so that no
            // tool page sits behind the edit panel.
            showToolPage(6);
            hairColorLayout.setVisibility(View.GONE);
            selectedSticker = stickerView;
            stickerEditLayout.setVisibility(View.VISIBLE);
            stickerEditOption.setVisibility(View.VISIBLE);
            // Every sub-panel is hidden so that the edit options row shows alone. The order of
            // these calls does not matter.
            eraserOptionLayout.setVisibility(View.GONE);
            transparentLayout.setVisibility(View.GONE);
            motionBlurLayout.setVisibility(View.GONE);
            blurLayout.setVisibility(View.GONE);
            focalZoomLayout.setVisibility(View.GONE);
            // Moves the hair color list's highlight to the color index stored on this sticker.
            updateHairColorSelection();
            // Raised so that the edit panel draws above the flipper, footer and sticker container,
            // which onCreate brought to the front earlier.
            stickerEditLayout.bringToFront();
        }

        @Override
        public void onExitEditMode(final StickerView stickerView) {
            selectedSticker = null;
            stickerEditLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Handles the blur fragment's results; see BlurListener.
     */
    public BlurFragment.BlurListener blurListener = new BlurListener();

    static {
        // Runs once when the class is loaded, before any instance exists. The photofilters Filter
        // used in applyColorEffect depends on this native library, and loading fails with
        // UnsatisfiedLinkError if the library is absent.
        System.loadLibrary("NativeImageProcessor");
    }

    // Maps a seek bar progress to a blur radius between 0 and 25
    public final float toBlurRadius(final int progress) {
        // Each 4 steps of progress add one radius unit. Progress 60 gives 15, progress 120 gives
        // 30 and is clamped to 25, and a negative progress is clamped to 0.
        float radius = progress / 4.0F;
        if (radius > 25.0F) {
            radius = 25.0F;
        }
        return radius < 0.0F ? 0.0F : radius;
    }

    /**
     * Tints a sticker for the hair color list. Index 0 returns the input unchanged. Any other
     * index picks ColorEffects.colors[index - 1] and runs GPUImage's color blend with a second
     * input the size of the source filled with that color. The blended result then gets a
     * brightness boost of 50 from the photofilters library. The caller passes the sticker's
     * original bitmap, so choosing several colors in a row never stacks tints.
     */
    public Bitmap applyColorEffect(Bitmap source, int colorIndex) {
        if (colorIndex == 0) {
            return source;
        }

        // The list's first entry means "no color", so entries are shifted by one: index 3 uses
        // colors[2].
        int color = ColorEffects.colors[colorIndex - 1];
        imageProcessor.setImage(source);
        // The blend's second input has the same size as the source, so the color covers every
        // pixel.
        colorBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(colorBitmap);
        GPUImageTwoInputFilter target = new GPUImageColorBlendFilter();
        target.setBitmap(colorBitmap);
        imageProcessor.setFilter(target);
        canvas.drawColor(color);
        // The filtered result is copied into a mutable ARGB_8888 bitmap before the brightness
        // filter works on it.
        Bitmap bitmap = imageProcessor.getBitmapWithFilterApplied().copy(Bitmap.Config.ARGB_8888, true).copy(Bitmap.Config.ARGB_8888, true);
        Filter filter = new Filter();
        filter.addSubFilter(new BrightnessSubFilter(50));
        return filter.processFilter(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    /**
     * Decodes an image from the APK's assets. A missing asset or an unreadable image returns null
     * instead of throwing, so every caller must be ready for null.
     */
    public final Bitmap loadAssetBitmap(final String path) {
        AssetManager assetManager = this.context.getAssets();
        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            inputStream = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException ignored) {
            // a missing asset leaves the bitmap null
        } finally {
            // The stream is closed whether or not decoding succeeded. A failure while closing is
            // only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Shows the blur tool, reusing the fragment found by tag if one exists. When the canvas has a
     * live overlay from the effect fragment, the blur works on that overlay so the user blurs what
     * is on screen; otherwise it works on the source.
     */
    public final void showBlurFragment() {
        this.findViewById(R.id.blur_fragment_container).bringToFront();
        this.blurFragment = (BlurFragment) this.getSupportFragmentManager().findFragmentByTag("blur_fragment");
        if (this.blurFragment == null) {
            this.blurFragment = BlurFragment.newInstance("blur");
            this.blurFragment.setBlurListener(this.blurListener);
            // A recycled overlay counts as absent, because a recycled bitmap can no longer be
            // drawn or read.
            if (this.canvasView.overlayBitmap != null && !this.canvasView.overlayBitmap.isRecycled()) {
                this.blurFragment.setBitmap(this.canvasView.overlayBitmap);
            } else {
                this.blurFragment.setBitmap(this.sourceBitmap);
            }

            // The activity's launch extras are handed to the fragment as its arguments.
            this.blurFragment.setArguments(this.getIntent().getExtras());
            // commitAllowingStateLoss lets this run even after the activity's state has been
            // saved. The fragment addition may then be lost when the activity is restored.
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.blur_fragment_container, this.blurFragment, "blur_fragment")
                    .commitAllowingStateLoss();
        } else {
            // A fragment restored by the framework lacks the listener and bitmap, which are set in
            // code, so they are set again here.
            this.blurFragment.setBlurListener(this.blurListener);
            if (this.canvasView.overlayBitmap != null && !this.canvasView.overlayBitmap.isRecycled()) {
                this.blurFragment.setBitmap(this.canvasView.overlayBitmap);
            } else {
                this.blurFragment.setBitmap(this.sourceBitmap);
            }
        }
    }

    /**
     * Rebuilds the canvas after its source bitmap changes. It re-blurs the background at the
     * current effect level, lays the image out again and frees memory.
     */
    public final void refreshCanvas(final int effectIndex,
                                    final Bitmap originalThumb, final Bitmap effectThumb) {
        if (this.canvasView != null) {
            // Passing false sets drawMode to 1, so a frame in cascade mode drops back to a single
            // blurred background.
            canvasView.setEffect(canvasView.effectLevel, false);
            // layoutImage resets imageMatrix to a centered fit, so any pan, zoom or twist the user
            // made is discarded.
            canvasView.layoutImage();
            canvasView.invalidate();
        }
        ImageUtils.freeMemory(context);
    }

    /**
     * Points the source, the overlay and the effect background all at the one new bitmap, and
     * copies its size into the canvas. The caller must pass a non-null bitmap. refreshCanvas
     * normally follows, and its setEffect replaces effectBitmap with a blurred copy.
     */
    public final void setSourceBitmap(final Bitmap bitmap) {
        sourceBitmap = bitmap;
        canvasView.overlayBitmap = bitmap;
        canvasView.effectBitmap = bitmap;
        canvasView.imageWidth = bitmap.getWidth();
        canvasView.imageHeight = sourceBitmap.getHeight();
    }

    /**
     * Adds a sticker to the sticker container. With position true, ImageUtils.placeSticker
     * positions it first. A null bitmap only shows an error toast, so a failed decode from a
     * caller never adds an empty sticker.
     */
    public final void addStickerView(final Bitmap bitmap, final boolean position) {
        if (bitmap != null) {
            Bitmap removeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
            Bitmap scaleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
            final StickerView stickerView = new StickerView(this, bitmap, null, removeIcon, scaleIcon, -1, null);
            // The selection listener comes from StickerManager and is bound to this container, so
            // selection is handled across all of its children.
            stickerView.setTextAndStickerSelectedListener(StickerManager.getSelectionListener(stickerContainer));
            stickerView.setStickerViewEditModeListener(stickerListener);
            if (position) {
                ImageUtils.placeSticker(stickerView, stickerContainer);
            }

            // Adding the view fires StickerHierarchyListener, which casts the child to
            // DecorateView and hooks its touch-up callback.
            stickerContainer.addView(stickerView);
        } else {
            Toast.makeText(this, this.getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves every sticker and text view to follow the photo. Each child's matrix is rebuilt as its
     * relative matrix followed by the canvas matrix. Every child is cast to DecorateView, so the
     * container must hold only DecorateView children. A null matrix or an empty container does
     * nothing.
     */
    public void applyMatrixToStickers(final Matrix canvasMatrix) {
        if (canvasMatrix != null && this.stickerContainer != null && this.stickerContainer.getChildCount() > 0) {
            int childCount = this.stickerContainer.getChildCount();

            for (int index = 0; index < childCount; ++index) {
                DecorateView decorateView = (DecorateView) this.stickerContainer.getChildAt(index);
                DecorateData data = decorateView.getData();
                DecorateMatrix matrix = data.getMatrix();
                // Children without a stored matrix are left where they are.
                if (matrix != null) {
                    decorateView.setMatrix(matrix);
                    // Because of postConcat, a point is mapped by the relative matrix first and
                    // then by the canvas matrix. A relative shift of 10 px under a canvas scale of
                    // 2 about the origin becomes a 20 px shift on screen.
                    matrix = new DecorateMatrix(data.getRelativeMatrix());
                    matrix.postConcat(canvasMatrix);
                    decorateView.setMatrix(matrix);
                    decorateView.postInvalidate();
                }
            }
        }
    }

    /**
     * The cut list has two levels. While showingCutFolders is true, it lists one thumbnail per
     * folder after an add-photo entry at position 0. Picking a folder switches to that folder's
     * files. backFrameImage switches back.
     */
    public final void onPatternSelected(final PatternItem item, final int position) {
        // Folder level: position 0 is the add-photo entry, and any other position opens a folder.
        if (showingCutFolders) {
            if (position == 0) {
                // A new picker is made for each tap, and its callback runs when onActivityResult
                // passes REQUEST_PICK_BACKGROUND results to handleResult.
                this.backgroundPicker = new ImagePicker(this);
                this.backgroundPicker.setCallback(new ImagePicker.ImagePickerCallback() {
                    @Override
                    public void onImagePicked() {
                        // Keeps the add-photo entry highlighted once a photo has been picked.
                        SquareArtActivity.this.patternAdapter.setSelectedIndex(0);

                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A mutable bitmap is requested so that later steps can draw into or
                            // change the decoded image.
                            options.inMutable = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(
                                    SquareArtActivity.this.backgroundPicker.imagePath, options);
                            Bitmap scaled;
                            // Only the width is tested. A 1200 x 3000 photo therefore is not
                            // scaled down here.
                            if (bitmap.getWidth() > 1500) {
                                scaled = ImageUtils.scaleDown(bitmap);
                            } else {
                                scaled = bitmap;
                            }

                            // pickedOrientation was read from the file in onActivityResult before
                            // handleResult triggered this callback.
                            scaled = ImageUtils.rotate(scaled, SquareArtActivity.this.pickedOrientation);
                            SquareArtActivity.this.setSourceBitmap(scaled);
                            SquareArtActivity.this.refreshCanvas(-1, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The request code must match the branch in onActivityResult that calls
                // backgroundPicker.handleResult.
                this.pickImage(REQUEST_PICK_BACKGROUND);
            } else {
                // The flag is cleared before setupPatternList, which reads it to decide whether to
                // play the layout animation.
                this.showingCutFolders = false;
                // The list shifts folders by one for the add-photo entry, so position 1 opens
                // cutFolders[0].
                List<PatternItem> list = this.loadCutFolder(this.cutFolders[position - 1]);
                this.setupPatternList(list, false);
            }
        } else {
            // File level: the tapped asset becomes the new source bitmap. A null from
            // loadAssetBitmap is passed on to setSourceBitmap.
            Bitmap sourceCut = this.loadAssetBitmap(item.getPath());
            this.setSourceBitmap(sourceCut);
            this.patternAdapter.setSelectedIndex(position);
            this.refreshCanvas(position, null, null);
        }
    }

    /**
     * Starts SaveActivity for a saved file once the interstitial ad step completes. A null path
     * does nothing at all. The launch happens inside the ad callback, so it waits for the ad
     * manager to call onComplete.
     */
    public void openSaveScreen(final String path, final boolean sharable) {
        final Intent intent = new Intent(context, SaveActivity.class);
        if (path != null) {
            intent.putExtra("imagePath", path);
            intent.putExtra("folder", getString(R.string.directory));
            intent.putExtra("twitter_message",
                    getString(R.string.hashtag_twitter) + " ");
            // Both ad flags are off when AdHelper reports the user as ad-free.
            intent.putExtra("should_show_ads", !AdHelper.isAdFree(context));
            intent.putExtra("show_inter_ad", !AdHelper.isAdFree(context));
            this.adManager.showInterstitial(this, new AdCallback() {
                @Override
                public void onComplete() {
                    SquareArtActivity.this.startActivityForResult(intent,
                            REQUEST_SHARE);
                }
            });
        }
    }

    /**
     * Replaces the cut list's adapter with one built from patterns. With usePhoto true, an
     * add-photo item is inserted at index 0 of the caller's own list, which shifts every position
     * by one. The caller must set showingCutFolders first, because the fall-down layout animation
     * plays only at the file level.
     */
    public final void setupPatternList(final List<PatternItem> patterns, boolean usePhoto) {
        if (usePhoto) {
            patterns.add(0, new PatternItem(R.drawable.add_photo));
        }
        patternAdapter = new PatternAdapter(patterns,
                this, R.layout.item_overlay_pattern);
        patternAdapter.setEditable(false);
        patternAdapter.setHighlightSelected(true);
        patternAdapter.setOnPatternSelectedListener(new PatternAdapter.OnPatternSelectedListener() {
            @Override
            public void onItemClick(PatternItem item, int position) {
                // Every tap goes to onPatternSelected, which interprets the position according to
                // showingCutFolders.
                onPatternSelected(item, position);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        LayoutAnimationController controller = AnimationUtils
                .loadLayoutAnimation(this,
                        R.anim.layout_animation_fall_down);

        // The RecyclerView is looked up again on each call, and a new layout manager and adapter
        // are set on it.
        patternRecycler = this
                .findViewById(R.id.recyclerView_pattern_cut);
        patternRecycler.setLayoutManager(layoutManager);

        if (!showingCutFolders) {
            patternRecycler.setLayoutAnimation(controller);
        }
        patternRecycler.setAdapter(patternAdapter);
        patternRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Removes the eraser overlay and shows the sticker edit options again. With saveChanges true,
     * the erased bitmap becomes the sticker's source and all sticker effects are reset to zero.
     * When no eraser is open it returns at once, which lets myClickHandler call it on every click.
     */
    public final void closeEraserEditor(boolean saveChanges) {
        if (this.eraserView == null) {
            return;
        }

        if (saveChanges) {
            selectedSticker.setStickerSource(this.eraserView.getSourceBitmap());
            selectedSticker.setEffects(0.0F, 0.0F, 0, 0, 0);
        }

        // startEraser hid the sticker by setting its alpha to 0. The alpha is restored from the
        // eraser's value here, before the eraser is dropped.
        selectedSticker.setBitmapAlpha(this.eraserView.getBitmapAlpha());
        eraserLayout.removeView(this.eraserView);
        eraserView = null;
        eraserOptionLayout.setVisibility(View.GONE);
        stickerEditOption.setVisibility(View.VISIBLE);
    }

    /**
     * Inverse of toBlurRadius for the sticker blur seek bar: radius 10 gives progress 40, 25 or
     * more gives 100, and 0 or less gives 0.
     */
    public final int toProgress(final int blur) {
        return blur >= 25 ? 100 : (blur <= 0 ? 0 : blur * 4);
    }

    /**
     * Lists every file under cut/<folder> as an asset-path item and shows the back arrow that
     * leads back to the folder level. An IOException is logged and returns whatever was collected,
     * possibly nothing. backFrameImage is looked up only when the screen opens on the cut tab, so
     * this is only usable from that mode.
     */
    public final List<PatternItem> loadCutFolder(String folder) {
        this.backFrameImage.setVisibility(View.VISIBLE);
        List<PatternItem> patterns = new ArrayList<>();

        try {
            String[] items = this.getAssets().list("cut/" + folder);
            int length = items.length;

            for (int index = 0; index < length; ++index) {
                String item = items[index];
                patterns.add(new PatternItem("cut/" + folder + "/" + item));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return patterns;
    }

    /**
     * Opens the crop tool on the current source, reusing a fragment found by tag. The crop always
     * works on the raw source, never on the effect overlay.
     */
    public void showCropFragment() {
        this.findViewById(R.id.crop_fragment_container).bringToFront();
        this.cropFragment = (CropFragment) this.getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (this.cropFragment == null) {
            this.cropFragment = new CropFragment();
            this.cropFragment.setCropCallback(this.cropCallback);
            this.cropFragment.setBitmap(this.sourceBitmap);
            this.cropFragment.setArguments(this.getIntent().getExtras());
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.crop_fragment_container, this.cropFragment, "crop_fragment")
                    .commitAllowingStateLoss();
        } else {
            this.cropFragment.setCropCallback(this.cropCallback);
            this.cropFragment.setBitmap(this.sourceBitmap);
        }
    }

    /**
     * Sets up the effect fragment once per activity instance. A fragment restored by tag
     * "MY_FRAGMENT" is reused, reset to menu 0 and given the current source. The callback that
     * routes finished effects to the canvas is set in both cases. Pages 3 and 7 of showToolPage
     * call into this fragment, so this must run first; onCreate does that.
     */
    public void showEffectFragment() {
        if (this.effectFragment == null) {
            this.effectFragment = (EffectFragment) this
                    .getSupportFragmentManager().findFragmentByTag(
                            "MY_FRAGMENT");
            if (this.effectFragment == null) {
                this.effectFragment = new EffectFragment();
                this.effectFragment.setEmbedded(true);
                this.effectFragment.setShowHeader(false);
                this.effectFragment.setBitmap(this.sourceBitmap);
                this.effectFragment
                        .setArguments(this.getIntent().getExtras());
                // A plain commit, unlike the crop and blur fragments, which use
                // commitAllowingStateLoss.
                this.getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.square_effect_fragment_container,
                                this.effectFragment, "MY_FRAGMENT").commit();
            } else {
                this.effectFragment.setBitmap(this.sourceBitmap);
                this.effectFragment.setShowHeader(false);
                this.effectFragment.showMenu(0);
            }

            this.effectFragment.setEffectBitmapCallback(new EffectBitmapListener());
        }
    }

    /**
     * Opens a system chooser for any image. If no app can handle it, a toast explains that no
     * gallery is available.
     */
    public void pickImage(final int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        try {
            this.startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                    requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, this.getString(R.string.save_image_lib_no_gallery),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks whether to save before leaving. Yes saves in saveMode, and that task finishes the
     * activity on success. No just closes the dialog. The neutral button finishes without saving.
     */
    public final void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(R.string.square_lib_save_message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                this.getString(R.string.positive_dialog_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        new SaveImageTask()
                                .execute(SquareArtActivity.this.saveMode);
                    }
                });
        builder.setNegativeButton(this.getString(R.string.negative_dialog_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                    }
                });
        builder.setNeutralButton(R.string.square_lib_save_no, new FinishOnClickListener());
        this.alertDialog = builder.create();
        this.alertDialog.show();
    }

    /**
     * Switches the tool flipper to a logical page and highlights the matching footer button.
     * Logical pages map to buttons as follows: 0→0, 1→1, 2→2, 3→5, 4→6, 5→7, 7→3, and 6 means
     * none. Page 7 shares flipper child 3 with page 3 but opens effect menu 1 instead of the
     * adjustments. Each branch highlights its button before any early return, so selecting the
     * page already shown still updates the footer. A null flipper makes the whole call a no-op.
     */
    public void showToolPage(final int page) {
        if (this.toolFlipper != null) {
            // Highlights button 0 first. A later branch then replaces it, so only page 0 and
            // values outside 0..7 keep button 0 lit.
            selectTool(0);
            int displayed = this.toolFlipper.getDisplayedChild();
            // The color container belongs to page 1, so it is hidden whenever the flipper is
            // showing any other child.
            if (displayed != 1) {
                hideColorContainer();
            }

            if (page == 0) {
                if (displayed == 0) {
                    return;
                }

                // Child 0 is the lowest page, so it always slides in from the left.
                this.toolFlipper.setInAnimation(this.slideInLeft);
                this.toolFlipper.setOutAnimation(this.slideOutRight);

                this.toolFlipper.setDisplayedChild(0);
            }

            if (page == 1) {
                selectTool(1);
                if (displayed == 1) {
                    return;
                }

                // Moving up from child 0 slides in from the right; coming down from a higher child
                // slides in from the left.
                if (displayed == 0) {
                    this.toolFlipper.setInAnimation(this.slideInRight);
                    this.toolFlipper.setOutAnimation(this.slideOutLeft);
                } else {
                    this.toolFlipper.setInAnimation(this.slideInLeft);
                    this.toolFlipper.setOutAnimation(this.slideOutRight);
                }

                this.toolFlipper.setDisplayedChild(1);
            }

            if (page == 2) {
                selectTool(2);
                if (displayed == 2) {
                    return;
                }

                this.toolFlipper.setInAnimation(this.slideInRight);
                this.toolFlipper.setOutAnimation(this.slideOutLeft);

                this.toolFlipper.setDisplayedChild(2);
            }

            if (page == 3) {
                selectTool(5);
                // The adjustments view is chosen even when the page is already shown, so tapping
                // the button again resets the fragment's view.
                effectFragment.showAdjustments();
                if (displayed == 3) {
                    return;
                }

                this.toolFlipper.setInAnimation(this.slideInRight);
                this.toolFlipper.setOutAnimation(this.slideOutLeft);

                this.toolFlipper.setDisplayedChild(3);
            }

            if (page == 4) {
                selectTool(6);
                if (displayed == 4) {
                    return;
                }

                this.toolFlipper.setInAnimation(this.slideInRight);
                this.toolFlipper.setOutAnimation(this.slideOutLeft);

                this.toolFlipper.setDisplayedChild(4);
            }

            if (page == 5) {
                selectTool(7);
                if (displayed == 5) {
                    return;
                }

                // Child 6 is the only higher page, so coming from it slides in from the left.
                if (displayed == 6) {
                    this.toolFlipper.setInAnimation(this.slideInLeft);
                    this.toolFlipper.setOutAnimation(this.slideOutRight);
                } else {
                    this.toolFlipper.setInAnimation(this.slideInRight);
                    this.toolFlipper.setOutAnimation(this.slideOutLeft);
                }

                this.toolFlipper.setDisplayedChild(5);
            }

            if (page == 7) {
                selectTool(3);
                // Menu 1 of the effect fragment is opened, and then the flipper moves to the
                // shared child 3.
                effectFragment.showMenu(1);
                if (displayed == 3) {
                    return;
                }

                if (displayed == 2) {
                    this.toolFlipper.setInAnimation(this.slideInLeft);
                    this.toolFlipper.setOutAnimation(this.slideOutRight);
                } else {
                    this.toolFlipper.setInAnimation(this.slideInRight);
                    this.toolFlipper.setOutAnimation(this.slideOutLeft);
                }

                this.toolFlipper.setDisplayedChild(3);
            }

            if (page == 6) {
                // Page 6 never returns early; it only skips the flip when child 6 is already
                // displayed.
                selectTool(-1);
                if (displayed != 6) {
                    this.toolFlipper.setInAnimation(this.slideInRight);
                    this.toolFlipper.setOutAnimation(this.slideOutLeft);

                    this.toolFlipper.setDisplayedChild(6);
                }
            }
        }
    }

    /**
     * Returns to the default tool after the effect fragment leaves its menu. It acts only when the
     * current tool is 3 or 4 and the fragment reports menu 0 or 1. effectFragment must be
     * non-null, because getCurrentMenu is called before the tool check.
     */
    public final void handleEffectState() {
        int menu = this.effectFragment.getCurrentMenu();
        if (this.currentTool != 4 && this.currentTool != 3) {
            return;
        }
        if (menu == 0 || menu == 1) {
            this.showDefaultTool();
        }
    }

    /**
     * Records the tool and moves the highlight to its button. The eight buttons are looked up on
     * first use, in the same order as pinkToolIcons and toolIcons, so index i names the same tool
     * everywhere. tool must be below 8, and -1 only clears the highlight. Example: selectTool(5)
     * after 0 restores button 0 to its pink icon and dark text, then gives button 5 a red
     * background, its white icon and white text.
     */
    public final void selectTool(final int tool) {
        this.currentTool = tool;
        if (this.toolButtons == null) {
            this.toolButtons = new Button[8];
            this.toolButtons[0] = this
                    .findViewById(R.id.button_square_layout);
            this.toolButtons[1] = this
                    .findViewById(R.id.button_square_background);
            this.toolButtons[2] = this
                    .findViewById(R.id.button_square_blur);
            this.toolButtons[3] = this
                    .findViewById(R.id.button_square_frame);
            this.toolButtons[4] = this
                    .findViewById(R.id.button_square_fx);
            this.toolButtons[5] = this
                    .findViewById(R.id.button_square_adj);
            this.toolButtons[6] = this
                    .findViewById(R.id.button_square_cascade);
            this.toolButtons[7] = this
                    .findViewById(R.id.button_pip);
        }

        // Any earlier highlight is undone first, so at most one button is lit at a time.
        if (this.selectedToolIndex >= 0) {
            Button button = this.toolButtons[this.selectedToolIndex];
            button.setBackgroundResource(R.drawable.collage_footer_button);
            button.setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(this,
                            pinkToolIcons[this.selectedToolIndex]), null, null);
            button.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }

        if (tool >= 0) {
            this.toolButtons[tool]
                    .setBackgroundResource(R.color.red_main);
            this.toolButtons[tool].setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    ContextCompat.getDrawable(this,
                            toolIcons[tool]), null, null);
            this.toolButtons[tool].setTextColor(ContextCompat
                    .getColor(this, R.color.white));
        }

        this.selectedToolIndex = tool;
    }

    /**
     * Jumps straight to child 6 with whichever animations showToolPage set last, and clears the
     * highlight.
     */
    public void showDefaultTool() {
        this.toolFlipper.setDisplayedChild(6);
        this.selectTool(-1);
    }

    /**
     * Opens the eraser over the selected sticker, which must be non-null. The sticker's alpha is
     * set to 0 so that only the EraserView's working copy shows. Undo and redo start disabled; the
     * stage listener enables them as history builds up.
     */
    public final void startEraser() {
        eraserView = new EraserView(this, selectedSticker);
        eraserView.setUndoRedoStageChangeListener(eraserStageListener);
        eraserLayout.addView(eraserView);
        selectedSticker.setBitmapAlpha(0);
        eraserOptionLayout.setVisibility(View.VISIBLE);
        stickerEditOption.setVisibility(View.GONE);

        this.findViewById(R.id.btn_eraser_undo).setEnabled(false);
        this.findViewById(R.id.btn_eraser_redo).setEnabled(false);
    }

    /**
     * Returns the asset path of the first file in the first cut folder that can be listed, or null
     * if there is none. The folder names are stored in cutFolders as a side effect. An IOException
     * on one folder moves on to the next. An empty folder makes patterns[0] throw
     * ArrayIndexOutOfBoundsException, which escapes the inner catch, is swallowed by the outer
     * one, and so returns null.
     */
    public final String getFirstCutPath() {
        try {
            String[] folders = this.getAssets().list("cut");
            this.cutFolders = folders;
            if (folders != null && folders.length > 0) {
                for (int index = 0; index < this.cutFolders.length; ++index) {
                    try {
                        String[] patterns = this.getAssets().list(
                                "cut/" + this.cutFolders[index]);
                        return "cut/" + this.cutFolders[index] + "/"
                                + patterns[0];
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ignored) {
            // no usable cut assets
        }
        return null;
    }

    /**
     * Builds the folder-level list: one item per cut folder, showing its first file, with the back
     * arrow hidden. As in getFirstCutPath, an empty folder ends the loop through the outer catch,
     * so later folders are left out. The mapping from position p to cutFolders[p - 1] holds only
     * while every folder up to that point has a file.
     */
    public final List<PatternItem> loadCutPatterns() {
        this.backFrameImage.setVisibility(View.GONE);
        List<PatternItem> patterns = new ArrayList<>();

        try {
            String[] folders = this.getAssets().list("cut");
            this.cutFolders = folders;
            if (folders != null && folders.length > 0) {
                for (int index = 0; index < this.cutFolders.length; ++index) {
                    try {
                        String[] items = this.getAssets().list(
                                "cut/" + this.cutFolders[index]);
                        patterns.add(new PatternItem("cut/" + this.cutFolders[index]
                                + "/" + items[0]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ignored) {
            // no usable cut assets
        }
        return patterns;
    }

    /**
     * INVISIBLE rather than GONE keeps the container's space in the layout, so views placed around
     * it do not shift.
     */
    public final void hideColorContainer() {
        if (this.colorContainer == null) {
            this.colorContainer = this.findViewById(R.id.color_container);
        }

        this.colorContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the GPUImage that applyColorEffect uses and fills the horizontal hair color list.
     * Choosing a color stores the index on the selected sticker and recolors it from the sticker's
     * originalBitmap, so a new color replaces the old one instead of adding to it. The list is
     * only reachable from the sticker edit panel, where selectedSticker is set.
     */
    public final void setupHairColor() {
        imageProcessor = new GPUImage(this);
        RecyclerView hairColorRecycler = findViewById(R.id.rcv_frame_hair_color);

        hairColorAdapter = new HairColorAdapter(this);
        hairColorAdapter.setHighlightSelected(true);
        hairColorAdapter.setOnColorSelectedListener(
                new HairColorAdapter.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(final int index) {
                        SquareArtActivity.this.selectedSticker.setColorStickerIndex(index);
                        SquareArtActivity.this.selectedSticker.setColorBitmap(
                                applyColorEffect(SquareArtActivity.this.selectedSticker.originalBitmap, index));
                    }
                });

        hairColorRecycler.setAdapter(hairColorAdapter);
        hairColorRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        hairColorRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        hairColorRecycler.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Creates a new PatternManager on each call, bound to the color container and color list.
     * colorContainer is passed as it stands, so onCreate looks it up before calling this. Other
     * callers guard with a null check on patternManager.
     */
    public void setupPatternLoader() {
        if (colorRecycler == null) {
            colorRecycler = findViewById(R.id.recyclerView_color);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorRecycler.setLayoutManager(layoutManager);
        }

        patternManager = new PatternManager(this, new PatternLoaderListener(), colorContainer, colorRecycler, flipperBackground, accentColor);

        patternManager.init(this, flipperBackground, accentColor);
    }

    /**
     * Clears the tool page, then opens the sticker library in the shared fragment container.
     * Stickers added from the library receive the same edit-mode listener as those added in code.
     */
    public final void openStickerEditor() {
        showToolPage(6);
        stickerManager.openStickerLibrary(fragmentActivity, stickerContainer, stickerFragmentId, stickerListener);
    }

    /**
     * Handles every editor button. Any open eraser is first closed without saving, and the
     * selected sticker is deselected. The first chain runs canvas transforms and one-off actions.
     * The second chain always runs too, and ids that it does not list fall through to its final
     * branch. So button_crop, for example, also reaches effectFragment.handleClick.
     */
    public void myClickHandler(final View button) {
        this.closeEraserEditor(false);
        if (this.selectedSticker != null) {
            this.selectedSticker.setViewSelected(false);
        }

        int id = button.getId();
        if (id == R.id.nocrop_fit) {
            // applyTransform codes: 0 fits the whole image, 1 fills the frame, 3 rotates left, 2
            // rotates right, 4 mirrors horizontally, 5 mirrors vertically.
            canvasView.applyTransform(0);
        } else if (id == R.id.nocrop_center) {
            canvasView.applyTransform(1);
        } else if (id == R.id.button_straighten_rotate_left) {
            canvasView.applyTransform(3);
        } else if (id == R.id.button_straighten_rotate_right) {
            canvasView.applyTransform(2);
        } else if (id == R.id.button_straighten_flip_horizontal) {
            canvasView.applyTransform(4);
        } else if (id == R.id.button_straighten_flip_vertical) {
            canvasView.applyTransform(5);
        } else if (id == R.id.button_crop) {
            this.showCropFragment();
        } else if (id == R.id.button_square_blur) {
            showToolPage(6);
            this.showBlurFragment();
        } else if (id == R.id.button_square_cascade) {
            // true selects drawMode 2, the cascade of nested blurred rectangles, before the
            // cascade page opens.
            canvasView.setEffect(canvasView.effectLevel, true);
            showToolPage(4);
        } else if (id == R.id.button_save_square_image) {
            // The main save button uses shareMode, so after writing it opens SaveActivity rather
            // than finishing.
            new SaveImageTask().execute(this.shareMode);
        } else if (id == R.id.button_cancel_square_image) {
            this.showCancelDialog();
        } else if (id == R.id.hide_color_container) {
            this.hideColorContainer();
        } else if (id == R.id.button_mirror_text) {
            showToolPage(6);
            if (textManager != null) {
                // Opens the text editor in the shared container, then returns the footer to its
                // default state.
                textManager.openTextEditor(fragmentActivity, stickerContainer, textFragmentId);
            }
            showDefaultTool();
        } else if (id == R.id.button_mirror_sticker) {
            openStickerEditor();
        } else if (id == R.id.button_square_background) {
            this.showToolPage(1);
        }

        if (id == R.id.button_square_layout) {
            this.showToolPage(0);
        } else if (id == R.id.button_square_background) {
            this.showToolPage(1);
        } else if (id == R.id.button_square_adj) {
            this.showToolPage(3);
        } else if (id == R.id.button_square_fx) {
            this.showToolPage(6);
        } else if (id == R.id.button_square_frame) {
            this.showToolPage(7);
        } else if (id == R.id.button_save_square_instagram) {
            new SaveImageTask().execute(this.instagramMode);
        } else if (id == R.id.button_square_screen_mode) {
            // Toggles between a square frame (0) and a frame with the image's aspect ratio (1).
            // The button then advertises the other mode, and the toast names the mode just
            // entered.
            canvasView.toggleCropMode();
            if (screenModeButton == null) {
                screenModeButton = findViewById(R.id.button_square_screen_mode);
            }

            String toastText;
            if (canvasView.cropMode == 0) {
                screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collage_mode_original_pink, 0, 0);
                screenModeButton.setText(R.string.hdr_fx_original);
                toastText = getString(R.string.instagram) + " 1:1";
            } else {
                screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.square_mode_instagram, 0, 0);
                toastText = getString(R.string.hdr_fx_original);
                screenModeButton.setText(R.string.instagram);
            }

            Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        } else if (id == R.id.button_square_pattern_download) {
            // The pattern loader is only created here if it does not exist yet; onCreate normally
            // has created it already.
            if (patternManager == null) {
                this.setupPatternLoader();
            }
        } else if (id == R.id.button_collage_pattern_image) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // PatternManager is told first so that it expects the image arriving through
            // REQUEST_PICK_IMAGE_FOR_BACKGROUND.
            patternManager.onPickImage();
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE_FOR_BACKGROUND);
        } else if (id == R.id.button_pip_cut) {
            this.showToolPage(6);
            // RequestHelper handles permissions and the picker. Its result comes back as
            // REQUEST_PICK_IMAGE_FOR_CUT.
            RequestHelper.pickImage(this, REQUEST_PICK_IMAGE_FOR_CUT);
        } else if (id == R.id.button_pip) {
            this.showToolPage(5);
        } else {
            // Any id not matched above, including some handled in the first chain, is offered to
            // the effect fragment.
            if (this.effectFragment != null) {
                effectFragment.handleClick(id);
            }

            // After the effect fragment cancels or applies, handleEffectState may close its page.
            if (id == R.id.button_lib_cancel
                    || id == R.id.button_apply_filter) {
                this.handleEffectState();
            }
        }
    }

    /**
     * Both must exist: the adapter is made in setupHairColor, and the sticker is set when edit
     * mode starts.
     */
    public final void updateHairColorSelection() {
        if (selectedSticker != null && hairColorAdapter != null) {
            hairColorAdapter.setSelectedIndex(selectedSticker.getColorStickerIndex());
        }
    }

    /**
     * Dispatches on the request code. Apart from the Instagram return, each branch requires
     * RESULT_OK, so a cancelled pick changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INSTAGRAM) {
            this.adManager.showInterstitial(activity, null);
        }

        // A patternManager is made if needed before handing over the result, then page 2 is shown.
        if (requestCode == REQUEST_PICK_IMAGE_FOR_BACKGROUND && resultCode == RESULT_OK) {
            if (this.patternManager == null) {
                this.setupPatternLoader();
            }

            if (this.patternManager != null) {
                this.patternManager.onActivityResult(resultCode, data);
                this.showToolPage(2);
            }
        } else if (requestCode == REQUEST_PICK_IMAGE_FOR_CUT && resultCode == RESULT_OK) {
            // The picked file's orientation is read before handleResult runs, because the callback
            // below forwards pickedOrientation. If reading fails, the previous value stays.
            if (data.getData() != null) {
                String selectedImagePath = FilePathUtils.getPath(this, data.getData());

                try {
                    this.pickedOrientation = ImageUtils.getOrientation(selectedImagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The callback is set before handleResult so that it is in place when the picker
            // reports the image. It then sends the file path and orientation to CutActivity.
            this.cutPicker.setCallback(new ImagePicker.ImagePickerCallback() {
                @Override
                public void onImagePicked() {
                    Intent intent = new Intent(
                            SquareArtActivity.this.getApplicationContext(),
                            CutActivity.class);
                    intent.putExtra("path", SquareArtActivity.this.cutPicker.imagePath);
                    intent.putExtra("orientationImage",
                            SquareArtActivity.this.pickedOrientation);
                    intent.putExtra("from", -2);
                    SquareArtActivity.this.startActivityForResult(intent,
                            REQUEST_CODE_CUT_IMAGE);
                }
            });
            this.cutPicker.handleResult(data);
        } else if (requestCode == REQUEST_CODE_CUT_IMAGE && resultCode == RESULT_OK) {
            try {
                // The cut result is read from temp.png in the app's private files. If the file is
                // missing the error is logged and no sticker is added.
                Bitmap bm = BitmapFactory.decodeStream(openFileInput("temp.png"));
                this.addStickerView(bm, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_PICK_BACKGROUND && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                String selectedImagePath = FilePathUtils.getPath(this, data.getData());

                try {
                    this.pickedOrientation = ImageUtils.getOrientation(selectedImagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The rotate in backgroundPicker's callback relies on pickedOrientation, which was set
            // just above.
            this.backgroundPicker.handleResult(data);
        }
    }

    /**
     * Undoes the innermost open thing first. While the sticker editor is on screen, one sub-panel
     * is closed per press and nothing else happens. Otherwise the first match in this order
     * handles the press: crop, the pattern library, the text library, the text editor, the sticker
     * library, sticker selection, the effect page, blur, the color container, the overlay, and a
     * non-default tool page. Only when none of them match does the save-or-leave dialog appear.
     */
    @Override
    public void onBackPressed() {
        if (this.eraserLayout.isShown()) {
            if (this.transparentLayout.isShown()) {
                this.stickerEditOption.setVisibility(View.VISIBLE);
                this.transparentLayout.setVisibility(View.GONE);
            } else if (this.motionBlurLayout.isShown()) {
                this.stickerEditOption.setVisibility(View.VISIBLE);
                this.motionBlurLayout.setVisibility(View.GONE);
            } else if (this.focalZoomLayout.isShown()) {
                this.stickerEditOption.setVisibility(View.VISIBLE);
                this.focalZoomLayout.setVisibility(View.GONE);
            } else if (this.blurLayout.isShown()) {
                this.stickerEditOption.setVisibility(View.VISIBLE);
                this.blurLayout.setVisibility(View.GONE);
            } else if (this.eraserOptionLayout.isShown()) {
                this.closeEraserEditor(false);
            } else if (this.stickerEditOption.isShown()) {
                if (this.selectedSticker != null) {
                    this.selectedSticker.setViewSelected(false);
                }
            } else if (this.hairColorLayout.isShown()) {
                this.stickerEditOption.setVisibility(View.VISIBLE);
                this.hairColorLayout.setVisibility(View.GONE);
            }
            return;
        }

        // The managers are created if missing so that the close calls below cannot hit null.
        if (this.stickerManager == null) {
            this.stickerManager = new StickerManager();
        }

        if (this.textManager == null) {
            this.textManager = new TextStickerManager();
        }

        if (this.cropFragment != null && this.cropFragment.isVisible()) {
            this.cropFragment.cancel();
        } else if (!PatternManager.closePatternLibrary(this) && !this.textManager.closeTextLibrary(this.fragmentActivity)) {
            if (this.textManager != null && this.textManager.closeTextEditor(this.fragmentActivity)) {
                return;
            }
            if (this.stickerManager != null && this.stickerManager.closeStickerLibrary()) {
                return;
            }
            if (this.stickerContainer != null && TextStickerManager.clearSelection(this.stickerContainer)) {
                return;
            }
            // On the effect page, the fragment gets the first chance to handle back. If it
            // declines, the default tool page returns.
            if (this.toolFlipper.getDisplayedChild() == 3) {
                this.handleEffectState();
                if (!this.effectFragment.handleBack()) {
                    this.showDefaultTool();
                }
            } else if (this.blurFragment != null && this.blurFragment.isVisible()) {
                this.blurFragment.cancel();
            } else if (this.colorContainer.getVisibility() == View.VISIBLE) {
                this.hideColorContainer();
            } else if (this.overlayVisible) {
                this.overlayView.setVisibility(View.INVISIBLE);
                this.overlayVisible = false;
            } else if (this.toolFlipper != null && this.toolFlipper.getDisplayedChild() != 6) {
                this.showToolPage(6);
            } else {
                this.showCancelDialog();
            }
        }
    }

    /**
     * Sets up the whole screen in an order the later steps depend on. The source must be decoded
     * before the canvas view, which reads its size, and the footer height must be set before the
     * canvas too. The color container must be found before setupPatternLoader. The effect fragment
     * must exist before any tool page that calls into it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the no-title feature requested above, this makes the editor full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        flipperBackground = ContextCompat.getColor(this, R.color.item_view_flipper_background);
        accentColor = ContextCompat.getColor(this, R.color.red_main);
        Display display = this.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        float density = this.getResources().getDisplayMetrics().density;
        // Heights in pixels from dp. At density 2.5 the header is 230 px and the footer 350 px.
        this.headerHeight = 92.0F * density;
        this.footerHeight = density * 140.0F;
        this.setContentView(R.layout.activity_square_art);
        Bundle extras = this.getIntent().getExtras();
        // The launch extras must be present; getInt is called on them without a null check.
        int fromFrame = extras.getInt("fromFrame", 0);
        int openTabId = extras.getInt("OpenTab", -1);

        Bitmap bitmap;
        // fromFrame -3 starts from the first cut asset and later adds temp.png as a sticker. Any
        // other non-zero value decodes the "background" file path. 0 decodes "selectedImagePath",
        // scaled to MAX_SIZE and rotated by its orientation.
        if (fromFrame != 0) {
            bitmap = fromFrame == -3 ? loadAssetBitmap(getFirstCutPath())
                    : BitmapFactory.decodeFile(extras.getString("background"));
        } else {
            this.imageOrientation = extras.getInt("orientationImage");
            bitmap = BitmapUtils.decodeScaledBitmap(extras.getString("selectedImagePath"), extras.getInt("MAX_SIZE"), this.imageOrientation);
        }
        this.sourceBitmap = bitmap;

        // Every decode path can yield null. The activity then shows an error and finishes before
        // any view depends on the bitmap.
        if (this.sourceBitmap == null) {
            Toast toast = Toast.makeText(this.context, R.string.square_lib_load_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            this.finish();
            return;
        }

        this.nocropLayout = this.findViewById(R.id.nocrop_main_layout);
        // Created with the full display size. The canvas subtracts the footer and offsets by the
        // header itself.
        this.canvasView = new EditorCanvasView(this, width, height);
        nocropLayout.addView(this.canvasView);
        this.toolFlipper = this.findViewById(R.id.square_view_flipper);
        this.toolFlipper.setDisplayedChild(6);
        this.stickerContainer = this.findViewById(R.id.sticker_view_container);
        // Set before any sticker can be added, so that every child receives its touch-up hook.
        this.stickerContainer.setOnHierarchyChangeListener(new StickerHierarchyListener());
        RecyclerView recyclerView = this.findViewById(R.id.recyclerView_pattern);
        LinearLayoutManager patternLayoutManager = new LinearLayoutManager(this.context);
        patternLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Found before setupPatternLoader, which hands this container to PatternManager.
        this.colorContainer = this.findViewById(R.id.color_container);
        recyclerView.setLayoutManager(patternLayoutManager);
        this.setupPatternLoader();
        recyclerView.setAdapter(this.patternManager.adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.colorRecycler = this.findViewById(R.id.recyclerView_color);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.colorRecycler.setLayoutManager(layoutManager);
        findViewById(R.id.rlt_square_decoration_line).bringToFront();
        final HorizontalScrollView footer = this.findViewById(R.id.square_footer);
        footer.bringToFront();
        // The footer scrolls to its end after 350 ms and back to the start after 1350 ms.
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scrolling to the child's full width is clamped by HorizontalScrollView to its
                // furthest position. Together with the later scroll back, this shows the user that
                // the footer scrolls.
                footer.scrollTo(footer.getChildAt(0).getMeasuredWidth(), 0);
            }
        }, 350L);
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                footer.fullScroll(View.FOCUS_LEFT);
            }
        }, 1350L);
        this.slideInLeft = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left);
        this.slideOutLeft = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_left);
        this.slideInRight = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right);
        this.slideOutRight = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_right);

        // Must precede any showToolPage call for pages 3 or 7, which call into the effect
        // fragment.
        this.showEffectFragment();

        this.bannerContainer = findViewById(R.id.ll_square_sp);
        // Loads the banner into its container and preloads the interstitial that openSaveScreen
        // and the Instagram return show.
        this.adManager.loadBanner(this, bannerContainer, 1, BannerAdUtils.getBannerAdUnit(this));
        this.adManager.loadInterstitial(this.context, BannerAdUtils.getInterstitialAdUnit(this.context));

        // Each bringToFront moves a view to the top of its parent's stacking order, so the last
        // one raised draws uppermost. The sequence below leaves the flipper above the footer,
        // header and sticker layer.
        bannerContainer.bringToFront();
        this.toolFlipper = this.findViewById(R.id.square_view_flipper);
        this.toolFlipper.bringToFront();
        this.blurTextView = this.findViewById(R.id.square_blur_text_view);
        this.nocropBlurSeekBar = this.findViewById(R.id.nocrop_blur_seek_bar);
        this.nocropBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.cascadeBlurSeekBar = this.findViewById(R.id.seekbar_square_cascade_blur);
        this.cascadeBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.cascadeNumberSeekBar = this.findViewById(R.id.seekbar_square_cascade_number);
        this.cascadeNumberSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.stickerContainer.bringToFront();
        this.findViewById(R.id.square_header).bringToFront();
        this.findViewById(R.id.rlt_square_decoration_line_header).bringToFront();
        footer.bringToFront();
        this.toolFlipper.bringToFront();

        // Both ids name the same container, so raising it twice has the effect of raising it once.
        this.findViewById(this.textFragmentId).bringToFront();
        this.textManager = new TextStickerManager();
        this.findViewById(this.stickerFragmentId).bringToFront();
        this.stickerManager = new StickerManager();
        // After recreation, the text and sticker fragments are reattached to the new container and
        // listener.
        if (savedInstanceState != null) {
            if (this.textManager != null) {
                this.textManager.restoreFragments(this.fragmentActivity, this.stickerContainer, this.textFragmentId);
            }

            if (this.stickerManager != null) {
                this.stickerManager.restoreFragments(this.fragmentActivity, this.stickerContainer, this.stickerListener);
            }
        }

        // Builds the initial background, a blur of the source at the default level 14, with
        // drawMode 1.
        if (this.canvasView != null) {
            this.canvasView.setEffect(this.canvasView.effectLevel, false);
        }

        this.stickerEditLayout = findViewById(R.id.fl_sticker_edit);
        this.eraserLayout = findViewById(R.id.fl_eraser_sticker);
        this.stickerEditOption = findViewById(R.id.ll_sticker_edit_option);
        this.eraserOptionLayout = findViewById(R.id.ll_sticker_edit_eraser);
        this.transparentLayout = findViewById(R.id.ll_sticker_edit_transparent);
        this.motionBlurLayout = findViewById(R.id.ll_sticker_edit_motion_blur);
        this.blurLayout = findViewById(R.id.ll_sticker_edit_blur);
        this.focalZoomLayout = findViewById(R.id.ll_sticker_edit_focal_zoom);
        this.opacitySeekBar = findViewById(R.id.seekbar_sticker_opacity);
        this.opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.motionBlurDistanceSeekBar = findViewById(R.id.seekbar_sticker_motion_blur_distance);
        this.motionBlurDistanceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.motionBlurAngleSeekBar = findViewById(R.id.seekbar_sticker_motion_blur_angle);
        this.motionBlurAngleSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.focalZoomHorizontalSeekBar = findViewById(R.id.seekbar_sticker_focal_zoom_horizontal);
        this.focalZoomHorizontalSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.focalZoomVerticalSeekBar = findViewById(R.id.seekbar_sticker_focal_zoom_vertical);
        this.focalZoomVerticalSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.blurSeekBar = findViewById(R.id.seekbar_sticker_blur);
        this.blurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.hairColorLayout = findViewById(R.id.ll_sticker_hair_color);
        this.setupHairColor();

        // OpenTab 1 opens straight into blur. OpenTab 2 enters cut mode: it finds the back arrow,
        // shows the two cut buttons and loads the folder list on page 5. Any other value opens the
        // sticker library while the stored launch count is below 5.
        if (openTabId == 1) {
            showToolPage(6);
            showBlurFragment();
        } else if (openTabId == 2) {
            // backFrameImage is found only in this branch, and loadCutFolder and loadCutPatterns
            // both touch it, so the cut list works only in this mode.
            this.backFrameImage = findViewById(R.id.back_frame);
            findViewById(R.id.button_pip).setVisibility(View.VISIBLE);
            findViewById(R.id.button_pip_cut).setVisibility(View.VISIBLE);
            this.backFrameImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before setupPatternList reads it, so returning to folders
                    // plays no layout animation.
                    showingCutFolders = true;
                    setupPatternList(loadCutPatterns(), true);
                }
            });
            setupPatternList(loadCutPatterns(), true);
            showToolPage(5);
        } else {
            int launchCount = LaunchCounter.getCount(this);
            if (launchCount < 5) {
                LaunchCounter.saveCount(this, launchCount);
                openStickerEditor();
            }
        }

        // In cut-frame mode the cut image is also added as an unplaced sticker, read from temp.png
        // in private files.
        if (fromFrame == -3) {
            try {
                addStickerView(BitmapFactory.decodeStream(openFileInput("temp.png")), false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops ads before the framework's teardown, then frees the bitmaps the screen owns and the
     * effect processor's resources. setSourceBitmap can leave the source, overlay and effect
     * fields pointing to one bitmap, so the same object may be recycled more than once here.
     */
    @Override
    public void onDestroy() {
        if (this.adManager != null) {
            this.adManager.destroy();
        }

        super.onDestroy();
        if (this.sourceBitmap != null) {
            this.sourceBitmap.recycle();
        }

        if (this.canvasView != null) {
            if (this.canvasView.overlayBitmap != null) {
                this.canvasView.overlayBitmap.recycle();
            }

            if (this.canvasView.effectBitmap != null) {
                this.canvasView.effectBitmap.recycle();
            }
        }

        if (this.patternManager != null && this.patternManager.backgroundBitmap != null) {
            this.patternManager.backgroundBitmap.recycle();
        }

        if (this.canvasView != null && this.canvasView.effectProcessor != null) {
            this.canvasView.effectProcessor.release();
        }

        if (this.colorBitmap != null) {
            this.colorBitmap.recycle();
        }
    }

    /**
     * Handles the sticker edit panel. The "done" and "back" buttons return to the options row. The
     * tool buttons open a sub-panel preloaded with the selected sticker's current values, and the
     * eraser buttons act on the open EraserView.
     */
    public void onEditStickerBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_blur_sticker_done:
                stickerEditOption.setVisibility(View.VISIBLE);
                blurLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_eraser_redo:
                eraserView.redo();
                break;
            case R.id.btn_eraser_sticker_done:
                closeEraserEditor(true);
                break;
            case R.id.btn_eraser_undo:
                eraserView.undo();
                break;
            case R.id.btn_focal_zoom_sticker_done:
                stickerEditOption.setVisibility(View.VISIBLE);
                focalZoomLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_frame_hair_color:
                stickerEditOption.setVisibility(View.GONE);
                hairColorLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_frame_hair_color_back:
                stickerEditOption.setVisibility(View.VISIBLE);
                hairColorLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_motion_blur_sticker_done:
                stickerEditOption.setVisibility(View.VISIBLE);
                motionBlurLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_sticker_blur:
                stickerEditOption.setVisibility(View.GONE);
                blurLayout.setVisibility(View.VISIBLE);
                // The sticker stores its blur as a radius; toProgress converts it, so radius 7
                // shows as progress 28.
                blurSeekBar.setProgress(toProgress(selectedSticker.getBlurSticker()));
                break;
            case R.id.btn_sticker_eraser:
                startEraser();
                break;
            case R.id.btn_sticker_eraser_hardness:
                EraserSettingsDialog.show(this, EraserSettingsDialog.EraserSettingType.HARDNESS,
                        (int) eraserView.getBlurRadius(), new EraserSettingsDialog.EraserValueCallback() {
                            @Override
                            public void onValueChanged(int value) {
                                eraserView.setBlurRadius(value);
                            }
                        });
                break;
            case R.id.btn_sticker_eraser_size:
                EraserSettingsDialog.show(this, EraserSettingsDialog.EraserSettingType.SIZE,
                        (int) eraserView.getStrokeWidth(), new EraserSettingsDialog.EraserValueCallback() {
                            @Override
                            public void onValueChanged(int value) {
                                eraserView.setStrokeWidth(value);
                            }
                        });
                break;
            case R.id.btn_sticker_focal_zoom:
                stickerEditOption.setVisibility(View.GONE);
                focalZoomLayout.setVisibility(View.VISIBLE);
                focalZoomHorizontalSeekBar.setProgress(selectedSticker.getFocalZoomHorizontal());
                focalZoomVerticalSeekBar.setProgress(selectedSticker.getFocalZoomVertical());
                break;
            case R.id.btn_sticker_motion_blur: {
                stickerEditOption.setVisibility(View.GONE);
                motionBlurLayout.setVisibility(View.VISIBLE);
                // Motion blur values are kept as floats and shown in tenths. A distance of 2.3
                // becomes progress 23, and the bars then cap at 50, meaning 5.0. setMax is called
                // after setProgress, so a stored value above 5.0 is clamped to 50 at that point.
                int distance = (int) (selectedSticker.getMotionBlurDistance() * 10.0F);
                motionBlurDistanceSeekBar.setProgress(distance);
                motionBlurDistanceSeekBar.setMax(50);
                int angle = (int) (selectedSticker.getMotionBlurAngle() * 10.0F);
                motionBlurAngleSeekBar.setProgress(angle);
                motionBlurAngleSeekBar.setMax(50);
                break;
            }
            case R.id.btn_sticker_transparent:
                stickerEditOption.setVisibility(View.GONE);
                transparentLayout.setVisibility(View.VISIBLE);
                // The opacity bar shows the sticker's alpha directly, with no scaling.
                opacitySeekBar.setProgress(selectedSticker.getBitmapAlpha());
                break;
            case R.id.btn_transparent_sticker_done:
                stickerEditOption.setVisibility(View.VISIBLE);
                transparentLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Ad views are paused before the activity, and onResume resumes them after it.
        if (this.adManager != null) {
            this.adManager.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to RequestHelper, which started the request from the cut button.
        RequestHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Called after onCreate. If the sticker container was not set up, for example because onCreate
     * finished early, the views are found and restacked here before the text state is restored
     * into them.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (this.textManager == null) {
            this.textManager = new TextStickerManager();
        }

        if (this.stickerManager == null) {
            this.stickerManager = new StickerManager();
        }

        if (this.stickerContainer == null) {
            this.stickerContainer = this.findViewById(R.id.sticker_view_container);
            this.stickerContainer.bringToFront();
            View header = this.findViewById(R.id.square_header);
            if (header != null) {
                header.bringToFront();
            }

            this.findViewById(R.id.rlt_square_decoration_line_header).bringToFront();
            this.findViewById(R.id.rlt_square_decoration_line).bringToFront();
            HorizontalScrollView footer = this.findViewById(R.id.square_footer);
            if (footer != null) {
                footer.bringToFront();
            }

            if (this.toolFlipper == null) {
                this.toolFlipper = this.findViewById(R.id.square_view_flipper);
            }

            if (this.toolFlipper != null) {
                this.toolFlipper.bringToFront();
            }
        }

        if (this.textManager != null) {
            this.textManager.restoreState(this.fragmentActivity, savedInstanceState, this.stickerContainer, this.textFragmentId, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adManager != null) {
            this.adManager.resume();
        }
    }

    /**
     * The text overlay state is written into the bundle before the framework saves its own state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (this.textManager == null) {
            this.textManager = new TextStickerManager();
        }

        if (this.textManager != null) {
            this.textManager.saveState(outState, this.stickerContainer, null);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Renders and saves the canvas, then runs the follow-up chosen by the mode passed as
     * params[0]. Without params, requestMode stays 0, which matches none of the three modes, so
     * only the media scan runs after a successful save.
     */
    public class SaveImageTask extends BaseTask<Object, Object, Object> {
        public ProgressDialog progressDialog;
        public int requestMode = 0;
        public String outputPath = null;

        @Override
        public Object doInBackground(final Object... params) {
            if (params != null) {
                this.requestMode = (Integer) params[0];
            }

            // renderAndSave returns null when the JPEG could not be written; onPostExecute checks
            // for that.
            this.outputPath = canvasView.renderAndSave();
            return null;
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = new ProgressDialog(SquareArtActivity.this.context);
            this.progressDialog.setMessage(SquareArtActivity.this.getString(R.string.save_image_lib_saving_message));
            this.progressDialog.show();
        }

        @Override
        public void onPostExecute(final Object result) {
            try {
                // The dialog may belong to a window that is already gone, so any failure while
                // dismissing it is ignored.
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.cancel();
                }
            } catch (Exception ignored) {
                // the dialog may no longer be attached to a window
            }

            ImageUtils.freeMemory(SquareArtActivity.this.context);
            // A failed save shows an error and stops before the mode follow-up and the media scan.
            if (this.outputPath == null) {
                Toast.makeText(SquareArtActivity.this.context,
                        SquareArtActivity.this.getString(R.string.save_image_lib_save_error_message),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // saveMode ends the editor with a toast that names the save directory.
            if (this.requestMode == saveMode) {
                super.onPostExecute(result);
                Toast toast = Toast
                        .makeText(SquareArtActivity.this.context,
                                String.format(
                                        SquareArtActivity.this.getString(R.string.save_image_lib_image_saved_message),
                                        SquareArtActivity.this.getString(R.string.directory)),
                                Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,
                        toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                SquareArtActivity.this.finish();
            } else if (requestMode == instagramMode) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                            .fromFile(new File(this.outputPath)));
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            SquareArtActivity.this.getString(R.string.hashtag_twitter) + " ");
                    // Restricting the intent to Instagram's package makes startActivityForResult
                    // throw when that app is missing. The catch then falls back to SaveActivity.
                    shareIntent.setPackage("com.instagram.android");
                    SquareArtActivity.this.startActivityForResult(shareIntent, REQUEST_INSTAGRAM);
                } catch (Exception e) {
                    Toast toast = Toast
                            .makeText(
                                    SquareArtActivity.this.context,
                                    SquareArtActivity.this.getString(R.string.no_instagram_app),
                                    Toast.LENGTH_LONG);

                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                            toast.getYOffset() / 2);
                    toast.show();

                    openSaveScreen(this.outputPath, false);
                }
            } else if (requestMode == shareMode) {
                openSaveScreen(this.outputPath, true);
            }
            // The constructor connects to the media scanner, and onMediaScannerConnected is also
            // called at once. That call asks for a scan through the static scanFile, so the new
            // JPEG reaches the gallery.
            new MediaScanClient(SquareArtActivity.this, new File(this.outputPath), "image/jpeg")
                    .onMediaScannerConnected();
        }
    }

    /**
     * Receives each bitmap the effect fragment finishes. The bitmap becomes the overlay, drawn
     * over the source with the same imageMatrix.
     */
    public class EffectBitmapListener implements EffectFragment.EffectBitmapCallback {
        @Override
        public void onBitmapReady(final Bitmap bitmap) {
            canvasView.overlayBitmap = bitmap;
            canvasView.postInvalidate();
        }
    }

    /**
     * Connects PatternManager to the canvas background. A color mode or a color selects the flat
     * fill, a pattern tiles a shader, and a picked image becomes a blurred background.
     */
    public class PatternLoaderListener implements PatternManager.PatternLoadCallback {
        @Override
        public void onColorModeSelected() {
            // drawMode 0 paints fillPaint over the whole frame instead of the blurred background.
            SquareArtActivity.this.canvasView.drawMode = 0;
        }

        @Override
        public void onColorSelected(final int color) {
            SquareArtActivity.this.canvasView.setPaintColor(color);
        }

        @Override
        public void onPatternSelected(final int index, final Bitmap pattern) {
            SquareArtActivity.this.canvasView.setPatternBitmap(index, pattern);
        }

        /**
         * A null image does nothing. Otherwise setEffect rebuilds the background from
         * PatternManager's own backgroundBitmap, not from this parameter. At effect level 0 that
         * bitmap is used unblurred; at any other level it is blurred.
         */
        @Override
        public void onImageSelected(final Bitmap bitmap) {
            if (bitmap != null) {
                if (SquareArtActivity.this.canvasView != null
                        && SquareArtActivity.this.canvasView.effectBitmap != null) {
                    SquareArtActivity.this.canvasView.effectBitmap.recycle();
                }

                if (SquareArtActivity.this.canvasView != null) {
                    SquareArtActivity.this.canvasView.setEffect(SquareArtActivity.this.canvasView.effectLevel,
                            false);
                    SquareArtActivity.this.canvasView.drawMode = 1;
                    SquareArtActivity.this.canvasView.invalidate();
                }
            }
        }
    }

    /**
     * Draws the frame and handles touch. The background (flat fill, blurred image, or blurred
     * image plus nested cascade rectangles) is drawn first. The source and overlay follow under
     * imageMatrix, then the snap guides. Last, four masking bands hide everything outside the crop
     * frame. Touch drags the image with one finger; pinch and twist go through the two detectors.
     * Each transform is pushed to the stickers.
     */
    public class EditorCanvasView extends View {
        /**
         * Position of the active pointer at the previous event, used to compute drag deltas.
         */
        public float lastX;
        public float lastY;
        /**
         * Top-left of the crop frame in view pixels, set by layoutImage.
         */
        public int offsetX;
        public int offsetY;
        public Bitmap patternBitmap;
        public Bitmap effectBitmap;
        public BitmapCropper effectProcessor;
        public Bitmap overlayBitmap;
        /**
         * 0 = flat fill or tiled pattern, 1 = blurred background, 2 = blurred background plus
         * cascade rectangles.
         */
        public int drawMode = 0;
        public int effectLevel = 14;
        /**
         * The region of effectBitmap drawn into each cascade rectangle, computed by
         * computeCropRect.
         */
        public Rect effectSourceRect = new Rect();
        /**
         * cascadeRects holds four rectangles, so cascadeNumber must stay between 1 and 4. The
         * cascade seek bar sets it to progress + 1.
         */
        public int cascadeNumber = 4;
        /**
         * Recomputed in every onDraw as a quarter of the crop size; the initial 120 is never used
         * for drawing.
         */
        public float cellWidth = 120.0F;
        public float cellHeight = 120.0F;
        public RectF[] cascadeRects = {new RectF(), new RectF(), new RectF(), new RectF()};
        public PointF centerPoint = new PointF();
        public Paint dashPaint = new Paint();
        public Path horizontalGuideDraw = new Path();
        public Path verticalGuideDraw = new Path();
        /**
         * Degrees within which a twist snaps to a right angle.
         */
        public float snapThreshold = 4.0F;
        public float[] mappedPoint = new float[2];
        /**
         * The detector's angle at the previous rotate event of the current gesture. It is reset to
         * 0 when a pointer lifts.
         */
        public float rotationAngle = 0.0F;
        /**
         * True while a twist is snapped. onDraw shows the dashed center guides only then.
         */
        public boolean snapped;
        /**
         * The pointer that drives dragging; -1 when no finger is down.
         */
        public int activePointerId;
        public float scaleFactor;
        public float[] pointBuffer;
        public RectF imageBounds;
        public RotationDetector.RotationListener rotationListener;
        public float[] matrixValues;
        /**
         * 0 = square frame, 1 = frame with the image's aspect ratio.
         */
        public int cropMode;
        public int viewWidth;
        /**
         * Display height minus the footer. The frame is centered within this height below the
         * header.
         */
        public int usableHeight;
        public int viewHeight;
        public Paint bitmapPaint;
        /**
         * Maps source bitmap coordinates to view coordinates. Dragging, scaling and twisting all
         * post onto it, and stickers follow it through applyMatrixToStickers.
         */
        public Matrix imageMatrix;
        public int cropWidth;
        public int cropHeight;
        /**
         * Size of the current source bitmap. These must be updated whenever the source is
         * replaced, because fitting, hit testing and guides use them.
         */
        public float imageWidth;
        public float imageHeight;
        /**
         * Guide lines kept in bitmap coordinates; onDraw maps them through imageMatrix into the
         * two draw paths.
         */
        public Path verticalGuide, horizontalGuide;
        public RotationDetector rotationDetector;
        public Paint backgroundPaint;
        public Paint highlightPaint;
        /**
         * Places effectBitmap so that it covers the frame; see fitMatrixToView.
         */
        public Matrix effectMatrix;
        /**
         * Paints the frame in drawMode 0, either a solid color or a tiled pattern shader.
         */
        public Paint fillPaint;

        /**
         * Reads the activity's sourceBitmap and footerHeight, so both must be set before the view
         * is built. The constructor also creates the activity's scale detector.
         */
        public EditorCanvasView(final Context context, final int width, final int height) {
            super(context);
            snapped = false;
            activePointerId = -1;
            scaleFactor = 1.0F;
            pointBuffer = new float[2];
            imageBounds = new RectF();
            rotationListener = new RotationDetector.RotationListener() {
                @Override
                public void onRotate(final RotationDetector detector) {
                    // getRotationDegrees returns whole degrees, so the right-angle tests below can
                    // use exact equality.
                    float newAngle = detector.getAngle();
                    final float currentRotation = getRotationDegrees(imageMatrix);
                    // When the image already sits on a right angle and the twist since the last
                    // applied step is under 4 degrees, the event is dropped. rotationAngle is not
                    // updated, so small twists add up against it until they exceed 4. Example:
                    // with rotationAngle 0, a newAngle of 3 is ignored, while 5 goes on to be
                    // applied.
                    if (currentRotation == 0.0F
                            || currentRotation == 90.0F
                            || currentRotation == 180.0F
                            || currentRotation == -180.0F
                            || currentRotation == -90.0F) {
                        if (Math.abs(rotationAngle - newAngle) < snapThreshold) {
                            snapped = true;
                            return;
                        }
                    }

                    // Snap the total rotation to the nearest right angle when close enough
                    if (Math.abs(currentRotation - rotationAngle + newAngle) < snapThreshold) {
                        newAngle = rotationAngle - currentRotation;
                        snapped = true;
                    } else if (Math.abs(90.0F - (currentRotation - rotationAngle + newAngle)) < snapThreshold) {
                        newAngle = rotationAngle + 90.0F - currentRotation;
                        snapped = true;
                    } else if (Math.abs(180.0F - (currentRotation - rotationAngle + newAngle)) < snapThreshold) {
                        newAngle = rotationAngle + 180.0F - currentRotation;
                        snapped = true;
                    } else if (Math.abs(-180.0F - (currentRotation - rotationAngle + newAngle)) < snapThreshold) {
                        newAngle = rotationAngle - 180.0F - currentRotation;
                        snapped = true;
                    } else if (Math.abs(-90.0F - (currentRotation - rotationAngle + newAngle)) < snapThreshold) {
                        newAngle = rotationAngle - 90.0F - currentRotation;
                        snapped = true;
                    } else {
                        snapped = false;
                    }

                    PointF center = getCenterPoint();
                    // The step is the change in detector angle since the last event, applied about
                    // the image's mapped center.
                    imageMatrix.postRotate(rotationAngle - newAngle, center.x, center.y);
                    rotationAngle = newAngle;
                    invalidate();
                }
            };
            matrixValues = new float[9];
            cropMode = 0;
            viewWidth = width;
            // Example: a 1920 px display with a 420 px footer leaves 1500 px.
            this.usableHeight = (int) (height - SquareArtActivity.this.footerHeight);
            this.viewHeight = height;
            this.bitmapPaint = new Paint();
            this.imageMatrix = new Matrix();
            // A placeholder; layoutImage just below sets the real frame size.
            this.cropHeight = this.cropWidth = Math.min(width, height);
            this.imageWidth = SquareArtActivity.this.sourceBitmap.getWidth();
            this.imageHeight = SquareArtActivity.this.sourceBitmap.getHeight();
            this.imageBounds.set(0.0F, 0.0F, imageWidth, imageHeight);
            // The dash scales with the screen: a 1080 px wide view gives 27 px dashes with a 4.5
            // px stroke. The fallback of 5 applies only to a zero width.
            float dashLength = viewWidth / 40.0F;
            if (dashLength <= 0.0F) {
                dashLength = 5.0F;
            }

            float strokeWidth = dashLength / 6.0F;
            if (strokeWidth <= 0.0F) {
                strokeWidth = 5.0F;
            }

            this.dashPaint.setStrokeWidth(strokeWidth);
            this.dashPaint.setPathEffect(new DashPathEffect(new float[]{dashLength,
                    dashLength}, 0.0F));
            this.verticalGuide = new Path();
            this.horizontalGuide = new Path();
            this.layoutImage();
            // The detector is kept on the activity, and onTouchEvent feeds every event to it.
            SquareArtActivity.this.scaleDetector = new ScaleGestureDetector(context,
                    new ScaleListener());
            this.rotationDetector = new RotationDetector(this.rotationListener);
            this.backgroundPaint = new Paint();
            this.backgroundPaint.setColor(ContextCompat.getColor(
                    SquareArtActivity.this, R.color.background_main));
            this.highlightPaint = new Paint();
            this.highlightPaint.setColor(Color.YELLOW);
            this.highlightPaint.setStrokeWidth(20.0F);
            this.effectMatrix = new Matrix();
            this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillPaint.setColor(Color.WHITE);
            this.dashPaint.setStyle(Paint.Style.STROKE);
            this.updateGuideLines();
        }

        /**
         * Returns the negative of the matrix's rotation, rounded to whole degrees. MSKEW_X
         * holds minus the sine, so an image rotated by +30° reads back as -30. 57.29577951308232
         * is 180/π. After a horizontal mirror, an unrotated image reads as 180, because
         * MSCALE_X turns negative.
         */
        public float getRotationDegrees(final Matrix matrix) {
            matrix.getValues(this.matrixValues);
            float skew = matrixValues[Matrix.MSKEW_X];
            float scale = matrixValues[Matrix.MSCALE_X];
            return Math.round(Math.atan2(skew, scale) * 57.29577951308232D);
        }

        /**
         * Switching mode calls layoutImage, which refits the frame and resets imageMatrix, so any
         * pan, zoom or twist is lost. The stickers are then moved to follow.
         */
        public void toggleCropMode() {
            if (this.cropMode == 0) {
                this.cropMode = 1;
            } else {
                this.cropMode = 0;
            }

            this.layoutImage();
            SquareArtActivity.this.applyMatrixToStickers(imageMatrix);
        }

        /**
         * Clears any pattern shader so that the solid color shows.
         */
        public void setPaintColor(final int color) {
            if (this.fillPaint == null) {
                this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }

            this.fillPaint.setShader(null);
            this.fillPaint.setColor(color);
            this.postInvalidate();
        }

        /**
         * Replaces the source with the given region, in bitmap pixels. right and bottom are
         * clamped to the image, while left and top are used as given. A resulting width or height
         * of zero or less changes nothing. Example: image 1000 x 800 with (100, 50, 1200, 700)
         * crops to 900 x 650.
         */
        public void cropImage(int left, int top, int right, int bottom) {
            Bitmap previous = SquareArtActivity.this.sourceBitmap;
            if (right > this.imageWidth) {
                right = (int) this.imageWidth;
            }

            if (bottom > this.imageHeight) {
                bottom = (int) this.imageHeight;
            }

            int cropW = right - left;
            if (cropW > 0) {
                int cropH = bottom - top;
                if (cropH > 0) {
                    // Older platforms go through BitmapCropper; newer ones use
                    // Bitmap.createBitmap.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                        SquareArtActivity.this.sourceBitmap = BitmapCropper.cropBitmap(previous, left, top, cropW,
                                cropH, false);
                    } else {
                        SquareArtActivity.this.sourceBitmap = Bitmap.createBitmap(previous, left, top,
                                cropW, cropH);
                    }

                    // The effect fragment gets the cropped image so that its thumbnails match.
                    SquareArtActivity.this.effectFragment.setBitmap(SquareArtActivity.this.sourceBitmap);
                    SquareArtActivity.this.effectFragment.refreshThumbnails();
                    // Bitmap.createBitmap may return the same object when the region covers the
                    // whole bitmap, so the old bitmap is recycled only if a new one was made.
                    if (previous != SquareArtActivity.this.sourceBitmap) {
                        previous.recycle();
                    }

                    // Size, bounds, layout and guides are all refreshed from the new bitmap before
                    // the final fit.
                    this.imageHeight = SquareArtActivity.this.sourceBitmap.getHeight();
                    this.imageWidth = SquareArtActivity.this.sourceBitmap.getWidth();
                    this.imageBounds.set(0.0F, 0.0F, this.imageWidth, this.imageHeight);
                    this.layoutImage();
                    this.updateGuideLines();
                    this.applyTransform(0);
                }
            }
        }

        /**
         * index -1 restores the plain white fill. A null or recycled pattern is ignored without a
         * redraw. Otherwise the pattern is tiled in both directions across the frame through a
         * shader.
         */
        public void setPatternBitmap(final int index, final Bitmap pattern) {
            if (this.fillPaint == null) {
                this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.fillPaint.setColor(Color.WHITE);
            }

            if (index == -1) {
                this.fillPaint.setShader(null);
                this.fillPaint.setColor(Color.WHITE);
            } else {
                if (pattern == null || pattern.isRecycled()) {
                    return;
                }
                this.patternBitmap = pattern;
                this.fillPaint.setShader(new BitmapShader(this.patternBitmap,
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }

            this.postInvalidate();
        }

        /**
         * Rebuilds the background and sets drawMode to 2 when cascade is true, or to 1 otherwise.
         * The source of the background is PatternManager's background image if one is loaded and
         * not recycled; otherwise it is the photo. Only level 0 with a background image uses that
         * image as it is; every other case is blurred by the processor.
         */
        public void setEffect(final int level, final boolean cascade) {
            if (this.effectProcessor == null) {
                this.effectProcessor = new BitmapCropper();
            }

            if (cascade) {
                this.drawMode = 2;
            } else {
                this.drawMode = 1;
            }

            int newLevel;
            if (SquareArtActivity.this.patternManager != null
                    && SquareArtActivity.this.patternManager.backgroundBitmap != null
                    && !SquareArtActivity.this.patternManager.backgroundBitmap.isRecycled() && level == 0) {
                this.effectBitmap = SquareArtActivity.this.patternManager.backgroundBitmap;
                newLevel = 0;
            } else {
                if (SquareArtActivity.this.patternManager != null && SquareArtActivity.this.patternManager.backgroundBitmap != null
                        && !SquareArtActivity.this.patternManager.backgroundBitmap.isRecycled()) {
                    this.effectBitmap = this.effectProcessor.createBlurBitmap(SquareArtActivity.this,
                            SquareArtActivity.this.patternManager.backgroundBitmap, level);
                } else {
                    this.effectBitmap = this.effectProcessor.createBlurBitmap(SquareArtActivity.this,
                            SquareArtActivity.this.sourceBitmap, level);
                }

                // The processor reports the level it actually used, which is kept as the new
                // effectLevel.
                newLevel = this.effectProcessor.getLastLevel();
            }

            this.effectLevel = newLevel;
            // Both the placement and the cascade source region depend on the new bitmap's size, so
            // they are recomputed before the redraw.
            this.fitMatrixToView(this.effectMatrix, this.effectBitmap.getWidth(),
                    this.effectBitmap.getHeight());
            this.computeCropRect(this.effectBitmap.getWidth(), this.effectBitmap.getHeight());
            this.postInvalidate();
        }

        /**
         * Takes the blur fragment's output as the new source. The caller has already dropped the
         * overlay. The fit in applyTransform(0) uses the updated imageWidth and imageHeight.
         */
        public void replaceImage(final Bitmap bitmap) {
            SquareArtActivity.this.sourceBitmap = bitmap;
            SquareArtActivity.this.effectFragment.setBitmap(bitmap);
            SquareArtActivity.this.effectFragment.refreshThumbnails();
            this.imageHeight = SquareArtActivity.this.sourceBitmap.getHeight();
            this.imageWidth = SquareArtActivity.this.sourceBitmap.getWidth();
            this.applyTransform(0);
        }

        /**
         * Cover fit: the larger of the two ratios makes the bitmap fill the frame, centered, with
         * the excess hanging outside. Example: a 1000 px square frame and a 2000 x 1000 bitmap
         * give scale 1 and dx = offsetX - 500, so 500 px overflow each side.
         */
        public void fitMatrixToView(final Matrix matrix, final float width, final float height) {
            matrix.reset();
            float scale = Math.max(this.cropWidth / width, this.cropHeight / height);
            float dx = this.offsetX + (this.cropWidth - width * scale) / 2.0F;
            float dy = this.offsetY + (this.cropHeight - height * scale) / 2.0F;
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
        }

        /**
         * Maps the image rectangle through imageMatrix and tests the point. mapRect returns an
         * axis-aligned box, so after a twist the hit area is the rotated image's bounding box,
         * which is larger than the image itself.
         */
        public boolean containsPoint(final float x, final float y) {
            this.imageBounds.set(0.0F, 0.0F, this.imageWidth, this.imageHeight);
            this.pointBuffer[0] = x;
            this.pointBuffer[1] = y;
            this.imageMatrix.mapRect(this.imageBounds);
            return this.imageBounds.contains(x, y);
        }

        /**
         * Maps the bitmap's center into view coordinates. The returned PointF is reused and is
         * overwritten by the next call.
         */
        public PointF getCenterPoint() {
            if (this.centerPoint == null) {
                this.centerPoint = new PointF();
            }

            if (this.mappedPoint == null) {
                this.mappedPoint = new float[2];
            }

            this.mappedPoint[0] = this.imageWidth / 2.0F;
            this.mappedPoint[1] = this.imageHeight / 2.0F;
            this.imageMatrix.mapPoints(this.mappedPoint);
            this.centerPoint.set(this.mappedPoint[0], this.mappedPoint[1]);
            return this.centerPoint;
        }

        /**
         * Chooses the part of effectBitmap shown in each cascade rectangle. Mode 0 takes the
         * largest centered square: 1200 x 800 gives (200, 0, 1000, 800). Mode 1 takes the largest
         * centered region with the source image's aspect ratio. For an image ratio of 0.5 and a
         * 1000 x 1000 bitmap that is (250, 0, 750, 1000).
         */
        public void computeCropRect(final float width, final float height) {
            if (this.cropMode == 0) {
                float size = Math.min(width, height);
                int left = (int) ((width - size) / 2.0F);
                int top = (int) ((height - size) / 2.0F);
                this.effectSourceRect.set(left, top, (int) (left + size), (int) (top + size));
                return;
            }

            float imageRatio = this.imageWidth / this.imageHeight;
            int left = 0;
            int right;
            int bottom;
            int top;
            if (imageRatio < width / height) {
                float scaledWidth = imageRatio * height;
                left = (int) ((width - scaledWidth) / 2.0F);
                right = (int) (left + scaledWidth);
                bottom = (int) height;
                top = 0;
            } else {
                float scaledHeight = width / imageRatio;
                top = (int) ((height - scaledHeight) / 2.0F);
                right = (int) width;
                bottom = (int) (top + scaledHeight);
            }
            this.effectSourceRect.set(left, top, right, bottom);
        }

        /**
         * The center is taken before the change, so rotations and mirrors pivot about the image's
         * current visible center. Mode 0 is a contain fit: the smaller ratio shows the whole
         * image. A 2000 x 1000 image in a 1000 px frame gets scale 0.5 and sits 250 px below the
         * frame top. Mode 1 is the cover fit from fitMatrixToView. Unknown modes leave the matrix
         * unchanged but still sync the stickers and redraw.
         */
        public void applyTransform(final int mode) {
            PointF center = this.getCenterPoint();
            if (mode == 0) {
                this.imageMatrix.reset();
                float scale = Math.min(this.cropWidth / this.imageWidth,
                        this.cropHeight / this.imageHeight);
                float dx = this.offsetX + (this.cropWidth - this.imageWidth * scale) / 2.0F;
                float dy = this.offsetY + (this.cropHeight - this.imageHeight * scale) / 2.0F;
                this.imageMatrix.postScale(scale, scale);
                this.imageMatrix.postTranslate(dx, dy);
            } else if (mode == 1) {
                this.fitMatrixToView(this.imageMatrix, this.imageWidth, this.imageHeight);
            } else if (mode == 3) {
                this.imageMatrix.postRotate(-90.0F, center.x, center.y);
            } else if (mode != 2) {
                if (mode == 4) {
                    this.imageMatrix.postScale(-1.0F, 1.0F, center.x, center.y);
                } else if (mode == 5) {
                    this.imageMatrix.postScale(1.0F, -1.0F, center.x, center.y);
                }
            } else {
                this.imageMatrix.postRotate(90.0F, center.x, center.y);
            }

            SquareArtActivity.this.applyMatrixToStickers(this.imageMatrix);
            this.postInvalidate();
        }

        /**
         * Draws the same layers as onDraw into an offscreen bitmap, without the guides and masking
         * bands, plus every sticker and text view, and writes a JPEG. The scale makes the longer
         * frame side equal ImageUtils.getMaxOutputSize's result: a 1000 px frame and a result of
         * 2048 give scale 2.048 and a 2048 px square. If a scaled side rounds to zero or below,
         * the plain frame size is used instead.
         */
        public final String renderAndSave() {
            float maxSide = Math.max(cropHeight, cropWidth);
            float scale = ImageUtils.getMaxOutputSize(SquareArtActivity.this.context, 2048.0F) / maxSide;
            int scaledWidth = (int) (cropWidth * scale);
            int scaledHeight = (int) (cropHeight * scale);
            Bitmap bitmap = Bitmap.createBitmap(scaledWidth > 0 ? scaledWidth : cropWidth,
                    scaledHeight <= 0 ? cropHeight : scaledHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            matrix.reset();
            // Translating by the frame offset before scaling puts the frame's top-left at the
            // output origin, so view coordinates can be drawn unchanged.
            matrix.postTranslate(-this.offsetX, -this.offsetY);
            matrix.postScale(scale, scale);
            canvas.setMatrix(matrix);
            if (this.drawMode == 0) {
                canvas.drawRect(this.offsetX, this.offsetY,
                        this.offsetX + this.cropWidth,
                        this.offsetY + this.cropHeight, this.fillPaint);
            }

            // The cascade uses the rectangles computed by the last onDraw, since only onDraw fills
            // cascadeRects.
            if (this.effectBitmap != null && !this.effectBitmap.isRecycled()
                    && (this.drawMode == 1 || this.drawMode == 2)) {
                canvas.drawBitmap(this.effectBitmap, this.effectMatrix, this.bitmapPaint);
                if (this.drawMode == 2) {
                    for (int index = 0; index < this.cascadeNumber; ++index) {
                        canvas.drawBitmap(this.effectBitmap, this.effectSourceRect, this.cascadeRects[index],
                                this.bitmapPaint);
                    }
                }
            }

            canvas.drawBitmap(SquareArtActivity.this.sourceBitmap, this.imageMatrix,
                    this.bitmapPaint);
            if (this.overlayBitmap != null && !this.overlayBitmap.isRecycled()) {
                canvas.drawBitmap(this.overlayBitmap, this.imageMatrix, this.bitmapPaint);
            }

            // canvas.setMatrix replaces rather than combines, so each child's own matrix is
            // rebuilt with the same offset and scale before drawing.
            for (int index = 0; index < SquareArtActivity.this.stickerContainer.getChildCount(); ++index) {
                Matrix childMatrix = new Matrix();
                View child = SquareArtActivity.this.stickerContainer.getChildAt(index);
                if (child instanceof StickerView) {
                    StickerView stickerView = (StickerView) child;
                    StickerData stickerData = stickerView.getStickerData();
                    childMatrix.set(stickerData.getMatrix());
                    childMatrix.postTranslate(-this.offsetX, -this.offsetY);
                    childMatrix.postScale(scale, scale);
                    canvas.setMatrix(childMatrix);
                    Bitmap stickerBitmap = stickerView.getSavedStickerBitmap();
                    if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                        // The sticker is drawn at its stored left and top under its matrix, using
                        // its own paint so that its alpha carries into the output.
                        canvas.drawBitmap(stickerBitmap, stickerData.left, stickerData.top, stickerView.stickerPaint);
                    }
                } else if (child instanceof TextDecorateView) {
                    TextData textData = ((TextDecorateView) child).getTextData();
                    // A text view with an empty matrix is drawn with only the frame offset and
                    // output scale.
                    if (!textData.isMatrixEmpty()) {
                        childMatrix.set(textData.getMatrix());
                    }

                    childMatrix.postTranslate(-this.offsetX, -this.offsetY);
                    childMatrix.postScale(scale, scale);
                    canvas.setMatrix(childMatrix);
                    TextStickerManager.drawText(canvas, textData, this.viewWidth);
                }
            }

            // The file is named after the current time in milliseconds, in the save directory, and
            // the parent directories are created before writing.
            String path = SavePathUtils.getSaveDirectory(SquareArtActivity.this) + String.valueOf(System.currentTimeMillis()) + ".jpg";
            (new File(path)).getParentFile().mkdirs();

            // JPEG quality is 90. A failed write is logged, and null is returned in place of the
            // path.
            try (OutputStream out = new FileOutputStream(path)) {
                // compress returning false also yields null, so callers treat that the same as an
                // I/O error.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    path = null;
                }
                out.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }

            // The output bitmap is freed whatever the outcome; only the path is returned.
            bitmap.recycle();
            return path;
        }

        /**
         * Builds a cross through the bitmap's center in bitmap coordinates, reaching a fifth of
         * the size past each edge. A 1000 x 500 image gets a vertical line at x = 500 from y =
         * -100 to 600.
         */
        public final void updateGuideLines() {
            this.verticalGuide.reset();
            this.horizontalGuide.reset();
            this.verticalGuide.moveTo(this.imageWidth / 2.0F, -this.imageHeight / 5.0F);
            this.verticalGuide.lineTo(this.imageWidth / 2.0F, this.imageHeight * 6.0F / 5.0F);
            this.horizontalGuide.moveTo(-this.imageWidth / 5.0F, this.imageHeight / 2.0F);
            this.horizontalGuide.lineTo(this.imageWidth * 6.0F / 5.0F, this.imageHeight / 2.0F);
        }

        /**
         * Sizes and places the crop frame and resets imageMatrix to a centered contain fit, which
         * drops user transforms. In mode 0 the frame is a square of the smaller of width and
         * usable height; in mode 1 it is the image scaled to fit that area. Example: 1080 x 1920,
         * footer 420 and header 276 give a 1080 px square at offsetX 0 and offsetY 276 + 210 =
         * 486.
         */
        public void layoutImage() {
            if (this.cropMode == 0) {
                int size = Math.min(this.viewWidth, this.usableHeight);
                this.cropWidth = size;
                this.cropHeight = size;
            } else if (this.cropMode == 1) {
                float fitScale = Math.min(this.viewWidth / this.imageWidth, this.usableHeight / this.imageHeight);
                this.cropWidth = (int) (this.imageWidth * fitScale);
                this.cropHeight = (int) (this.imageHeight * fitScale);
            }
            this.offsetX = Math.abs(this.viewWidth - this.cropWidth) / 2;
            this.offsetY = (int) (SquareArtActivity.this.headerHeight + Math.abs(this.usableHeight - this.cropHeight) / 2);
            float scale = Math.min(this.cropWidth / this.imageWidth, this.cropHeight / this.imageHeight);
            float dx = this.offsetX + (this.cropWidth - this.imageWidth * scale) / 2.0F;
            float dy = this.offsetY + (this.cropHeight - this.imageHeight * scale) / 2.0F;
            this.imageMatrix.reset();
            this.imageMatrix.postScale(scale, scale);
            this.imageMatrix.postTranslate(dx, dy);
            this.updateGuideLines();
            // effectBitmap may be absent or recycled during construction or a swap; the background
            // placement is then left until setEffect.
            if (this.effectBitmap != null && !this.effectBitmap.isRecycled()) {
                this.fitMatrixToView(this.effectMatrix, this.effectBitmap.getWidth(),
                        this.effectBitmap.getHeight());
                this.computeCropRect(this.effectBitmap.getWidth(), this.effectBitmap.getHeight());
            }

            this.invalidate();
        }

        @Override
        public void onDraw(final Canvas canvas) {
            // Integer division: a 1082 px frame gives 270 px cells.
            this.cellWidth = this.cropWidth / 4;
            this.cellHeight = this.cropHeight / 4;
            if (this.drawMode == 0) {
                canvas.drawRect(this.offsetX, this.offsetY,
                        this.offsetX + this.cropWidth,
                        this.offsetY + this.cropHeight, this.fillPaint);
            }

            int index;
            // Each cascade rectangle is inset from the frame by (i + 1) times a step of cell / (n
            // + 1). With a 1080 frame and n = 4, the step is 54 and the insets are 54, 108, 162
            // and 216. The innermost rectangle is drawn last and so lies on top.
            if (this.drawMode == 2) {
                float stepX = this.cellWidth / (this.cascadeNumber + 1);
                float stepY = this.cellHeight / (this.cascadeNumber + 1);

                for (index = 0; index < this.cascadeNumber; ++index) {
                    RectF rect = this.cascadeRects[index];
                    float insetX = (index + 1) * stepX;
                    float insetY = (index + 1) * stepY;
                    rect.set(this.offsetX + insetX, this.offsetY + insetY,
                            this.offsetX + this.cropWidth - insetX, this.offsetY + this.cropHeight - insetY);
                }
            }

            if (this.effectBitmap != null && !this.effectBitmap.isRecycled()
                    && (this.drawMode == 1 || this.drawMode == 2)) {
                canvas.drawBitmap(this.effectBitmap, this.effectMatrix, this.bitmapPaint);
                if (this.drawMode == 2) {
                    for (index = 0; index < this.cascadeNumber; ++index) {
                        canvas.drawBitmap(this.effectBitmap, this.effectSourceRect, this.cascadeRects[index],
                                this.bitmapPaint);
                    }
                }
            }

            canvas.drawBitmap(SquareArtActivity.this.sourceBitmap, this.imageMatrix, this.bitmapPaint);
            if (this.overlayBitmap != null && !this.overlayBitmap.isRecycled()) {
                canvas.drawBitmap(this.overlayBitmap, this.imageMatrix, this.bitmapPaint);
            }

            // The guides follow imageMatrix, so they turn with the image.
            if (this.snapped) {
                this.verticalGuide.transform(this.imageMatrix, this.verticalGuideDraw);
                this.horizontalGuide.transform(this.imageMatrix, this.horizontalGuideDraw);
                canvas.drawPath(this.verticalGuideDraw, this.dashPaint);
                canvas.drawPath(this.horizontalGuideDraw, this.dashPaint);
            }

            // The four background bands are painted last so that any part of the image or
            // background outside the frame is hidden. Stickers live in a separate container and
            // are not covered by them.
            canvas.drawRect(0.0F, 0.0F, this.viewWidth, this.offsetY, this.backgroundPaint);
            canvas.drawRect(this.offsetX, this.offsetY + this.cropHeight, this.viewWidth, this.viewHeight, this.backgroundPaint);
            canvas.drawRect(0.0F, 0.0F, this.offsetX, this.viewHeight, this.backgroundPaint);
            canvas.drawRect(this.offsetX + this.cropWidth, this.offsetY, this.viewWidth, this.viewHeight, this.backgroundPaint);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            // Both detectors see every event before dragging is handled, so a pinch or twist can
            // act on the same events as a drag.
            SquareArtActivity.this.scaleDetector.onTouchEvent(event);
            this.rotationDetector.onTouchEvent(event);
            int action = event.getAction();
            float x, y;
            // The action mask strips the pointer index so that secondary-pointer events match
            // ACTION_POINTER_UP.
            switch (action & MotionEvent.ACTION_MASK) {
                // A touch outside the image's bounding box returns false, which makes the platform
                // stop sending this gesture to the view.
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    if (this.containsPoint(x, y)) {
                        this.lastX = x;
                        this.lastY = y;
                        this.activePointerId = event.getPointerId(0);
                    } else {
                        return false;
                    }
                    break;

                // The drag follows the active pointer by its delta since the last event.
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex = event.findPointerIndex(this.activePointerId);
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);
                    this.imageMatrix.postTranslate(x - this.lastX, y - this.lastY);
                    this.lastX = x;
                    this.lastY = y;
                    break;

                // Lifting the last finger or cancelling hides the guides and clears the active
                // pointer.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.snapped = false;
                    this.activePointerId = -1;
                    break;

                // Hides the guides and resets rotationAngle, so the next twist starts from a fresh
                // reference.
                case MotionEvent.ACTION_POINTER_UP:
                    this.snapped = false;
                    this.rotationAngle = 0.0F;
                    // The action's pointer-index bits carry the index of the pointer that went up.
                    int pointerIndexUp = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    // If the lifted finger was driving the drag, the other of the first two
                    // pointers takes over, with its current position as the new reference.
                    // Example: index 0 lifts while active, so index 1 becomes active.
                    if (event.getPointerId(pointerIndexUp) == this.activePointerId) {
                        int newPointerIndex = pointerIndexUp == 0 ? 1 : 0;
                        this.lastX = event.getX(newPointerIndex);
                        this.lastY = event.getY(newPointerIndex);
                        this.activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
            }

            // Whatever the action, the stickers are moved to follow and the view redraws.
            SquareArtActivity.this.applyMatrixToStickers(this.imageMatrix);
            this.postInvalidate();
            return true;
        }

        public class ScaleListener extends
                ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the change since the last scale event, so the clamp to 0.1..5
                // limits each step, not the total zoom. Scaling pivots on the image center, not on
                // the pinch focus.
                scaleFactor = detector.getScaleFactor();
                // Don't let the object get too small or too large.
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                PointF center = getCenterPoint();
                imageMatrix.postScale(scaleFactor, scaleFactor, center.x, center.y);
                invalidate();
                return true;
            }
        }
    }

    /**
     * Asks the media scanner to index one saved file. The constructor stores the path and MIME
     * type and opens a connection, which is disconnected when a scan completes.
     */
    public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        public String path;
        public String mimeType;
        public MediaScannerConnection connection;

        public MediaScanClient(final Context context, final File file,
                               final String mimeType) {
            this.path = file.getAbsolutePath();
            this.mimeType = mimeType;
            this.connection = new MediaScannerConnection(context, this);
            this.connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // The static scanFile starts its own scan; its completion callback closes this
            // client's connection.
            MediaScannerConnection.scanFile(SquareArtActivity.this,
                    new String[]{this.path}, new String[]{this.mimeType},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            MediaScanClient.this.connection.disconnect();
                        }
                    });
        }

        /**
         * The interface's own completion callback closes the connection as well.
         */
        @Override
        public void onScanCompleted(final String path, final Uri uri) {
            this.connection.disconnect();
        }
    }

    /**
     * The dialog's neutral button: leave the editor without saving.
     */
    public class FinishOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog,
                            final int buttonIndex) {
            activity.finish();
        }
    }

    /**
     * Shared by every seek bar. The two background blur bars update only their label while
     * dragging and rebuild the blur when the finger lifts, because building a blur is heavy. The
     * sticker blur, opacity and cascade count bars apply on each change. Motion blur and focal
     * zoom apply on release.
     */
    public class EditorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            int id = seekBar.getId();
            if (id != R.id.nocrop_blur_seek_bar
                    && id != R.id.seekbar_square_cascade_blur) {
                if (id == R.id.seekbar_square_cascade_number) {
                    // Progress 0 shows one rectangle. The bar's maximum must be at most 3, because
                    // cascadeRects holds four.
                    canvasView.cascadeNumber = progress + 1;
                    canvasView.invalidate();
                } else if (id == R.id.seekbar_sticker_blur) {
                    if (selectedSticker != null) {
                        // Radius is progress / 4, clamped to 0..25 and truncated: progress 43
                        // gives 10.
                        int radius = (int) toBlurRadius(progress);
                        selectedSticker.setBlurSticker(radius);
                    }
                } else if (id == R.id.seekbar_sticker_opacity) {
                    if (selectedSticker != null) {
                        selectedSticker.setBitmapAlpha(progress);
                    }
                }
            } else {
                // The label shows the radius the blur will use, for example 12 for progress 48.
                blurTextView.setText("" + (int) (progress / 4.0F));
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // Release handling. For motion blur and focal zoom, both bars of the pair are read
            // together, so moving either one applies both values.
            int id = seekBar.getId();
            if (id != R.id.nocrop_blur_seek_bar
                    && id != R.id.seekbar_square_cascade_blur) {
                if (id != R.id.seekbar_sticker_motion_blur_distance
                        && id != R.id.seekbar_sticker_motion_blur_angle) {
                    if (id == R.id.seekbar_sticker_focal_zoom_vertical
                            || id == R.id.seekbar_sticker_focal_zoom_horizontal) {
                        if (selectedSticker != null) {
                            selectedSticker.setFocalZoom(focalZoomHorizontalSeekBar.getProgress(), focalZoomVerticalSeekBar.getProgress());
                        }
                    }
                } else if (selectedSticker != null) {
                    // Tenths again: progress 23 and 7 give distance 2.3 and angle 0.7.
                    float distance = motionBlurDistanceSeekBar.getProgress() / 10.0F;
                    float angle = motionBlurAngleSeekBar.getProgress() / 10.0F;
                    selectedSticker.setMotionBlur(distance, angle);
                }
            } else {
                // The two blur bars share one value. Moving either one sets the other to match.
                // That setProgress calls onProgressChanged for the other bar, which only updates
                // the label, so no second blur is built. Only the cascade bar's release keeps
                // cascade mode.
                int progress = seekBar.getProgress();
                float radius = toBlurRadius(progress);
                boolean cascade = id == R.id.seekbar_square_cascade_blur;

                if (cascade) {
                    nocropBlurSeekBar.setProgress(progress);
                } else {
                    cascadeBlurSeekBar.setProgress(progress);
                    blurTextView.setText("" + (int) radius);
                }

                // The radius is truncated and passed as the blur level, for example progress 48
                // gives level 12.
                canvasView.setEffect((int) radius, cascade);
            }
        }
    }

    public class StickerHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
        /**
         * Every child added to the sticker container is cast to DecorateView, and its touch-up
         * hook is set here.
         */
        @Override
        public void onChildViewAdded(final View parent, final View child) {
            ((DecorateView) child).setOnDecorateViewTouchUp(new DecorateTouchListener());
        }

        /**
         * Nothing is needed on removal.
         */
        @Override
        public void onChildViewRemoved(final View parent, final View child) {
        }

        /**
         * When the user lifts a finger from a sticker, its data records the photo's current
         * matrix.
         */
        public class DecorateTouchListener implements
                DecorateView.TouchUpListener {
            @Override
            public void onTouchUp(final DecorateData data) {
                data.setCanvasMatrix(canvasView.imageMatrix);
            }
        }
    }

    /**
     * Results from the blur fragment. Both paths remove the fragment with a plain commit.
     */
    public class BlurListener implements BlurFragment.BlurListener {
        @Override
        public void onCancel() {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(blurFragment)
                    .commit();
        }

        @Override
        public void onBlurApplied(final Bitmap bitmap) {
            // The blurred copy already holds any effect overlay, so the overlay gives way to it.
            canvasView.overlayBitmap = null;
            // The blurred bitmap becomes the new source, the fragment's bitmap reference is
            // dropped, and then the fragment is removed.
            canvasView.replaceImage(bitmap);
            blurFragment.setBitmap(null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(blurFragment)
                    .commit();
        }
    }
}
