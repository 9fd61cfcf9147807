/*
 * Holds the paints and colors used to draw a shadow. setShadowColor derives three variants of one
 * color through ColorUtils.withAlpha, and of these only ambientPaint is colored directly.
 */
package app.shadow;

import graphics.ColorUtils;

import android.graphics.Paint;
import android.graphics.Path;

public final class ShadowRenderer {
    public static final int[] colors3 = new int[3];
    public static final float[] positions3 = {0.0f, 0.5f, 1.0f};
    public static final int[] colors4 = new int[4];
    public static final float[] positions4 = {0.0f, 0.0f, 0.5f, 1.0f};
    public int alphaComponent;
    public final Path shadowPath = new Path();
    public final Paint clearPaint;
    public final Paint ambientPaint;
    public final Paint blurPaint;
    public final Paint spotPaint;
    public int greenComponent;
    public int redComponent;


    public ShadowRenderer() {

        this.clearPaint = new Paint();
        this.ambientPaint = new Paint();
        // Must run after ambientPaint is created, because setShadowColor sets its color.
        setShadowColor(-16777216);
        this.clearPaint.setColor(0);
        this.blurPaint = new Paint(4);
        this.blurPaint.setStyle(Paint.Style.FILL);
        // Copies blurPaint's settings at this moment, so spotPaint starts as a filled paint. Later
        // changes to either paint do not carry over to the other.
        this.spotPaint = new Paint(this.blurPaint);
    }

    public final void setShadowColor(int shadowColor) {
        // The three fields all hold the given color passed through ColorUtils.withAlpha, with 68,
        // 20 and 0 respectively.
        this.alphaComponent = ColorUtils.withAlpha(shadowColor, 68);
        this.redComponent = ColorUtils.withAlpha(shadowColor, 20);
        this.greenComponent = ColorUtils.withAlpha(shadowColor, 0);
        this.ambientPaint.setColor(this.alphaComponent);
    }
}
