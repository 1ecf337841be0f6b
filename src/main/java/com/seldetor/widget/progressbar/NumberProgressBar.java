/*
 * A thin horizontal progress bar with the percentage drawn as a number where the reached part
 * ends: reached bar, "NN%", unreached bar.
 */
package com.seldetor.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class NumberProgressBar extends View {

    private int max = 100;
    /**
     * Stays within 0..max because every change goes through setProgress.
     */
    private int progress = 0;

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float reachedBarHeight;
    private final float unreachedBarHeight;
    private final float textOffset;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reachedBarHeight = dp(1.5f);
        unreachedBarHeight = dp(1.0f);
        textOffset = dp(3.0f);
        reachedPaint.setColor(Color.rgb(66, 145, 241));
        unreachedPaint.setColor(Color.rgb(204, 204, 204));
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    public void setMax(int max) {
        // Zero or negative values are ignored, so onDraw never divides by zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    /** Sets the progress, kept within 0..max. */
    public void setProgress(int progress) {
        // Clamps to the range. With max 100, a value of 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void incrementProgress(int by) {
        // Goes through setProgress, so stepping past either end stops at 0 or max.
        setProgress(progress + by);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Font metrics give a negative ascent, so descent minus ascent is the full text height.
        int textHeight = (int) (textPaint.descent() - textPaint.ascent());
        // The view is as tall as the taller of the text and the thicker bar, plus vertical
        // padding.
        int height = Math.max(textHeight, (int) Math.max(reachedBarHeight, unreachedBarHeight))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer arithmetic truncates the percentage: 2 of 3 gives 200 / 3 = 66%.
        String text = (progress * 100 / max) + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2.0f;

        // The reached length is scaled over the width left after the text and its two gaps, so the
        // label always fits. Example: content width 300, text 30, gap 6 leaves 258; at 50 of 100
        // the bar ends 129 past the left padding.
        float reachedEnd = left + (right - left - textWidth - textOffset * 2) * progress / max;
        if (progress > 0) {
            canvas.drawRect(left, centerY - reachedBarHeight / 2, reachedEnd,
                    centerY + reachedBarHeight / 2, reachedPaint);
        }
        // At zero progress no reached bar is drawn, and the label starts at the left edge with no
        // gap.
        float textStart = progress > 0 ? reachedEnd + textOffset : left;
        // Shifting the centre by half of (descent + ascent) puts the text's vertical middle on
        // centerY.
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2,
                textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        // At progress == max, unreachedStart works out to exactly right, so no grey bar is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - unreachedBarHeight / 2, right,
                    centerY + unreachedBarHeight / 2, unreachedPaint);
        }
    }

    private float dp(float value) {
        // Unlike SlidingTabLayout.dp this is not rounded and stays a float.
        return value * getResources().getDisplayMetrics().density;
    }
}
