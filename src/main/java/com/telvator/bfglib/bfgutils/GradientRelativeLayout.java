/*
 * A RelativeLayout that paints its whole area with a vertical two-color linear gradient, from the
 * start color at the top edge to the stop color at the bottom. The gradient is drawn in onDraw,
 * which runs before the children are drawn, so it sits behind them.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.RelativeLayout;

public class GradientRelativeLayout extends RelativeLayout {

    private static final int DEFAULT_START_COLOR = 0xFF2573BE;
    private static final int DEFAULT_STOP_COLOR = 0xFF00264B;
    private int[] mColors = new int[2];
    private Paint mPaint;

    public GradientRelativeLayout(Context context) {
        super(context);
        mColors[0] = DEFAULT_START_COLOR;
        mColors[1] = DEFAULT_STOP_COLOR;
        // ViewGroups skip onDraw by default; without this call the gradient would never be
        // painted.
        this.setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint and shader are built once, on the first draw, using the height at that moment;
        // a later resize keeps the same gradient, and CLAMP extends the stop color past it.
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(false);
            mPaint.setFilterBitmap(false);
            mPaint.setDither(false);

            Shader shader;
            // A null positions array spreads the two colors evenly, so they sit at 0 and the full
            // height.
            shader = new LinearGradient(0, 0, 0, this.getHeight(),
                                        mColors,
                                        null, Shader.TileMode.CLAMP);
            mPaint.setShader(shader);
        }
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(),
                        mPaint);
    }
}
