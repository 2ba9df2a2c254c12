package com.bramerel.collage.musically.grid.collage;

import android.support.v7.app.AppCompatActivity;

public class SaveActivity extends AppCompatActivity {
}
