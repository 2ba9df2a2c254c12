package com.collage.lib.editor.core.ads;

/**
 * Told when an ad is done with, or when there was none to show.
 */
public interface AdCallback {
    void onComplete();
}
