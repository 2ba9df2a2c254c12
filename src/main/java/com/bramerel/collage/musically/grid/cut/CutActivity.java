package com.bramerel.collage.musically.grid.cut;

import android.support.v7.app.AppCompatActivity;

public class CutActivity extends AppCompatActivity {
}
