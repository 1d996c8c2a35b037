/*
 * Stand-in for the outside AudioMonitorBar widget, which can't be had here: a plain level meter
 * with only the members that the app calls.
 */
package com.funnycodes.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of segments, lit in proportion to the level. The highest lit segment stays lit for
 * detectPeaks levels after it was reached.
 */
public class AudioMonitorBar extends View {
    private final Paint paint = new Paint();
    private int segmentsCount = 1;
    private int detectPeaks = 0;
    private int lit = 0;
    private int peak = 0;
    private int peakAge = 0;

    public AudioMonitorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSegmentsCount(int count) {
        segmentsCount = count;
        invalidate();
    }

    public void setDetectPeaks(int levels) {
        detectPeaks = levels;
    }

    /**
     * level runs from 0 to Short.MAX_VALUE, the peak sample of a block.
     */
    public void setLevel(int level) {
        lit = (int) ((long) Math.max(0, Math.min(level, Short.MAX_VALUE)) * segmentsCount / Short.MAX_VALUE);
        if (lit >= peak || ++peakAge > detectPeaks) {
            peak = lit;
            peakAge = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / segmentsCount;
        for (int i = 0; i < segmentsCount; i++) {
            paint.setColor(i < lit || i == peak - 1 ? Color.GREEN : Color.DKGRAY);
            canvas.drawRect(i * width + 1, 0, (i + 1) * width - 1, getHeight(), paint);
        }
    }
}
