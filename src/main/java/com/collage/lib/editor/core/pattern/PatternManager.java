package com.collage.lib.editor.core.pattern;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.collage.lib.editor.core.adapter.PatternAdapter;
import com.collage.lib.editor.core.sticker.PatternItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import snowfall.photo.editor.dsa.R;

/**
 * The background list of the square editor: item 0 opens the colour panel, the others are the
 * pattern tiles under assets/pattern/; a picture picked in the gallery can be the background too.
 */
public class PatternManager {

    public interface PatternLoadCallback {
        void onColorModeSelected();

        void onColorSelected(int color);

        void onPatternSelected(int index, Bitmap pattern);

        void onImageSelected(Bitmap bitmap);
    }

    /**
     * The colours of the colour panel.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFFF44336, 0xFFE91E63,
            0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF00BCD4, 0xFF4CAF50, 0xFFCDDC39, 0xFFFFEB3B,
            0xFFFF9800, 0xFF795548};

    /**
     * Longer side of a picked background picture.
     */
    private static final int MAX_BACKGROUND_SIZE = 1024;

    public RecyclerView.Adapter adapter;
    public Bitmap backgroundBitmap;

    private final Activity activity;
    private final PatternLoadCallback callback;
    private final LinearLayout colorContainer;
    private final RecyclerView colorRecycler;
    private boolean pickingImage;

    public PatternManager(Activity activity, PatternLoadCallback callback, LinearLayout colorContainer,
                          RecyclerView colorRecycler, int itemBackground, int accentColor) {
        this.activity = activity;
        this.callback = callback;
        this.colorContainer = colorContainer;
        this.colorRecycler = colorRecycler;
    }

    /**
     * Builds the pattern list (colour mode, then the asset tiles) and the colour list, whose
     * swatches are ringed in itemBackground, the picked one in accentColor.
     */
    public void init(Activity activity, int itemBackground, int accentColor) {
        final List<PatternItem> items = new ArrayList<>();
        items.add(new PatternItem(R.drawable.pattern_color_mode));
        try {
            String[] names = activity.getAssets().list("pattern");
            Arrays.sort(names);
            for (String name : names) {
                items.add(new PatternItem("pattern/" + name));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final PatternAdapter patterns = new PatternAdapter(items, activity, R.layout.item_overlay_pattern);
        patterns.setHighlightSelected(true);
        patterns.setOnPatternSelectedListener(new PatternAdapter.OnPatternSelectedListener() {
            @Override
            public void onItemClick(PatternItem item, int position) {
                patterns.setSelectedIndex(position);
                // Colours and patterns both fill the crop area, which the colour mode turns on.
                callback.onColorModeSelected();
                if (position == 0) {
                    colorContainer.setVisibility(View.VISIBLE);
                } else {
                    callback.onPatternSelected(position - 1, item.loadBitmap(PatternManager.this.activity));
                }
            }
        });
        adapter = patterns;
        colorRecycler.setAdapter(new ColorAdapter(itemBackground, accentColor));
    }

    /**
     * Marks that the next result is a gallery picture for the background.
     */
    public void onPickImage() {
        pickingImage = true;
    }

    /**
     * With a picture picked after onPickImage, decodes it into backgroundBitmap and hands it to
     * the callback.
     */
    public void onActivityResult(int resultCode, Intent data) {
        boolean picked = pickingImage;
        pickingImage = false;
        if (!picked || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = decode(data.getData());
        if (bitmap == null) {
            return;
        }
        if (backgroundBitmap != null && backgroundBitmap != bitmap) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = bitmap;
        callback.onImageSelected(bitmap);
    }

    /**
     * Hides the colour panel when it is open; says whether it was.
     */
    public static boolean closePatternLibrary(FragmentActivity activity) {
        View panel = activity.findViewById(R.id.color_container);
        if (panel == null || panel.getVisibility() != View.VISIBLE) {
            return false;
        }
        panel.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * The picture at uri, its longer side cut down by powers of two to about MAX_BACKGROUND_SIZE;
     * null when it does not decode.
     */
    private Bitmap decode(Uri uri) {
        ContentResolver resolver = activity.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int longer = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inMutable = true;
            options.inSampleSize = 1;
            while (longer / (options.inSampleSize * 2) >= MAX_BACKGROUND_SIZE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Round swatches of COLORS; a click reports the colour and rings it.
     */
    private class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int ringColor;
        private final int selectedRingColor;
        private int selected = -1;

        ColorAdapter(int ringColor, int selectedRingColor) {
            this.ringColor = ringColor;
            this.selectedRingColor = selectedRingColor;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            float density = parent.getResources().getDisplayMetrics().density;
            View swatch = new View(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(Math.round(40 * density),
                    Math.round(40 * density));
            params.setMargins(Math.round(4 * density), Math.round(4 * density), Math.round(4 * density),
                    Math.round(4 * density));
            swatch.setLayoutParams(params);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(swatch) {
            };
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selected = position;
                    notifyDataSetChanged();
                    callback.onColorSelected(COLORS[position]);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            float density = holder.itemView.getResources().getDisplayMetrics().density;
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(COLORS[position]);
            circle.setStroke(Math.round(3 * density), position == selected ? selectedRingColor : ringColor);
            holder.itemView.setBackground(circle);
        }

        @Override
        public int getItemCount() {
            return COLORS.length;
        }
    }
}
