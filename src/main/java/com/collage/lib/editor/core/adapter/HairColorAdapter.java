package com.collage.lib.editor.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class HairColorAdapter extends RecyclerView.Adapter<HairColorAdapter.ViewHolder> {

    public interface OnColorSelectedListener {
        void onColorSelected(int index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public HairColorAdapter(Context context) {
    }

    public void setHighlightSelected(boolean highlight) {
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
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
