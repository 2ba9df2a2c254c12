package snowfall.photo.editor.dsa;

import android.app.Activity;
import android.content.Intent;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Not a test: the README's start command. It opens an editor in Robolectric on -Dphoto, through its
 * real onCreate with the extras its callers send, and writes its window to -Dout as PNG.
 * -Deditor is frame or square; -Dposition (frame) and -Dtab (square) are optional.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchEditor {

    @Test
    public void launch() throws Exception {
        String photo = new File(System.getProperty("photo")).getAbsolutePath();
        File out = new File(System.getProperty("out", "editor.png")).getAbsoluteFile();
        Intent intent;
        Class<? extends Activity> type;
        if ("square".equals(System.getProperty("editor"))) {
            intent = Editors.squareIntent(photo);
            intent.putExtra("OpenTab", Integer.parseInt(System.getProperty("tab", "-1")));
            intent.putExtra("MAX_SIZE", 1200);
            type = SquareArtActivity.class;
        } else {
            intent = Editors.frameIntent(photo);
            intent.putExtra("MAX_SIZE", 1200);
            if (System.getProperty("position") != null) {
                intent.putExtra("selected_position", Integer.parseInt(System.getProperty("position")));
            }
            type = FrameActivity.class;
        }
        Activity activity = Editors.start(type, intent);
        if (activity.isFinishing()) {
            throw new IllegalStateException("The editor closed: " + photo + " is no picture it can open");
        }
        Editors.write(Editors.screen(activity), out);
        System.out.println("Wrote " + out);
    }
}
