/*
 * Builds a color chooser in which a hue–saturation wheel and a brightness slider edit one shared
 * HSV array. Every user edit goes through publish: touch or arrow keys on the wheel, accessibility
 * scrolling, the slider, or the "White" link. publish refreshes the swatch, hex text, slider and
 * wheel, and then passes the opaque color to the callback. setColor only refreshes the display and
 * never calls the callback. The inner Wheel reads the same array to draw itself and to place its
 * marker.
 */
package com.calvinor.flat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

final class ControlColorPicker extends LinearLayout {
    private final Skin skin;
    private final IntConsumer changed;
    /**
     * Holds hue in degrees 0..360, then saturation and value in 0..1, starting as white. It is the
     * only color state, and every widget is redrawn from it.
     */
    private final float[] hsv = new float[]{0f, 0f, 1f};
    private final Wheel wheel;
    private final View swatch;
    private final TextView hex;
    private final TextView brightnessLabel;
    private final SeekBar brightness;

    public ControlColorPicker(Skin skin, IntConsumer changed) {
        super(skin.activity);
        this.skin = skin;
        this.changed = changed;
        setOrientation(VERTICAL);
        addView(skin.text("Button color", 12f, 0xffe6eaed));
        addView(skin.text("Hue around · white at center", 11f, 0xff8d99a3), skin.below(4));

        wheel = new Wheel();
        addView(wheel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, skin.dp(144f)));

