package com.calvinor.flat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Draws a custom button's icon: its shape in faint white with its label in white on top. */
final class CustomButtonIcons implements CustomButtons.IconSource {
    private static final int SIZE = 256;
    private final Context context;

    CustomButtonIcons(Context context) {
        this.context = context;
    }

    Bitmap bitmap(CustomButtons.Shape shape, String label) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable art = context.getDrawable(shape == CustomButtons.Shape.SHARP ? R.drawable.custom_button_sharp
                : shape == CustomButtons.Shape.SQUARE ? R.drawable.custom_button_square : R.drawable.custom_button_circle);
        art.mutate().setBounds(0, 0, SIZE, SIZE);
        art.setAlpha(110);
        art.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Longer labels get smaller type so four characters still fit inside the shape.
        int length = label.codePointCount(0, label.length());
        paint.setTextSize(length <= 1 ? 128 : length == 2 ? 104 : length == 3 ? 80 : 64);
        canvas.drawText(label, SIZE / 2f, SIZE / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }

    /** 256×256 pixels, rows top to bottom, R, G, B, A each, not premultiplied. */
    @Override public byte[] rgba(CustomButtons.Entry bind) {
        Bitmap bitmap = bitmap(bind.shape, bind.label);
        int[] pixels = new int[SIZE * SIZE];
        bitmap.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        byte[] out = new byte[SIZE * SIZE * 4];
        for (int i = 0; i < pixels.length; i++) {
            out[i * 4] = (byte) (pixels[i] >>> 16);
            out[i * 4 + 1] = (byte) (pixels[i] >>> 8);
            out[i * 4 + 2] = (byte) pixels[i];
            out[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        return out;
    }
}
