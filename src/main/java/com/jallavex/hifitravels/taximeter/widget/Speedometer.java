package com.jallavex.hifitravels.taximeter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jallavex.hifitravels.taximeter.SpeedChangeListener;

/**
 * A dial showing the speed it was last given: a grey arc for the whole scale, a coloured arc up
 * to the speed and the number in the middle. The value is drawn in the unit it comes in
 * (LocationData gives km/h); the scale ends at MAX_SPEED.
 */
public class Speedometer extends View implements SpeedChangeListener {

    public static final float MAX_SPEED = 200;

    private float speed = 0;
    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public Speedometer(Context context) {
        super(context);
        init();
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(12 * density);
        scalePaint.setColor(Color.LTGRAY);
        speedPaint.setStyle(Paint.Style.STROKE);
        speedPaint.setStrokeWidth(12 * density);
        speedPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36 * density);
    }

    @Override
    public void onSpeedChanged(float newSpeedInMS) {
        speed = newSpeedInMS;
        invalidate();
    }

    /**
     * Without an exact height the dial is square, as wide as the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width * 3 / 4;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = scalePaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight() * 4 / 3f) - 2 * stroke;
        float left = (getWidth() - size) / 2;
        oval.set(left, stroke, left + size, stroke + size);
        canvas.drawArc(oval, 150, 240, false, scalePaint);
        float sweep = Math.max(0, Math.min(speed, MAX_SPEED)) / MAX_SPEED * 240;
        canvas.drawArc(oval, 150, sweep, false, speedPaint);
        canvas.drawText(String.valueOf(Math.round(speed)), oval.centerX(),
                oval.centerY() + textPaint.getTextSize() / 3, textPaint);
    }
}
