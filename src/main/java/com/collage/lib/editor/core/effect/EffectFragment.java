package com.collage.lib.editor.core.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.collage.editor.library.core.effect.EffectParams;

import snowfall.photo.editor.dsa.R;

/**
 * Puts an effect, a frame and brightness / contrast / saturation on a bitmap, all with colour
 * matrices and plain drawing. Full screen it shows its own preview, a header with cancel and apply,
 * and tabs for its menus (0 the effects, 1 the frames, 2 the adjustments); embedded it shows the menu
 * its activity picks and hands every change on to the EffectBitmapCallback. Its buttons call the
 * activity's myClickHandler, which forwards their ids to handleClick.
 */
public class EffectFragment extends Fragment {

    private static final int MENU_EFFECTS = 0;
    private static final int MENU_FRAMES = 1;
    private static final int MENU_ADJUST = 2;
    private static final int THUMB_SIZE = 112;
    private static final String KEY_EMBEDDED = "effect_embedded";

    public interface EffectCallback {
        void onCancel();

        void onApply(Bitmap bitmap, EffectParams params);
    }

    public interface EffectBitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private boolean embedded;
    private boolean showHeader = true;
    private Bitmap bitmap;
    /** The params shown, and those last applied (what cancel and back return to). */
    private EffectParams params = new EffectParams();
    private EffectParams applied = new EffectParams();
    private int menu = MENU_EFFECTS;
    private EffectCallback effectCallback;
    private EffectBitmapCallback bitmapCallback;
    /** Thumbnails of the bitmap for menu 0 and 1, made when first shown. */
    private Bitmap[][] thumbnails = new Bitmap[2][];
    private Bitmap thumbnailSource;

