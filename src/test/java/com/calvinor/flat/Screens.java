/*
 * Test helpers that find a view by the exact text it shows, using a depth-first search that
 * returns the first match, and that click it. tap() idles the main looper after the click so the
 * work the click posts has run before the caller asserts.
 */
package com.calvinor.flat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

/** Finds and taps views by the text they show, as a person would. */
final class Screens {
    private Screens() {}

    /** The first view below view that shows exactly text, or null. */
    static View find(View view, String text) {
        // contentEquals compares the CharSequence as it is, so the match is exact and
        // case-sensitive. A parent's own text is checked before its children.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing the text, or its nearest clickable parent, and lets the main looper run. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("Nothing shows " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
