/*
 * Lists the asset names once when the view is created, sorts them, and hands them to an adapter
 * that decodes each picture as its cell binds. StickerManager sets the manager field after adding
 * or finding the fragment.
 */
package com.collage.lib.editor.core.sticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Arrays;

import snowfall.photo.editor.dsa.R;

/**
 * The sticker library: a grid of the pictures under assets/stickers. A tap hands the picture's
 * asset path to the StickerManager that opened (or bound) it.
 */
public class StickerLibraryFragment extends Fragment {
    /**
     * StickerManager adds the fragment under this tag and finds it again by this tag after
     * recreation.
     */
    static final String TAG = "StickerLibraryFragment";
    private static final String ASSET_DIR = "stickers";
    private static final int COLUMNS = 4;

    /**
     * Package-private so StickerManager can bind itself; while it is null, taps do nothing.
     */
    StickerManager manager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = (RecyclerView) inflater.inflate(R.layout.fragment_sticker_library, container, false);
        grid.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        String[] names;
        try {
            names = getContext().getAssets().list(ASSET_DIR);
        } catch (IOException e) {
            // An unreadable folder gives an empty grid instead of failing.
            names = new String[0];
        }
        // Sorted by name, so cells keep the same order on every creation.
        Arrays.sort(names);
        grid.setAdapter(new StickerAdapter(names));
        return grid;
    }

    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] names;

        StickerAdapter(String[] names) {
            this.names = names;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // For example stickers/heart.png, the form decodeAsset reads; the picture is decoded
            // on every bind, with no cache.
            final String path = ASSET_DIR + "/" + names[position];
            ((ImageView) holder.itemView).setImageBitmap(StickerManager.decodeAsset(getContext(), path));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time, so a manager bound after the bind still gets the pick.
                    if (manager != null) {
                        manager.onStickerPicked(path);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
