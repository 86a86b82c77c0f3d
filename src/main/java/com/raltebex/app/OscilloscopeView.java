/*
 * Draws 256 float samples as a waveform over a filled background with an outline and a center
 * line. onDraw reads the samples array as it stands, and since it starts as zeros the first frames
 * show a flat line at the center.
 */
package com.raltebex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import check.Checks;

public final class OscilloscopeView extends View {
    public final float[] samples;
    public final Paint wavePaint;
    public final Paint backgroundPaint;
    public final Paint gridPaint;
    public final Paint centerPaint;
    public final Path path;

    public OscilloscopeView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        Checks.checkParameter(ctx, "ctx");
        this.samples = new float[256];
        Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
        wave.setColor(-11482916);
        wave.setStrokeWidth(1.5f);
        wave.setStyle(Paint.Style.STROKE);
        this.wavePaint = wave;
        Paint background = new Paint();
        background.setColor(-15592918);
        this.backgroundPaint = background;
        Paint grid = new Paint();
        grid.setColor(1622442526);
        grid.setStrokeWidth(1.0f);
        grid.setStyle(Paint.Style.STROKE);
        this.gridPaint = grid;
        Paint center = new Paint();
        center.setColor(587202559);
        center.setStrokeWidth(1.0f);
        this.centerPaint = center;
        this.path = new Path();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Checks.checkParameter(canvas, "canvas");
        float w = getWidth();
        float h = getHeight();
        float mid = h / 2.0f;
        canvas.drawRect(0.0f, 0.0f, w, h, this.backgroundPaint);
        // gridPaint is a stroke paint, so this second rect draws only an outline over the fill.
        canvas.drawRect(0.0f, 0.0f, w, h, this.gridPaint);
        canvas.drawLine(0.0f, mid, w, mid, this.centerPaint);
        // The single Path is reset and rebuilt every frame rather than allocated in onDraw.
        this.path.reset();
        // With 256 samples step is w / 255, so sample 0 sits at x = 0 and sample 255 at x = w.
        float step = w / (this.samples.length - 1);
        // Samples span 85% of the half height around the center line.
        this.path.moveTo(0.0f, mid - this.samples[0] * mid * 0.85f);
        for (int i = 1; i < samples.length; i++) {
            float v = samples[i];
            // With height 200, mid is 100, so a sample of 1 maps to y 15 and a sample of -1 to y
            // 185.
            this.path.lineTo(i * step, mid - v * mid * 0.85f);
        }
        canvas.drawPath(this.path, this.wavePaint);
    }
}
