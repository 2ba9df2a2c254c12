/*
 * Shows a caller-owned list of PatternItem as tiles inflated from the given layout, each drawing
 * its own thumbnail. A click either removes the tile from that same list while editable is on, or
 * reports the item and its position to the listener. A selected index and a highlight switch
 * decide which tile gets the accent background.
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

import com.collage.lib.editor.core.sticker.PatternItem;

import java.util.List;

import snowfall.photo.editor.dsa.R;

/**
 * A horizontal list of pattern tiles, each a thumbnail of a PatternItem; the selected one can be
 * framed in the accent colour.
 */
public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.ViewHolder> {

    public interface OnPatternSelectedListener {
        /**
         * position is the tile's adapter position at the moment of the click.
         */
        void onItemClick(PatternItem item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image_pattern);
        }
    }

    private final List<PatternItem> items;
    /**
     * The tile layout inflated for every row. It must contain the image_pattern view.
     */
    private final int layoutId;
    private final int highlightColor;
    /**
     * Off by default, so clicks are reported until setEditable(true).
     */
    private boolean editable;
    private boolean highlightSelected;
    /**
     * -1 means no tile is framed.
     */
    private int selectedIndex = -1;
    private OnPatternSelectedListener listener;

    public PatternAdapter(List<PatternItem> items, Context context, int layoutId) {
        this.items = items;
        this.layoutId = layoutId;
        this.highlightColor = ContextCompat.getColor(context, R.color.red_main);
    }

    /**
     * In edit mode a click removes the tile from the list instead of reporting it.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Whether the selected tile is framed in the accent colour.
     */
    public void setHighlightSelected(boolean highlight) {
        this.highlightSelected = highlight;
        notifyDataSetChanged();
    }

    public void setOnPatternSelectedListener(OnPatternSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the tile at index as the selected one (-1 for none).
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // 3 dp of padding, rounded to pixels: at density 2.5 that is 7.5, which becomes 8 px.
        int pad = Math.round(3 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A tile that is being removed has no position, and its click is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (editable) {
                    // The item is removed from the list passed to the constructor, so the caller's
                    // list shrinks too.
                    items.remove(position);
                    notifyItemRemoved(position);
                } else if (listener != null) {
                    listener.onItemClick(items.get(position), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item puts its own thumbnail into the image view.
        items.get(position).showIn(holder.image);
        boolean framed = highlightSelected && position == selectedIndex;
        // Rows are recycled, so a tile that is not framed is reset to transparent.
        holder.itemView.setBackgroundColor(framed ? highlightColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
