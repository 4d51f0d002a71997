/*
 * Each draw reads every pixel of the source bitmap and makes two box-blur passes, first along rows
 * and then down columns. Each pass averages the alpha, red, green and blue channels over up to 2 *
 * radius + 1 neighbours, with the window clipped at the edges. The result becomes a new bitmap
 * drawn at the canvas origin with the paint that setAlpha and setColorFilter adjust.
 * drawableToBitmap is a helper that turns any drawable into a bitmap this class can take.
 */
package com.valbevia.weather.forecast.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a blurred copy of a bitmap (a box blur of the given radius, across then down).
 */
public class BlurEffect extends Drawable {
    private final Bitmap source;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Stays 0 until setRadius is called; with 0, each pixel averages only itself, so the drawing
     * is a plain copy. Radius 2 averages up to 5 pixels per pass.
     */
    private int radius;

    public BlurEffect(Bitmap source) {
        this.source = source;
        // The blurred copy replaces what is under it (often the source bitmap itself).
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /** A mutable bitmap of the drawable; a drawable without a size (a gradient) gives 1 x 1. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // copy returns a new mutable ARGB_8888 bitmap and leaves the drawable's own bitmap
            // unchanged.
            return ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        }
        // A drawable with no intrinsic size reports -1; clamping to 1 keeps createBitmap from
        // getting a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Redone on every draw, so each frame costs about 2 * (2 * radius + 1) reads per pixel.
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // The inner call uses step 1 and lineStep w, so it walks rows; the outer uses step w and
        // lineStep 1, so it walks columns. Two passes cost 2(2r+1) reads per pixel instead of
        // (2r+1)^2 for a square window.
        pixels = blur(blur(pixels, w, h, 1, w), w, h, w, 1);
        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // Drawn at its own pixel size from the top-left corner; the drawable's bounds are not
        // applied.
        canvas.drawBitmap(blurred, 0, 0, paint);
    }

    /** One box-blur pass: step is the distance between neighbours, lineStep between lines. */
    private int[] blur(int[] in, int w, int h, int step, int lineStep) {
        int[] out = new int[in.length];
        // In the row pass each line is w pixels long and there are h lines; in the column pass
        // each line is h long and there are w lines.
        int length = step == 1 ? w : h;
        int lines = step == 1 ? h : w;
        for (int line = 0; line < lines; line++) {
            // In the row pass base is the row's first pixel (line * w). In the column pass base is
            // the column's top pixel, and j * step with step w moves down it.
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                // The window is clipped at the ends, so edge pixels average fewer values: with
                // radius 2 and i = 0, the window runs from 0 to 2, giving n = 3.
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                long a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int c = in[base + j * step];
                    // The unsigned shift keeps alpha in 0..255; for 0xFF000000, >> 24 would give
                    // -1 but >>> gives 255.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                int n = to - from + 1;
                // Integer division truncates each average, and each stays in 0..255, so shifting
                // and OR-ing the four values rebuilds one ARGB int.
                out[base + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the blurred pixels and the paint alpha can be partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
