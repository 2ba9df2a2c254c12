/*
 * Builds one row more than ColorEffects.colors holds: row 0 is the original and row n shows colour
 * n - 1 as a solid swatch. Clicking a row stores it as the selected index, rebinds every row and
 * then reports the index. The frame around the selected row is drawn only while highlighting is
 * switched on.
 */
package com.collage.lib.editor.core.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.collage.lib.editor.core.common.ColorEffects;

import snowfall.photo.editor.dsa.R;

/**
 * The hair colour list: item 0 is the original (no colour), item n is ColorEffects.colors[n - 1].
 */
public class HairColorAdapter extends RecyclerView.Adapter<HairColorAdapter.ViewHolder> {

    public interface OnColorSelectedListener {
        /**
         * The index follows the rows: 0 is the original, and any other n stands for
         * ColorEffects.colors[n - 1].
         */
        void onColorSelected(int index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView swatch;

        public ViewHolder(View view) {
            super(view);
            swatch = view.findViewById(R.id.hair_color_swatch);
        }
    }

    private final int highlightColor;
    private boolean highlightSelected;
    private OnColorSelectedListener listener;
    /**
     * Starts at 0, the original.
     */
    private int selectedIndex;

    public HairColorAdapter(Context context) {
        highlightColor = ContextCompat.getColor(context, R.color.red_main);
    }

    /**
     * Whether the selected item gets a coloured frame.
     */
    public void setHighlightSelected(boolean highlight) {
        highlightSelected = highlight;
        // Rebinds every row, so the frame appears or disappears at once.
        notifyDataSetChanged();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hair_color, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (position == 0) {
            holder.swatch.setImageResource(R.drawable.hair_color_original);
            holder.swatch.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.swatch.setImageDrawable(null);
            // The swatch shows the colour at full strength.
            holder.swatch.setBackgroundColor(ColorEffects.colors[position - 1] | 0xFF000000);
        }
        holder.itemView.setBackgroundColor(highlightSelected && position == selectedIndex ? highlightColor : Color.TRANSPARENT);
        // The listener is set again on each bind. It reads the row's position at click time and
        // stores it before calling the listener, so the listener and getSelected-style reads see
        // the new index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedIndex(holder.getLayoutPosition());
                if (listener != null) {
                    listener.onColorSelected(selectedIndex);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra row for the original.
        return ColorEffects.colors.length + 1;
    }
}
