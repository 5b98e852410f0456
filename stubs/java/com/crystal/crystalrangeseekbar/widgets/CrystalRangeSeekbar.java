// Stand-in for CrystalRangeSeekbar (the library is not served): a small two-thumb range bar in whole
// steps. It draws a track, the selected range and two thumbs; a touch drags the nearest thumb. The
// start values set in code take effect on apply(). The app sets no limits, so the bar spans the
// ages the app allows, 18 to 100.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Draws a two-thumb bar in whole steps, where a touch drags the nearer thumb and each change is
 * reported to the listener, and apply() moves the thumbs to the start values. Unlike the library,
 * it reads no layout attributes and its range is fixed at 18 to 100, where the library takes
 * min_value and max_value from XML or its setters and defaults to 0 and 100.
 */
public class CrystalRangeSeekbar extends View {

    private static final int MIN_VALUE = 18;
    private static final int MAX_VALUE = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    private int selectedMin = MIN_VALUE;
    private int selectedMax = MAX_VALUE;
    private int minStartValue = MIN_VALUE;
    private int maxStartValue = MAX_VALUE;

    /** 0 none, 1 the minimum thumb, 2 the maximum thumb. */
    private int draggedThumb;

    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(Color.rgb(193, 0, 232));
        rangePaint.setStrokeWidth(4 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = Math.round(value);
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = Math.round(value);
        return this;
    }

    /** Moves the thumbs to the start values (kept within the bar and in order) and reports them. */
    public void apply() {
        int min = clamp(minStartValue);
        int max = clamp(maxStartValue);
        setSelected(Math.min(min, max), Math.max(min, max));
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (thumbRadius * 16), widthMeasureSpec);
        int height = resolveSize((int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        canvas.drawLine(valueToX(MIN_VALUE), y, valueToX(MAX_VALUE), y, trackPaint);
        canvas.drawLine(minX, y, maxX, y, rangePaint);
        canvas.drawCircle(minX, y, thumbRadius, rangePaint);
        canvas.drawCircle(maxX, y, thumbRadius, rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - valueToX(selectedMin));
                float toMax = Math.abs(x - valueToX(selectedMax));
                // With both thumbs on one spot, the side of the touch picks the thumb.
                if (toMin == toMax) {
                    draggedThumb = x < valueToX(selectedMin) ? 1 : 2;
                } else {
                    draggedThumb = toMin < toMax ? 1 : 2;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                moveDraggedThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveDraggedThumb(x);
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = 0;
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    private void moveDraggedThumb(float x) {
        int value = xToValue(x);
        if (draggedThumb == 1 && Math.min(value, selectedMax) != selectedMin) {
            setSelected(Math.min(value, selectedMax), selectedMax);
        } else if (draggedThumb == 2 && Math.max(value, selectedMin) != selectedMax) {
            setSelected(selectedMin, Math.max(value, selectedMin));
        }
    }

    private void setSelected(int min, int max) {
        selectedMin = min;
        selectedMax = max;
        invalidate();
        if (listener != null) {
            listener.valueChanged(selectedMin, selectedMax);
        }
    }

    private float valueToX(int value) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        return left + (right - left) * (value - MIN_VALUE) / (MAX_VALUE - MIN_VALUE);
    }

    private int xToValue(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        if (right <= left) {
            return MIN_VALUE;
        }
        return clamp(Math.round(MIN_VALUE + (x - left) * (MAX_VALUE - MIN_VALUE) / (right - left)));
    }

    private int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }
}
