package snowfall.photo.editor.dsa;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.drawable.support.SupportDrawables;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void pinned() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("abc_vector_test", c.getResources().getResourceEntryName(SupportDrawables.abc_vector_test));
    }
}
