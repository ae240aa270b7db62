package com.evtebex.air.properairhorn.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * GraphicDrawing is the view being drawn to, and has methods to add touch points, tap them
 * (i.e. changing their state), and update the score whereever it might be displaying.
 * @see TouchPoint
 */
public class GraphicDrawing extends View {

    /**
     * These values are in dip; the constructor converts them to pixels. Example at density 2: text
     * at (10, 50) px, shadow 2 px lower and to the right.
     */
    private static final float SCORE_SHADOW_OFFSET = 1;
    private static final float SCORE_X = 5f;
    private static final float SCORE_Y = 25f;

    private ArrayList<TouchPoint> touchPoints = new ArrayList<>();
    private Random rnd = new Random();
    private Paint scorePaint;
    private Paint scorePaintShadow;
    private boolean scoreUpdated = true;
    private int score = 0;
    private boolean gameMode = false;
    private final float scorePxX;
    private final float scorePxY;
    private final float scorePxShadowOffset;

    /**
     * The constructor - gets display metrics so that drawings are scaled correctly.
     */
    public GraphicDrawing(Context context) {
        super(context);
        setFocusable(true);
        // 25 dip, which is 50 px at density 2.
        float textSize = getPxForDip(25f);
        scorePxX = getPxForDip(SCORE_X);
        scorePxY = getPxForDip(SCORE_Y);
        scorePxShadowOffset = getPxForDip(SCORE_SHADOW_OFFSET);
        scorePaint = new Paint();
        scorePaint.setColor(Color.BLUE);
        scorePaint.setTextSize(textSize);
        scorePaint.setAntiAlias(true);
        scorePaintShadow = new Paint();
        scorePaintShadow.setColor(Color.BLACK);
        scorePaintShadow.setTextSize(textSize);
        scorePaintShadow.setAntiAlias(true);
    }

    /**
     * Get the pixel value which corresponds to the provided density-independent pixel size.
     * @param dip Density-independent pixel size.
     * @return Pixel value of the provided density-independent size.
     */
    private float getPxForDip(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Add a touch point (circle) with a random color to the view.
     *
     * @param x The x value of the point on the screen.
     * @param y The y value of the point on the screen.
     * @param dipRadius The touch point's radius.
     */
    public void addTouchPoint(int x, int y, float dipRadius) {
        int radiusInPx = (int) getPxForDip(dipRadius);
        TouchPoint touchPoint = new TouchPoint(new OvalShape());
        // Fully opaque here; TouchPoint reapplies its own alpha on every draw for the fade.
        touchPoint.setColor(Color.argb(255, rnd.nextInt(256),
                rnd.nextInt(256), rnd.nextInt(256)));
        // Square of side 2r centred on (x, y). The oval is drawn inside it, and taps are tested
        // against it.
        touchPoint.setBounds(
                x - radiusInPx, y - radiusInPx,
                x + radiusInPx,y + radiusInPx);
        touchPoints.add(touchPoint);
    }

    /**
     * Draws all the active circles and, in game mode, the score to the view.  Clears the flag
     * indicating that the score has been updated.
     * @param canvas The canvas object we will be drawing to.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //Draw the active circles and drop the inactive ones.
        Iterator<TouchPoint> iter = touchPoints.iterator();
        // This is the only place points leave the list, so tapped or expired points stay until the
        // next draw. The iterator's remove avoids ConcurrentModificationException.
        while (iter.hasNext()) {
            TouchPoint touchPoint = iter.next();
            if (touchPoint.isActive()) {
                touchPoint.draw(canvas);
            }
            else {
                iter.remove();
            }
        }

        if (scoreUpdated) {
            scoreUpdated = false;
        }

        if (gameMode) {
            String displayScoreString = "Score: " + score;
            // Shadow first, so the blue text is drawn over it.
            canvas.drawText(displayScoreString, scorePxX + scorePxShadowOffset, scorePxY + scorePxShadowOffset, scorePaintShadow);
            canvas.drawText(displayScoreString, scorePxX, scorePxY, scorePaint);
        }
    }

    /**
     * Manages performing the click of this view.
     * @return True if the view has performed the click.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Goes through current touch points and taps the ones at the provided x, y location.
     *
     * @param x The x value on the screen.
     * @param y The y value on the screen.
     * @return The number of touch points that were tapped.
     */
    public int tapTouchPoints(int x, int y) {
        int hits = 0;
        // Every active point whose bounds contain the tap counts, so one tap can hit several
        // overlapping points.
        for (TouchPoint touchPoint : touchPoints) {
            if (touchPoint.isActive() && touchPoint.contains(x, y)) {
                touchPoint.tap();
                hits++;
            }
        }
        return hits;
    }

    /**
     * Does not invalidate; the value shows on the next scheduled redraw.
     */
    public void updateScore(int score) {
        this.score = score;
        scoreUpdated = true;
    }

    /**
     * Controls only whether the score text is drawn.
     */
    public void setIsGame(boolean inGame) {
        this.gameMode = inGame;
    }

}