        LinearLayout colorRow = new LinearLayout(getContext());
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        swatch = new View(getContext());
        swatch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        colorRow.addView(swatch, new LinearLayout.LayoutParams(skin.dp(24f), skin.dp(24f)));
        hex = skin.text("", 12f, 0xffe6eaed);
        hex.setTypeface(Skin.MONO);
        hex.setPadding(skin.dp(8f), 0, 0, 0);
        colorRow.addView(hex, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        colorRow.addView(skin.link("White", () -> {
            // Zero saturation at full value is white for any hue, so the hue is left as it was for
            // later edits.
            hsv[1] = 0f;
            hsv[2] = 1f;
            publish();
        }));
        addView(colorRow);

        brightnessLabel = skin.text("", 12f, 0xff8d99a3);
        addView(brightnessLabel, skin.below(4));
        brightness = new SeekBar(getContext());
        brightness.setMax(100);
        brightness.setContentDescription("Button color brightness");
        GradientDrawable thumb = new GradientDrawable();
        thumb.setColor(skin.accent);
        thumb.setSize(skin.dp(8f), skin.dp(20f));
        brightness.setThumb(thumb);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update calls setProgress, which fires this listener with fromUser false, and
                // returning here stops that from publishing again. For example, progress 50 sets
                // value to 0.5.
                if (!fromUser) return;
                hsv[2] = progress / 100f;
                publish();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        addView(brightness, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, skin.dp(32f)));
        update();
    }

    public int color() {
        return Color.HSVToColor(hsv);
    }

    public void setColor(int value) {
        // Forcing opaque alpha makes the comparison with color(), which is always opaque,
        // meaningful.
        value = 0xff000000 | value;
        // Re-deriving only on a real change keeps hue and saturation that the color cannot show.
        // With hsv {120, 1, 0} the color is black, and setColor(0x000000) leaves the hue at 120
        // instead of resetting it to 0.
        if (color() != value) Color.colorToHSV(value, hsv);
        update();
    }

    private void publish() {
        update();
        // The display is updated before the callback runs, so a listener that reads this view sees
        // the new color.
        changed.accept(color());
    }

    private void update() {
        // Masking drops alpha to print six digits. For example, hsv {0, 1, 1} gives 0xffff0000 and
        // "#FF0000".
        String hexValue = String.format(Locale.ROOT, "#%06X", color() & 0xffffff);
        swatch.setBackgroundColor(color());
        hex.setText(hexValue);
        int percent = Math.round(hsv[2] * 100f);
        brightnessLabel.setText("Brightness: " + percent + "%");
        brightness.setProgress(percent);
        wheel.setContentDescription("Button color wheel, " + hexValue
                + ". Left and right change hue; up and down change saturation.");
        wheel.invalidate();
    }

    public final class Wheel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Shader hue, saturation;
        private float cx, cy, radius;
        /**
         * Pointer id of the tracked touch, or -1 when no drag is active.
         */
        private int finger = -1;

        public Wheel() {
            super(skin.activity);
            setFocusable(true);
            setClickable(true);
        }

        @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
            cx = w / 2f;
            cy = h / 2f;
            // Kept at least 1 so that pick never divides by zero. The 9dp margin leaves room for
            // the focus ring drawn 8dp outside the rim.
            radius = Math.max(1f, Math.min(w, h) / 2f - skin.dp(9f));
            // Seven evenly spread stops put red at 0°, yellow at 60° and green at 120°, matching
            // HSV hue. The sweep starts on the positive x axis, as atan2 does in pick.
            hue = new SweepGradient(cx, cy, new int[]{
                    0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
                    0xff0000ff, 0xffff00ff, 0xffff0000}, null);
            // Fades from white at the center to transparent at the rim, so distance from the
            // center reads as saturation.
            saturation = new RadialGradient(cx, cy, radius, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            paint.setShader(hue);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setShader(saturation);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setShader(null);
            // A black layer with alpha (1 − value) × 255 darkens the wheel to the current
            // brightness.
            paint.setColor(Color.argb(Math.round((1f - hsv[2]) * 255f), 0, 0, 0));
            canvas.drawCircle(cx, cy, radius, paint);
            float angle = (float) Math.toRadians(hsv[0]);
            float x = cx + (float) Math.cos(angle) * hsv[1] * radius;
            // Screen y grows downward, so hue 90 at saturation 0.5 puts the marker half a radius
            // below the center.
            float y = cy + (float) Math.sin(angle) * hsv[1] * radius;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(skin.dp(3f));
            // A wide black ring under a thin white one keeps the marker visible on light and dark
            // areas.
            paint.setColor(0xff000000);
            canvas.drawCircle(x, y, skin.dp(6f), paint);
            paint.setStrokeWidth(skin.dp(1.5f));
            paint.setColor(0xffffffff);
            canvas.drawCircle(x, y, skin.dp(6f), paint);
            if (isFocused()) {
                paint.setColor(skin.accent);
                canvas.drawCircle(cx, cy, radius + skin.dp(8f), paint);
            }
        }

        private void pick(float x, float y) {
            float dx = x - cx;
            float dy = y - cy;
            // atan2 gives −180..180 degrees, and adding 360 before the remainder maps this into
            // 0..360. For example, a point straight above the center gives −90, which becomes 270.
            hsv[0] = ((float) Math.toDegrees(Math.atan2(dy, dx)) + 360f) % 360f;
            // Clamped so that dragging past the rim stays at full saturation.
            hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
            publish();
        }

        private void release() {
            finger = -1;
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Touches that start outside the circle are declined, so the parent can handle
                // them.
                if (Math.hypot(event.getX() - cx, event.getY() - cy) > radius) return false;
                finger = event.getPointerId(0);
                // Keeps an enclosing view from intercepting the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                pick(event.getX(), event.getY());
                return true;
            }
            if (finger == -1) return false;
            int index = event.findPointerIndex(finger);
            // Moves, and the lifting of the tracked pointer, update the color. The lifting of any
            // other pointer is ignored.
            if (index >= 0 && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP
                    || (action == MotionEvent.ACTION_POINTER_UP
                    && event.getActionIndex() == index))) {
                pick(event.getX(index), event.getY(index));
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP
                    && event.getPointerId(event.getActionIndex()) == finger)) {
                release();
                // A cancel ends tracking but does not count as a click.
                if (action != MotionEvent.ACTION_CANCEL) performClick();
            }
            return true;
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (!isEnabled()) return super.onKeyDown(keyCode, event);
            // Adding 355 instead of subtracting 5 keeps the value non-negative before the
            // remainder.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) hsv[0] = (hsv[0] + 355f) % 360f;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) hsv[0] = (hsv[0] + 5f) % 360f;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) hsv[1] = Math.min(1f, hsv[1] + 0.05f);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) hsv[1] = Math.max(0f, hsv[1] - 0.05f);
            else return super.onKeyDown(keyCode, event);
            publish();
            return true;
        }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            if (isEnabled()) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            }
        }

        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            if (isEnabled() && (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                // 355 acts as −5 modulo 360, matching the left key.
                int delta = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 5 : 355;
                hsv[0] = (hsv[0] + delta) % 360f;
                publish();
                return true;
            }
            return super.performAccessibilityAction(action, args);
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
