/*
 * One test that is configured entirely by system properties. It builds an activity from an intent,
 * replays taps by label, follows the activity starts those taps cause within the app, prints the
 * visible texts, and renders the screen to a PNG. The local activity variable is replaced each
 * time a start is followed, so later taps and the final output use the newest screen. The root
 * searched for each tap is a showing dialog if there is one, otherwise the activity window.
 * settle() runs after every step so that background threads and posted callbacks have finished
 * first.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the host's part. Runs an activity (start.activity, LauncherActivity unless
 * named) with start.extras ("key=value;..."), taps the views whose text is in start.tap ("A|B|..."),
 * prints the texts the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Both must be in place before the activity is built, because its setup may read shared
        // storage or the keystore.
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage
        AndroidKeyStoreProvider.install(); // the device's keystore
        String name = System.getProperty("start.activity", "LauncherActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                name.contains(".") ? name : "com.calvinor.flat." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Each pair is split at its first '=', so a value may itself contain '='. Pairs without
        // '=', or starting with it, are skipped. For example "a=1;b=true" gives string extra a="1"
        // and boolean extra b=true.
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        // The pattern escapes '|' because split() takes a regular expression. An empty property
        // gives one empty label, which is skipped.
        for (String label : System.getProperty("start.tap", "").split("\\|")) {
            if (label.isEmpty()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog covers the activity, so the label is looked for in the dialog
            // first.
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            View target = find(root, label);
            if (target == null) throw new AssertionError("Nothing shows \"" + label + "\"");
            System.out.println("> tap " + label);
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            settle();
            Intent next;
            // Follows starts to screens in the app's own package, each built in turn.
            // shadowOf(activity) is re-read after every build, so a start made by the new screen
            // is followed too. The first start with no component or with another package ends the
            // loop.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Dialog open = ShadowDialog.getLatestDialog();
                // A dialog of the old screen would otherwise still count as showing and be picked
                // as the root for the next tap.
                if (open != null && open.isShowing()) open.dismiss();
                activity = Robolectric.buildActivity(nextType, next).setup().get();
                settle();
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(shown);
        View decor = activity.getWindow().getDecorView();
        // Math.max(1, …) is needed because createBitmap rejects a width or height of zero, which
        // an unlaid decor view can have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        if (shown != decor) {
            Canvas canvas = new Canvas(bitmap);
            // The dialog is drawn centred over the activity. For example, an 822 px wide decor
            // (411dp at xhdpi) and a 700 px dialog give an x offset of 61 px.
            canvas.translate((decor.getWidth() - shown.getWidth()) / 2f, (decor.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + png.getAbsolutePath());
    }

    /**
     * 20 rounds of idling the main looper and sleeping 50 ms, about 1 s in total, then a last idle
     * to deliver what the final sleep produced.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String label) {
        // A hidden view returns before recursing, so its whole subtree is skipped, unlike in
        // Screens.find.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        // Matches icon-only views by their content description. A null description becomes null,
        // and equals(null) is false.
        if (label.equals(view.getContentDescription() == null ? null : view.getContentDescription().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts of visible TextViews are printed in tree order. A TextView with no text prints
            // its content description in brackets instead.
            if (text != null && text.length() > 0) System.out.println(text);
            else if (view.getContentDescription() != null) System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
