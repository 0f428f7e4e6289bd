/*
 * Builds the launcher's themed views from one set of colours resolved per screen. A Skin is made
 * by of(), which reads the saved appearance, resolves its colours on the activity's own theme and
 * paints the window background; preview() resolves an unsaved appearance on a copied theme
 * instead. Every factory method then reads the same final colour fields, so views made by one Skin
 * all share its palette and accent. screen() is the usual entry point: it replaces the content
 * view, and later views are added to the column it returns.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

/** The launcher's UI kit: colours from the chosen palette and accent, and the common views. */
final class Skin {

    static final Typeface MONO = Typeface.MONOSPACE;
    /**
     * Fixed text shades that do not come from the palette, so they stay the same across palettes
     * and accents.
     */
    private static final int TEXT = 0xFFE6EAED, SECONDARY = 0xFF8D99A3, MUTED = 0xFF5B666F;

    final Activity activity;
    final int accent, BG, SURFACE, RAISED, EDGE, LINE;
    private final String franchise;

    private Skin(Activity activity, String franchise, LauncherAppearance appearance, boolean live) {
        this.activity = activity;
        this.franchise = franchise;
        // An explicit accent style (nonzero) wins. Otherwise the franchise chooses, and any other
        // id, null included, falls to the Garry's Mod accent, since equals on the literal never
        // throws.
        int accentStyle = appearance.accent.style != 0 ? appearance.accent.style
                : "portal".equals(franchise) ? R.style.Accent_Portal
                : "half_life".equals(franchise) ? R.style.Accent_HalfLife : R.style.Accent_GarrysMod;
        Resources.Theme theme;
        // A live skin changes the activity's own theme, so the styles stay applied to it; a
        // preview styles a copy, leaving the running screen's colours untouched.
        if (live) {
            theme = activity.getTheme();
        } else {
            theme = activity.getResources().newTheme();
            theme.setTo(activity.getTheme());
        }
        // The palette is applied first and the accent second, both forced, so where both set an
        // attribute the accent's value wins.
        theme.applyStyle(appearance.palette.style, true);
        theme.applyStyle(accentStyle, true);
        // The order of this attribute array fixes the indices 0 to 4 read below; each literal is
        // the fallback used when the theme leaves that attribute unset.
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.colorBackground,
                android.R.attr.colorAccent, R.attr.launcherSurface, R.attr.launcherEdge, R.attr.launcherLine});
        BG = values.getColor(0, 0xFF1B1F23);
        accent = values.getColor(1, 0xFF2D9CFF);
        SURFACE = values.getColor(2, 0xFF252A2F);
        EDGE = values.getColor(3, 0xFF343B42);
        LINE = values.getColor(4, 0xFF2C3238);
        values.recycle();
        // RAISED is SURFACE moved 6% toward white; with the fallback surface, the red channel 0x25
        // = 37 becomes round(37 + 218 × 0.06) = 50.
        RAISED = mix(SURFACE, 0xFFFFFFFF, 0.06f);
    }

    /** The skin of a screen, from the saved appearance; the franchise picks the default accent. */
    static Skin of(Activity activity, String franchiseId) {
        // Reads the "settings" preferences each time, so a new screen picks up the last saved
        // appearance.
        LauncherAppearance appearance = LauncherAppearance.read(
                activity.getSharedPreferences("settings", Context.MODE_PRIVATE));
        Skin skin = new Skin(activity, franchiseId, appearance, true);
        // Painting the decor view too means any area the content does not cover shows the same
        // background.
        activity.getWindow().getDecorView().setBackgroundColor(skin.BG);
        return skin;
    }

    /** A skin for an unsaved appearance; the live activity keeps its theme. */
    Skin preview(LauncherAppearance appearance) {
        return new Skin(activity, franchise, appearance, false);
    }

    /**
     * Blends blue (shift 0), green (8) and red (16) on their own and forces the alpha to opaque.
     * With amount from 0 to 1, each channel lies between the two inputs.
     */
    private static int mix(int from, int to, float amount) {
        int result = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xFF, b = (to >> shift) & 0xFF;
            result |= Math.round(a + (b - a) * amount) << shift;
        }
        return result;
    }

    /**
     * Converts dp to whole pixels by rounding, so at a density of 2.0, dp(3) gives 6 and dp(1.3)
     * gives 3.
     */
    int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }

    /**
     * Full-width, wrap-height parameters whose only spacing is a gap above, for stacking views in
     * a vertical column.
     */
    LinearLayout.LayoutParams below(float gapDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(gapDp);
        return params;
    }

    /** Pads a view by the system bars and the display cutout, on top of its own padding. */
    static void fitSystemBars(View view) {
        // The view's own padding is captured once. Each insets pass then sets padding from that
        // base instead of adding the bars again on every dispatch.
        final int left = view.getPaddingLeft(), top = view.getPaddingTop(),
                right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            // From API 30 the cutout is added to the bars. Older releases use the combined
            // system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            } else {
                v.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                        right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so children still receive them.
            return insets;
        });
        // Asks for an insets pass now, since the listener would otherwise wait for the next
        // dispatch.
        view.requestApplyInsets();
    }

    static ScrollView scroller(Context context) {
        ScrollView scroll = new ScrollView(context);
        // Fill-viewport stretches short content to the full height of the scroll view.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(true);
        return scroll;
    }

    /** A vertical column that is at most maxWidth pixels wide. */
    static class Column extends LinearLayout {
        private final int maxWidth;

        Column(Context context, int maxWidth) {
            super(context);
            this.maxWidth = maxWidth;
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The width is clamped only when the offered size exceeds maxWidth, and the parent's
            // mode is kept. A 1000 px offer with a 680 px cap measures at 680; a smaller offer
            // passes through unchanged.
            int width = MeasureSpec.getSize(widthSpec);
            if (width > maxWidth) widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthSpec));
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Replaces the activity's content with a scrolling screen and returns its column, which
     * starts with the title and the intro.
     */
    LinearLayout screen(String title, String intro) {
        ScrollView scroll = scroller(activity);
        scroll.setBackgroundColor(BG);
        // 680 dp caps line length on wide displays. The CENTER_HORIZONTAL gravity below centres
        // the narrower column.
        Column column = new Column(activity, dp(680));
        column.setPadding(dp(20), dp(20), dp(20), dp(24));
        column.addView(heading(title, 24));
        // A null or empty intro adds nothing, so the title is then the column's only child.
        if (intro != null && !intro.isEmpty()) column.addView(text(intro, 14, SECONDARY), below(6));
        ScrollView.LayoutParams params = new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(column, params);
        activity.setContentView(scroll);
        // Insets go on the scroll view, so its content scrolls clear of the system bars.
        fitSystemBars(scroll);
        return column;
    }

    TextView heading(String value, float sp) {
        TextView view = text(value, sp, TEXT);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    TextView text(String value, float sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    TextView label(String value, int color) {
        TextView view = text(value, 14, color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    View section(String title) {
        // toUpperCase() with no argument uses the default locale.
        TextView view = text(title.toUpperCase(), 12, SECONDARY);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setLetterSpacing(0.08f);
        view.setPadding(0, dp(12), 0, dp(2));
        return view;
    }

    TextView tag(String value, int color) {
        TextView view = text(value, 12, color);
        view.setPadding(dp(8), dp(2), dp(8), dp(2));
        // A 999 dp radius is far larger than the tag's height, which gives it fully rounded ends;
        // the border takes the text colour.
        view.setBackground(rounded(RAISED, 999, color));
        return view;
    }

    private GradientDrawable rounded(int fill, float radiusDp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border, so a fully transparent colour can never be used as a
        // border here.
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    /** A padded card on the surface colour, marked on its left with the given colour. */
    LinearLayout panel(int edgeColor) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable mark = new GradientDrawable();
        mark.setColor(edgeColor);
        // Layer 1, the mark, is drawn over the rounded card and pinned to its left edge, full
        // height and 3 dp wide.
        LayerDrawable background = new LayerDrawable(new android.graphics.drawable.Drawable[] {
                rounded(SURFACE, 10, EDGE), mark});
        background.setLayerGravity(1, Gravity.LEFT | Gravity.FILL_VERTICAL);
        background.setLayerWidth(1, dp(3));
        panel.setBackground(background);
        panel.setPadding(dp(16), dp(14), dp(16), dp(14));
        return panel;
    }

    LinearLayout row(String title, String detail, View trailing, Runnable onClick) {
        return row(null, title, detail, trailing, onClick);
    }

    LinearLayout row(View leading, String title, String detail, View trailing, Runnable onClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(rounded(SURFACE, 8, 0));
        if (leading != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(12);
            row.addView(leading, params);
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = label(title, TEXT);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        if (detail != null) texts.addView(text(detail, 13, SECONDARY));
        // Zero width with weight 1 gives the text column all the space left over, which keeps the
        // trailing view at the right edge.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (trailing != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp(12);
            row.addView(trailing, params);
        }
        // With no action the row is made non-clickable, so it shows no press feedback.
        if (onClick != null) row.setOnClickListener(v -> onClick.run());
        else row.setClickable(false);
        return row;
    }

    /** Highlights a row that a selection holds. */
    void selected(LinearLayout row, boolean chosen) {
        // The unselected background matches the one row() sets, so toggling a row back restores
        // its first look. A chosen row is filled 18% of the way toward the accent, with an accent
        // border.
        row.setBackground(chosen ? rounded(mix(SURFACE, accent, 0.18f), 8, accent) : rounded(SURFACE, 8, 0));
    }

    Button primary(String value, Runnable onClick) {
        Button button = button(value, onClick);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundTintList(ColorStateList.valueOf(accent));
        return button;
    }

    Button secondary(String value, Runnable onClick) {
        Button button = button(value, onClick);
        // State lists match the first entry that fits, so the disabled entry must come before the
        // empty catch-all.
        button.setTextColor(new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {MUTED, TEXT}));
        button.setBackgroundTintList(ColorStateList.valueOf(RAISED));
        return button;
    }

    private Button button(String value, Runnable onClick) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        // onClick is required, because a null action would throw on the first click.
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    TextView link(String value, Runnable onClick) {
        TextView view = text(value, 14, accent);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    ToggleButton toggle(boolean checked) {
        ToggleButton toggle = new ToggleButton(activity);
        toggle.setChecked(checked);
        toggle.setTextOn("On");
        toggle.setTextOff("Off");
        // setChecked ran before the custom texts were set, so the current label is set here to
        // match them.
        toggle.setText(checked ? "On" : "Off");
        toggle.setTextColor(TEXT);
        toggle.setBackgroundTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]}, new int[] {accent, EDGE}));
        return toggle;
    }

    CheckBox check(String value) {
        CheckBox check = new CheckBox(activity);
        check.setText(value);
        check.setTextColor(TEXT);
        check.setButtonTintList(ColorStateList.valueOf(accent));
        return check;
    }

    /** A text field; the first argument is its hint. */
    EditText input(String hint, int inputType) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setBackgroundTintList(ColorStateList.valueOf(accent));
        return input;
    }

    Spinner spinner(List<String> items) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(TEXT);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setBackgroundTintList(ColorStateList.valueOf(accent));
        return spinner;
    }

    /** One choice of a segmented control; active segments are filled with the accent. */
    TextView segment(String value, boolean active, Runnable onClick) {
        TextView view = text(value, 14, active ? 0xFFFFFFFF : TEXT);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setBackground(rounded(active ? accent : RAISED, 6, 0));
        // The selected state mirrors active, so state-aware drawables and accessibility can see
        // the current choice.
        view.setSelected(active);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    ProgressBar progress() {
        // The horizontal style makes a determinate bar; the progress uses the accent and the track
        // uses EDGE.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(accent));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(EDGE));
        return bar;
    }

    /** A small delete control. */
    View trash(String contentDescription, Runnable onClick) {
        TextView view = text("\u2715", 18, 0xFFE8604F);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        // The symbol carries no spoken meaning, so the content description is what screen readers
        // announce.
        view.setContentDescription(contentDescription);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }
}