    private View root;
    private ImageView preview;
    private RecyclerView list;
    private View adjustLayout;
    private SeekBar[] bars;
    private final ItemAdapter adapter = new ItemAdapter();

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
        updateViews();
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        updateViews();
    }

    /**
     * The bitmap to work on; the thumbnails follow it on refreshThumbnails.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updatePreview();
    }

    /**
     * Shows the effects list (0) or the frames list (1).
     */
    public void showMenu(int menu) {
        this.menu = menu;
        updateViews();
    }

    /**
     * Shows the brightness, contrast and saturation bars.
     */
    public void showAdjustments() {
        showMenu(MENU_ADJUST);
    }

    /**
     * 0 the effects list, 1 the frames list, 2 the adjustments.
     */
    public int getCurrentMenu() {
        return menu;
    }

    /**
     * Cancel drops the changes since the last apply, apply keeps them (full screen: hands the
     * result and a copy of the params to the EffectCallback); the tabs switch menus.
     */
    public void handleClick(int id) {
        if (id == R.id.button_lib_cancel) {
            revert();
            if (effectCallback != null) {
                effectCallback.onCancel();
            }
        } else if (id == R.id.button_apply_filter) {
            applied = new EffectParams(params);
            if (effectCallback != null && bitmap != null) {
                effectCallback.onApply(render(bitmap, params), new EffectParams(params));
            }
        } else if (id == R.id.button_effect_list) {
            showMenu(MENU_EFFECTS);
        } else if (id == R.id.button_effect_frames) {
            showMenu(MENU_FRAMES);
        } else if (id == R.id.button_effect_adjust) {
            showAdjustments();
        }
    }

    /**
     * Full screen, back from the frames or adjustments goes to the effects list (true). Otherwise
     * there is nothing to step back from: the changes since the last apply are dropped (false).
     */
    public boolean handleBack() {
        if (!embedded && menu != MENU_EFFECTS) {
            showMenu(MENU_EFFECTS);
            return true;
        }
        revert();
        return false;
    }

    /**
     * Remakes the thumbnails from the current bitmap.
     */
    public void refreshThumbnails() {
        thumbnails = new Bitmap[2][];
        thumbnailSource = null;
        adapter.notifyDataSetChanged();
    }

    public void setEffectBitmapCallback(EffectBitmapCallback callback) {
        this.bitmapCallback = callback;
    }

    /**
     * Starts on bitmap with a copy of params (the last applied ones) and the effects list.
     */
    public void load(Bitmap bitmap, EffectParams params) {
        this.bitmap = bitmap;
        this.params = new EffectParams(params);
        this.applied = new EffectParams(params);
        this.menu = MENU_EFFECTS;
        updatePreview();
        refreshThumbnails();
        updateViews();
    }

    public void setEffectCallback(EffectCallback callback) {
        this.effectCallback = callback;
    }

    /**
     * The mode survives recreation; the activities set the rest again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            embedded = savedInstanceState.getBoolean(KEY_EMBEDDED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_EMBEDDED, embedded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_effect, container, false);
        preview = root.findViewById(R.id.effect_preview);
        list = root.findViewById(R.id.effect_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        adjustLayout = root.findViewById(R.id.effect_adjust_layout);
        bars = new SeekBar[]{(SeekBar) root.findViewById(R.id.seekbar_effect_brightness),
                (SeekBar) root.findViewById(R.id.seekbar_effect_contrast),
                (SeekBar) root.findViewById(R.id.seekbar_effect_saturation)};
        SeekBar.OnSeekBarChangeListener listener = new AdjustListener();
        for (SeekBar bar : bars) {
            bar.setOnSeekBarChangeListener(listener);
        }
        updateViews();
        updatePreview();
        return root;
    }

    /**
     * Back to the applied params.
     */
    private void revert() {
        params = new EffectParams(applied);
        changed();
    }

    /**
     * After params changed: the views follow, and embedded the result goes to the activity (the
     * bitmap itself when the params change nothing).
     */
    private void changed() {
        updateViews();
        updatePreview();
        if (embedded && bitmapCallback != null && bitmap != null) {
            boolean plain = params.effect == 0 && params.frame == 0 && params.brightness == 0
                    && params.contrast == 0 && params.saturation == 0;
            bitmapCallback.onBitmapReady(plain ? bitmap : render(bitmap, params));
        }
    }

    private void updatePreview() {
        if (preview != null && !embedded && bitmap != null) {
            preview.setImageBitmap(render(bitmap, params));
        }
    }

    /**
     * Header, preview, tabs and menus for the mode and menu; the bars and list follow params.
     */
    private void updateViews() {
        if (root == null) {
            return;
        }
        View bar = root.findViewById(R.id.effect_menu_bar);
        root.findViewById(R.id.effect_header).setVisibility(showHeader ? View.VISIBLE : View.GONE);
        bar.findViewById(R.id.button_lib_cancel).setVisibility(showHeader ? View.GONE : View.VISIBLE);
        bar.findViewById(R.id.button_apply_filter).setVisibility(showHeader ? View.GONE : View.VISIBLE);
        int tabs = embedded ? View.GONE : View.VISIBLE;
        bar.findViewById(R.id.button_effect_list).setVisibility(tabs);
        bar.findViewById(R.id.button_effect_frames).setVisibility(tabs);
        bar.findViewById(R.id.button_effect_adjust).setVisibility(tabs);
        preview.setVisibility(tabs);
        list.setVisibility(menu == MENU_ADJUST ? View.GONE : View.VISIBLE);
        adjustLayout.setVisibility(menu == MENU_ADJUST ? View.VISIBLE : View.GONE);
        bars[0].setProgress(params.brightness + 100);
        bars[1].setProgress(params.contrast + 100);
        bars[2].setProgress(params.saturation + 100);
        adapter.notifyDataSetChanged();
    }

    /**
     * src with the params' colour matrix, then their frame, as a new bitmap of the same size.
     */
    private static Bitmap render(Bitmap src, EffectParams p) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix(p)));
        canvas.drawBitmap(src, 0, 0, paint);
        if (p.frame > 0) {
            // The frame covers the area between the edges and an inner (rounded) rectangle.
            float border = Math.max(1, Math.min(w, h) / 16f);
            float radius = p.frame == 3 ? border * 3 : 0;
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, w, h, Path.Direction.CW);
            path.addRoundRect(new RectF(border, border, w - border, h - border), radius, radius, Path.Direction.CW);
            Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            framePaint.setColor(p.frame == 2 ? Color.BLACK : Color.WHITE);
            canvas.drawPath(path, framePaint);
        }
        return out;
    }

    /**
     * The effect's matrix followed by saturation, contrast (around mid grey) and brightness.
     */
    private static ColorMatrix colorMatrix(EffectParams p) {
        ColorMatrix matrix = new ColorMatrix();
        switch (p.effect) {
            case 1:
                matrix.setSaturation(0);
                break;
            case 2:
                matrix.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0});
                break;
            case 3:
                matrix.set(linear(-1, 255, 255, 255));
                break;
            case 4:
                matrix.set(linear(1, 40, 0, -40));
                break;
            case 5:
                matrix.set(linear(1, -40, 0, 40));
                break;
            default:
                break;
        }
        ColorMatrix adjust = new ColorMatrix();
        adjust.setSaturation((p.saturation + 100) / 100f);
        matrix.postConcat(adjust);
        float scale = (p.contrast + 100) / 100f;
        float shift = 128 * (1 - scale) + p.brightness * 1.28f;
        matrix.postConcat(new ColorMatrix(linear(scale, shift, shift, shift)));
        return matrix;
    }

    /**
     * Each channel times scale plus its own shift; alpha kept.
     */
    private static float[] linear(float scale, float red, float green, float blue) {
        return new float[]{scale, 0, 0, 0, red, 0, scale, 0, 0, green, 0, 0, scale, 0, blue, 0, 0, 0, 1, 0};
    }

    /**
     * Thumbnail of item index of menu 0 or 1: a small copy of the bitmap with that effect or frame.
     */
    private Bitmap thumbnail(int menu, int index, int count) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (thumbnails[menu] == null) {
            thumbnails[menu] = new Bitmap[count];
        }
        if (thumbnailSource == null) {
            float scale = (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            thumbnailSource = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        if (thumbnails[menu][index] == null) {
            EffectParams p = new EffectParams();
            if (menu == MENU_EFFECTS) {
                p.effect = index;
            } else {
                p.frame = index;
            }
            thumbnails[menu][index] = render(thumbnailSource, p);
        }
        return thumbnails[menu][index];
    }

    /**
     * The effects or frames of the menu shown, the chosen one marked; a click chooses.
     */
    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private String[] names() {
            return getResources().getStringArray(menu == MENU_FRAMES ? R.array.effect_frame_names : R.array.effect_names);
        }

        @Override
        public int getItemCount() {
            return menu == MENU_ADJUST || !isAdded() ? 0 : names().length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (menu == MENU_FRAMES) {
                        params.frame = position;
                    } else {
                        params.effect = position;
                    }
                    changed();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String[] names = names();
            ((TextView) holder.itemView.findViewById(R.id.effect_item_name)).setText(names[position]);
            ((ImageView) holder.itemView.findViewById(R.id.effect_item_image))
                    .setImageBitmap(thumbnail(menu, position, names.length));
            int chosen = menu == MENU_FRAMES ? params.frame : params.effect;
            holder.itemView.setBackgroundColor(position == chosen
                    ? getResources().getColor(R.color.red_main) : Color.TRANSPARENT);
        }
    }

    /**
     * A bar moved by the user sets its adjustment (progress 100 is 0).
     */
    private class AdjustListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            int value = progress - 100;
            if (bar == bars[0]) {
                params.brightness = value;
            } else if (bar == bars[1]) {
                params.contrast = value;
            } else {
                params.saturation = value;
            }
            changed();
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }
}
