/*
 * Binds a list of FrameItem to rows. Row 0 shows a label instead of an image, and the others show
 * their overlay resource. One position is kept as selected and drawn on the accent colour. A click
 * and a direct setSelected call both go through setSelected, which redraws the old and new rows
 * and then reports to the listener.
 */
package com.collage.editor.library.core.frame;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import snowfall.photo.editor.dsa.R;

/**
 * The frame list: item 0 is the "no frame" entry, the others show their overlay. The selected
 * item is highlighted.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder> {

    public interface FrameAdapterListener {
        /**
         * isNext is whatever setSelected received, and row clicks always pass false.
         */
        void onFrameSelected(int position, boolean isNext);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView label;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.frame_item_image);
            label = view.findViewById(R.id.frame_item_label);
        }
    }

    private final List<FrameItem> items;
    private FrameAdapterListener listener;
    /**
     * -1 means no row is selected, so the first setSelected has no old row to redraw.
     */
    private int selected = -1;

    public FrameAdapter(List<FrameItem> items) {
        this.items = items;
    }

    public void setListener(FrameAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights the item at position and tells the listener, passing isNext on.
     */
    public void setSelected(int position, boolean isNext) {
        int old = selected;
        selected = position;
        // Redrawing the old row and the new row keeps exactly one of them highlighted.
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
        if (listener != null) {
            listener.onFrameSelected(position, isNext);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A holder whose row is being removed has no position, and its click is ignored.
                if (position != RecyclerView.NO_POSITION) {
                    setSelected(position, false);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            // Row 0 clears any image left from a recycled row and shows the label.
            holder.image.setImageDrawable(null);
            holder.label.setVisibility(View.VISIBLE);
        } else {
            holder.image.setImageResource(items.get(position).overlayResId);
            holder.label.setVisibility(View.GONE);
        }
        // The accent colour marks the selected row, and the others are reset to transparent
        // because rows are recycled.
        holder.itemView.setBackgroundColor(position == selected
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.red_main) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
