package com.evtebex.air.properairhorn.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.CountDownTimer;

import java.util.Random;

/**
 * TouchPoint is a class intended to draw touch points to the screen and managing what these
 * touch points look like, and how they behave.  They appear and fade out within 1.5 seconds.
 * They slightly move around to make themselves harder to tap.  Each touch point is independent
 * of other touch points.
 */
public class TouchPoint extends Drawable {

    /**
     * In dip; GraphicDrawing.addTouchPoint converts it to pixels.
     */
    public static final float DEFAULT_DIP_RADIUS = 50f;

    private Random rnd = new Random();
    private ShapeDrawable shapeDrawable;
    private boolean active = true;
    private float alphaAdjust = 255f;

    /**
     * Constructor to a touch point.  Sets up animations for the object.
     * @param shape Shape object handed off to ShapeDrawableConstructor.
     */
    public TouchPoint(Shape shape) {
        super();
        shapeDrawable = new ShapeDrawable(shape);
        // Lives 1500 ms, then goes inactive. The timer posts to the Looper of the thread that
        // creates it, which is the UI thread for both callers, so these fields change on that
        // thread.
        CountDownTimer countDownTimer = new CountDownTimer(1500, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Alpha holds at 0.95 * 255 (about 242) while more than 475 ms remain, then fades
                // linearly to 0. Example: 250 ms left gives 0.5 * 255 = 127.5, drawn as 127.
                alphaAdjust = (255 * Math.max(0f, Math.min(0.95f, millisUntilFinished / 500f)));
                Rect r = shapeDrawable.getBounds();
                // Jitter of -5 to 4 px per axis on each tick. getBounds returns the drawable's own
                // Rect, which is moved in place.
                r.offset(rnd.nextInt(10) - 5, rnd.nextInt(10) - 5);
                shapeDrawable.setBounds(r);
            }
            @Override
            public void onFinish() {
                // Expired points are dropped by GraphicDrawing.onDraw.
                active = false;
            }
        };
        countDownTimer.start();
    }

    /**
     * Sets the color of the shape's Paint.
     * @param color Integer set on the shapeDrawable paint.
     */
    public void setColor(int color) {
        shapeDrawable.getPaint().setColor(color);
    }

    /**
     * Sets the bounds of the shapeDrawable of this class.
     * @param left Horizontal position for the left side.
     * @param top Vertical position for the top side.
     * @param right Horizontal position for the right side.
     * @param bottom Vertical position for the bottom side.
     */
    @Override
    public void setBounds (int left, int top, int right, int bottom) {
        // Only the inner ShapeDrawable gets the bounds. This Drawable's own bounds stay unchanged,
        // so contains and draw rely on shapeDrawable's bounds.
        shapeDrawable.setBounds(left, top, right, bottom);
    }
    /**
     * Draws the shapeDrawable to the canvas.
     * @param canvas Canvas to draw to.
     */
    @Override
    public void draw(Canvas canvas) {
        // Alpha is reapplied on each draw, so a value from setAlpha lasts only until then.
        shapeDrawable.setAlpha((int)alphaAdjust);
        shapeDrawable.draw(canvas);
    }

    /**
     * Sets the alpha value on the shapeDrawable.
     * @param alpha Alpha value, internally between the range 0 and 255.
     */
    @Override
    public void setAlpha(int alpha) {
        shapeDrawable.setAlpha(alpha);
    }

    /**
     * Sets the color filter to be applied to the shapeDrawable when drawn to the canvas.
     * @param colorFilter A color to be enabled when the shapeDrawable is drawn to a canvas.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapeDrawable.setColorFilter(colorFilter);
    }

    /**
     * Gets the translucency on the shapeDrawable.
     * @return Value as a paint property to be one of {@link PixelFormat#OPAQUE},
     *         {@link PixelFormat#TRANSPARENT}, {@link PixelFormat#TRANSLUCENT},
     *         or {@link PixelFormat#UNKNOWN}.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Gets the state of whether or not the shapeDrawable is 'active', a status indicating that the
     * touch point is still on the screen and is untapped.
     * @return Wheter or not the shape is still part of the game.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Takes an x, y location on the screen and checks whether or not the touch point includes
     * the coordinates.
     * @param x The x value on the screen.
     * @param y The y value on the screen.
     * @return True if the touch point is in the provided x,y location.
     */
    public boolean contains(int x, int y) {
        // Tests the square bounds, so taps in the corners outside the circle still count.
        return shapeDrawable.getBounds().contains(x, y);
    }

    /**
     * Marks the touch point inactive - it has been tapped.
     */
    public void tap() {
        // Same end state as expiry; the point is dropped on the next draw.
        active = false;
    }

}
