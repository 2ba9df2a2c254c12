package com.collage.lib.editor.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.collage.lib.editor.core.sticker.PatternItem;

import java.util.List;

public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.ViewHolder> {

    public interface OnPatternSelectedListener {
        void onItemClick(PatternItem item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public PatternAdapter(List<PatternItem> items, Context context, int layoutId) {
    }

    public void setEditable(boolean editable) {
    }

    public void setHighlightSelected(boolean highlight) {
    }

    public void setOnPatternSelectedListener(OnPatternSelectedListener listener) {
    }

    public void setSelectedIndex(int index) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
