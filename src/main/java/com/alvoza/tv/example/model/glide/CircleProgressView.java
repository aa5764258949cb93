/*
 * Draws a round progress indicator sized to the shorter side of the view. It has a faint full
 * ring, a green arc that grows clockwise from the top, and the percentage centred as text.
 * setProgress clamps the value and invalidates, so each change redraws the view.
 */
package com.alvoza.tv.example.model.glide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形下载进度：灰色底环、按百分比画出的进度弧和居中的 "NN%"。
 */
public class CircleProgressView extends View {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Always 0 to 100 after setProgress; starts at 0.
     */
    private int mProgress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        // Sizes are in dp scaled to pixels; for example, 4dp at density 2 is 8px.
        mRingPaint.setStrokeWidth(4 * density);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * density);
    }

    /** 0 - 100 */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the ring inside the view: with an 8px stroke in a
        // 100x120 view, the rect spans 4 to 96 on both axes.
        float half = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        mRect.set(half, half, size - half, size - half);
        mRingPaint.setColor(0x66FFFFFF);
        canvas.drawArc(mRect, 0, 360, false, mRingPaint);
        mRingPaint.setColor(0xFF31C27C);
        // Starts at -90 degrees (12 o'clock); progress 25 sweeps 360 * 25 / 100 = 90 degrees.
        canvas.drawArc(mRect, -90, 360f * mProgress / 100, false, mRingPaint);
        // ascent is negative, so subtracting the mean of descent and ascent puts the middle of the
        // text on the centre line.
        float baseline = mRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mProgress + "%", mRect.centerX(), baseline, mTextPaint);
    }
}
