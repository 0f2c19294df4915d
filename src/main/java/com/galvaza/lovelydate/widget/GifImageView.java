/*
 * Plays an animated image decoded with android.graphics.Movie, scaled to fit the view and centred,
 * and redraws itself continuously so the frames advance. Each setImageStream overload decodes a
 * movie and recomputes the scale and offset, which onMeasure recomputes again once the view has a
 * size. onDraw picks the frame from the time elapsed since the first draw.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class GifImageView extends View {
    private Movie mMovie;
    private long mMovieStart;
    private float mScale = 1f;

    private float mX = 0, mY = 0;

    public GifImageView(Context context) {
        super(context);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The view is drawn on a software layer with an anti-aliased paint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    public void setImageStream(InputStream is) {
        mMovie = Movie.decodeStream(is);
        calculate();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get the target rect
        calculate();
    }

    /**
     * Set the scale and start position
     */
    private void calculate() {
        if (mMovie == null) {
            return;
        }
        final float mh = mMovie.height();
        final float mw = mMovie.width();
        final float h = getMeasuredHeight();
        final float w = getMeasuredWidth();
        // The whole movie is fitted. For a 200x100 view and a 50x50 movie, scale = min(2, 4) = 2,
        // mX = (100 - 50) / 2 = 25 and mY = 0. The offsets are in unscaled units because onDraw
        // translates after scaling.
        final float scale = Math.min(h / mh, w / mw);
        mScale = scale;
        mX = (w / scale - mw) / 2.0f;
        mY = (h / scale - mh) / 2.0f;
    }

    /**
     * Scale and offset are recomputed for the new movie, and again in onMeasure.
     */
    public void setImageStream(byte[] data) {
        mMovie = Movie.decodeByteArray(data, 0, data.length);
        calculate();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            canvas.drawColor(Color.TRANSPARENT);
            super.onDraw(canvas);
            final long now = SystemClock.uptimeMillis();
            // The start time is taken when the first frame is drawn and is kept for later movies
            // too.
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            canvas.save();
            canvas.scale(mScale, mScale);
            canvas.translate(mX, mY);
            // Taking the remainder of the duration makes the animation loop. A still image has
            // no duration and stays at time 0.
            final int duration = mMovie.duration();
            final int relTime = duration > 0 ? (int) ((now - mMovieStart) % duration) : 0;
            mMovie.setTime(relTime);
            mMovie.draw(canvas, 0, 0);
            canvas.restore();
            // Invalidating from onDraw schedules the next frame, so drawing continues for as long
            // as a movie is set.
            invalidate();
        }
    }
}
