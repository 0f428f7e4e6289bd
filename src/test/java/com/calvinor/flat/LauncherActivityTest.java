/*
 * Robolectric tests of the launcher's first screen. One checks that an "error" extra is shown
 * alongside the app name. The other renders the title with native graphics and checks that it drew
 * pixels. shows walks the view tree depth-first and matches any TextView whose text contains the
 * string, and GameFilesTest reuses it.
 */
package com.calvinor.flat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    static boolean shows(View view, String text) {
        // Uses contains, not equals, so a longer message that includes the text also matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void launcherShowsTheErrorItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("error", "The game files are incomplete.");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(shows(root, "The game files are incomplete."));
        assertTrue(shows(root, activity.getString(R.string.app_name)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skinScreenDrawsItsTitle() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Descends from the content view through two first children, relying on the title being
        // the first view of the launcher's top column. A layout change there breaks these casts or
        // indexes.
        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        TextView title = (TextView) column.getChildAt(0);
        assertTrue(title.getText().toString().equals(activity.getString(R.string.app_name)) && title.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888);
        title.draw(new Canvas(bitmap));
        int lit = 0;
        // With ARGB_8888 an undrawn bitmap is fully transparent, so every pixel is zero. lit stays
        // 0 only when the title drew nothing.
        for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) != 0) lit++;
        assertNotEquals(0, lit);
    }
}
