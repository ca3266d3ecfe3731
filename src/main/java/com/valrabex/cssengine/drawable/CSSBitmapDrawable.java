/*
 * Draws its bitmap at a CSS-style size and position inside its bounds once any of width, height,
 * positionX or positionY is set. Width and height are resolved against the bounds. If only one is
 * set, the other is derived from the bitmap's aspect ratio. Anything reaching past the right or
 * bottom edge of the bounds is cropped from the source. With none of the four set, drawing falls
 * back to the normal BitmapDrawable behaviour.
 */
package com.valrabex.cssengine.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.valrabex.cssengine.attribute.CSSDimension;
import com.valrabex.cssengine.dimension.CSSUnitValue;

import java.io.InputStream;

public class CSSBitmapDrawable extends BitmapDrawable {
    private Rect dst;
    private CSSDimension height;
    private CSSDimension positionX;
    private CSSDimension positionY;
    private Rect src;
    private CSSDimension width;

    public CSSBitmapDrawable(Resources res) {
        super(res);
        init();
    }

    public CSSBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        init();
    }

    public CSSBitmapDrawable(Resources res, String filepath) {
        super(res, filepath);
        init();
    }

    public CSSBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
        init();
    }

    /**
     * The two rects are reused by every draw call; every constructor must call this, or draw would
     * dereference null rects.
     */
    private void init() {
        this.src = new Rect();
        this.dst = new Rect();
    }

    public void setPosition(CSSDimension x, CSSDimension y) {
        this.positionX = x;
        this.positionY = y;
    }

    public void setSize(CSSDimension width, CSSDimension height) {
        this.width = width;
        this.height = height;
    }

    private boolean isEmpty(Object[] v) {
        if (v == null) {
            return true;
        }
        for (Object o : v) {
            if (o != null) {
                return false;
            }
        }
        return true;
    }

    public void draw(Canvas canvas) {
        // Any one of the four being set switches to manual drawing.
        if (this.height != null || this.width != null || this.positionX != null || this.positionY != null) {
            int x;
            int y;
            Bitmap bitmap = getBitmap();
            int drawWidth = bitmap.getWidth();
            int drawHeight = bitmap.getHeight();
            Rect rect = getBounds();
            if (this.width != null) {
                // AUTO is detected by identity with the shared instance, and this uses the
                // drawable's intrinsic width instead of the bounds.
                if (this.width.getUnitValue() == CSSUnitValue.AUTO) {
                    drawWidth = getIntrinsicWidth();
                } else {
                    drawWidth = (int) this.width.calcValue(rect.width());
                }
                if (this.height == null) {
                    // Keeps the aspect ratio, e.g. a 200x100 bitmap with drawWidth 50 gives
                    // drawHeight 100*50/200 = 25.
                    drawHeight = (int) (((float) (bitmap.getHeight() * drawWidth)) / ((float) bitmap.getWidth()));
                }
            }
            if (this.height != null) {
                if (this.height.getUnitValue() == CSSUnitValue.AUTO) {
                    drawHeight = getIntrinsicHeight();
                } else {
                    drawHeight = (int) this.height.calcValue(rect.height());
                }
                if (this.width == null) {
                    // Mirror of the width case, e.g. a 200x100 bitmap with drawHeight 50 gives
                    // drawWidth 200*50/100 = 100.
                    drawWidth = (int) (((float) (bitmap.getWidth() * drawHeight)) / ((float) bitmap.getHeight()));
                }
            }
            if (this.positionX != null) {
                // For a percent position, the same percentage of the bounds minus that percentage
                // of the image gives the offset, e.g. 50% with bounds 300 and image 100 gives
                // 150-50 = 100, which centres it.
                x = (int) (this.positionX.calcValue(rect.width()) - this.positionX.calcValue(drawWidth));
            } else {
                x = 0;
            }
            if (this.positionY != null) {
                y = (int) (this.positionY.calcValue(rect.height()) - this.positionY.calcValue(drawHeight));
            } else {
                y = 0;
            }
            this.src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.dst.set(x, y, x + drawWidth, y + drawHeight);
            // Crop the source so only the part fitting inside the bounds is drawn.
            if (drawWidth > rect.width()) {
                // Only the right and bottom edges are trimmed. Example: a 200px-wide bitmap drawn
                // 400 wide in 300px bounds keeps src.right = 200*300/400 = 150, and dst.right
                // becomes x+300.
                this.src.right = (int) (((float) this.src.right) * (((float) rect.width()) / ((float) drawWidth)));
                this.dst.right = x + rect.width();
            }
            if (drawHeight > rect.height()) {
                this.src.bottom = (int) (((float) this.src.bottom) * (((float) rect.height()) / ((float) drawHeight)));
                this.dst.bottom = y + rect.height();
            }
            canvas.drawBitmap(bitmap, this.src, this.dst, null);
            return;
        }
        // No CSS sizing or position set, so the normal bitmap drawing applies.
        super.draw(canvas);
    }
}
