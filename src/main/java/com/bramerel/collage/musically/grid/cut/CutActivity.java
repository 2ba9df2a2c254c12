/*
 * Loads a picture from the path and orientation in the intent, shows it fitted in a TraceView, and
 * records one finger trace over it. Done maps the trace back to picture pixels, cuts that area out
 * with transparency around the traced shape, and writes it to a private temp.png before returning
 * RESULT_OK. Cancel returns RESULT_CANCELED, and a picture that fails to load ends the activity
 * with a message.
 */
package com.bramerel.collage.musically.grid.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.collage.lib.editor.core.picker.BitmapUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import snowfall.photo.editor.dsa.R;

/**
 * Cuts a part out of a picture: the user traces around it with a finger, and Done writes the
 * traced part, transparent around it, to temp.png in the app's files.
 */
public class CutActivity extends AppCompatActivity {

    /**
     * The size passed to the decoder, with the orientation extra.
     */
    private static final int MAX_SIZE = 1024;

    private TraceView traceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);
        Bundle extras = getIntent().getExtras();
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(extras.getString("path"), MAX_SIZE,
                extras.getInt("orientationImage"));
        // A picture that does not decode shows the error and ends the activity before any view is
        // built.
        if (bitmap == null) {
            Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        traceView = new TraceView(this, bitmap);
        ((FrameLayout) findViewById(R.id.cut_container)).addView(traceView);

        findViewById(R.id.cut_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.cut_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    /**
     * Writes the traced part and returns RESULT_OK. With nothing traced it writes nothing and
     * shows the hint.
     */
    private void done() {
        // cut returns null when the trace covers nothing of the picture, so the user sees the hint
        // and stays on this screen.
        Bitmap part = traceView.cut();
        if (part == null) {
            Toast.makeText(this, R.string.cut_lib_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // MODE_PRIVATE replaces any earlier temp.png. try-with-resources closes the stream, and a
        // write error leaves the activity open with no result set.
        try (FileOutputStream out = openFileOutput("temp.png", MODE_PRIVATE)) {
            part.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The part is recycled only after it has been written.
        part.recycle();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows the picture fitted in the view and the path the finger traces over it.
     */
    private static class TraceView extends View {
        private final Bitmap bitmap;
        /**
         * Maps picture pixels to view pixels. onSizeChanged sets it, and cut inverts it.
         */
        private final Matrix matrix = new Matrix();
        private final Path trace = new Path();
        private final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TraceView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            tracePaint.setStyle(Paint.Style.STROKE);
            tracePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            tracePaint.setColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // CENTER fits the whole picture, keeps its aspect ratio and centres it. A 1000x500
            // picture in a 500x500 view is scaled by 0.5 to 500x250, with its top at y = 125.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, matrix, null);
            canvas.drawPath(trace, tracePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch discards the previous trace and starts over.
                    trace.reset();
                    trace.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    trace.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    trace.lineTo(event.getX(), event.getY());
                    // Closing joins the last point to the first, so the trace encloses an area.
                    trace.close();
                    break;
                default:
                    // Other actions are consumed without a redraw.
                    return true;
            }
            invalidate();
            return true;
        }

        /**
         * The traced part of the picture, cropped to the trace's bounds within the picture, or
         * null when the trace encloses nothing of it.
         */
        Bitmap cut() {
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            // Works on a copy moved into picture coordinates, so the trace on screen is untouched.
            Path path = new Path(trace);
            path.transform(inverse);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // A trace with no area, such as a tap, gives null.
            if (bounds.isEmpty()) {
                return null;
            }
            Rect area = new Rect();
            // roundOut grows the bounds to whole pixels, and intersect clips them to the picture.
            // A trace wholly outside the picture gives null.
            bounds.roundOut(area);
            if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                return null;
            }
            Bitmap part = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(part);
            // Shifts drawing so that the area's top-left corner lands at the part's origin.
            canvas.translate(-area.left, -area.top);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The path is filled opaque first. SRC_IN then keeps the picture only where the path
            // left pixels, so everything outside the trace stays transparent.
            canvas.drawPath(path, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return part;
        }
    }
}
