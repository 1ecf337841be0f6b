/*
 * Draws a round play/pause control: a filled circle in a changeable color with a PlayPauseDrawable
 * painted over it at full view size. Size changes resize the drawable and, on Lollipop and later,
 * clip the view to an oval. setBackgroundColor and the color Property both change the circle color
 * and trigger a redraw.
 */
package com.seldetor.voice_tool.widget.playpause;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.seldetor.voice_tool.R;

/**
 * A FrameLayout which hosts the {@link PlayPauseDrawable} and draws a filled
 * circle in its color behind it.
 */
public class PlayPauseView extends FrameLayout{

    /**
     * Exposes the circle color as a named Integer property so property animators can read and
     * write it through the private getColor and setColor.
     */
    private static final Property<PlayPauseView, Integer> colorProperty =
            new Property<PlayPauseView, Integer>(Integer.class,"color") {
        @Override
        public Integer get(PlayPauseView object) {
            return object.getColor();
        }

        @Override
        public void set(PlayPauseView object, Integer value) {
            object.setColor(value);
        }
    };

    private final PlayPauseDrawable playPauseDrawable;
    private final Paint paint = new Paint();
    private int color;

    private int width, height;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, so this flag is needed for the circle and drawable
        // to be painted.
        setWillNotDraw(false);
        color = getResources().getColor(R.color.color_primary_fm);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        playPauseDrawable = new PlayPauseDrawable(context);
        // With this view as callback, invalidateSelf on the drawable reaches this view, which
        // accepts it in verifyDrawable.
        playPauseDrawable.setCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        playPauseDrawable.setBounds(0, 0, w, h);
        width = w;
        height = h;
        // The oval outline with clipping cuts the view's drawing to the circle; older versions
        // lack this API and show only the painted circle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }
    }

    /**
     * Only stores the color; onDraw copies it into the paint before each draw.
     */
    private void setColor(int color){
        this.color = color;
        invalidate();
    }

    private int getColor(){
        return this.color;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == playPauseDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);
        // Example: a 100 by 80 view gives radius 40 centered at (50, 40), so the circle fits the
        // shorter side.
        float radius = Math.min(width, height) / 2F;
        canvas.drawCircle(width / 2F, height / 2F, radius, paint);
        playPauseDrawable.draw(canvas);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }
}
