/*
 * TextStickerManager adds this fragment under TAG and hands it the container the text goes into.
 * Done reads the input and, unless it is blank, adds it through TextStickerManager.addText. Both
 * buttons then call close, which hides the keyboard and removes the fragment at once.
 */
package com.collage.lib.editor.core.decorate;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import snowfall.photo.editor.dsa.R;

/**
 * Where a text is typed. Done adds a non-empty text to the sticker container; done and cancel
 * close the editor.
 */
public class TextEditorFragment extends Fragment {
    /**
     * openTextEditor looks the editor up by this tag and reuses it instead of adding a second one.
     */
    static final String TAG = "text_editor";

    /**
     * This is not saved, so after a recreation it stays null until restoreFragments sets it again.
     */
    private ViewGroup textContainer;

    void setTextContainer(ViewGroup container) {
        textContainer = container;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_editor, parent, false);
        final EditText input = view.findViewById(R.id.text_editor_input);
        view.findViewById(R.id.text_editor_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String words = input.getText().toString();
                // Whitespace-only input counts as empty, but the words that are added keep their
                // spaces.
                if (words.trim().length() > 0) {
                    TextStickerManager.addText(textContainer, words);
                }
                close();
            }
        });
        view.findViewById(R.id.text_editor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    /**
     * Hides the keyboard and removes the editor.
     */
    void close() {
        // getView is null once the view is gone, and then the keyboard step is skipped.
        View view = getView();
        if (view != null) {
            InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // commitNow removes the editor synchronously, so a lookup right after this no longer finds
        // it.
        getFragmentManager().beginTransaction().remove(this).commitNow();
    }
}
