/*
 * Shows the saved picture and the folder name passed in the starting intent, and shares the
 * picture with the passed message through the system chooser. Ads appear only when the intent sets
 * their flags, and the ad manager is destroyed with the activity.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.collage.lib.editor.core.ads.BannerAdManager;
import com.collage.lib.editor.core.ads.BannerAdUtils;
import com.collage.lib.editor.core.picker.BitmapUtils;

import java.io.File;

import snowfall.photo.editor.dsa.R;

/**
 * Shows a saved picture and the folder it went to, and shares it with the given message.
 */
public class SaveActivity extends AppCompatActivity {

    /**
     * The size passed to the decoder for the preview.
     */
    private static final int PREVIEW_SIZE = 1024;

    /**
     * Created with the activity and released in onDestroy.
     */
    private final BannerAdManager adManager = new BannerAdManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        Intent intent = getIntent();
        // The share button captures these intent extras, so sharing uses the values the activity
        // started with.
        final String imagePath = intent.getStringExtra("imagePath");
        final String message = intent.getStringExtra("twitter_message");

        ((ImageView) findViewById(R.id.save_image))
                .setImageBitmap(BitmapUtils.decodeScaledBitmap(imagePath, PREVIEW_SIZE, 0));
        ((TextView) findViewById(R.id.save_folder))
                .setText(getString(R.string.save_lib_saved_to, intent.getStringExtra("folder")));
        findViewById(R.id.save_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(imagePath, message);
            }
        });

        // Both ad flags default to false, so an intent without them shows no ads.
        if (intent.getBooleanExtra("should_show_ads", false)) {
            adManager.loadBanner(this, (LinearLayout) findViewById(R.id.save_ad_layout), 1,
                    BannerAdUtils.getBannerAdUnit(this));
        }
        if (intent.getBooleanExtra("show_inter_ad", false)) {
            adManager.loadInterstitial(this, BannerAdUtils.getInterstitialAdUnit(this));
            // The interstitial is shown right after it is asked to load.
            adManager.showInterstitial(this, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Ads are released before the activity's own teardown.
        adManager.destroy();
        super.onDestroy();
    }

    /**
     * Offers the picture, with the message, to the apps that take an image.
     */
    private void share(String imagePath, String message) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        // The picture is passed as a file Uri built from the path.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        share.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(share, getString(R.string.save_lib_share)));
    }
}
