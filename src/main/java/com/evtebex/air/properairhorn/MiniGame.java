package com.evtebex.air.properairhorn;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evtebex.air.properairhorn.graphics.GraphicDrawing;
import com.evtebex.air.properairhorn.graphics.ScoreDialogFragment;
import com.evtebex.air.properairhorn.graphics.TouchPoint;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * MiniGame is an Activity that provides touch interfaces for a sort of minigame.  The user can
 * interact with the controller by tapping touch areas as they appear.  Taps increase score, and
 * tapping where there is no touch area results in ending the game and giving a summary of the
 * score.
 *
 */
public class MiniGame extends FragmentActivity implements View.OnTouchListener {

    public static final String BUNDLE_ARG_SCORE = "Score";

    private GraphicDrawing graphicDrawing;
    /**
     * Two threads for the two repeating tasks. Both only post work to the UI thread, so the view
     * and its touch point list are used from the main thread alone.
     */
    private ScheduledExecutorService scheduledExecutorService =
            Executors.newScheduledThreadPool(2);
    private ScheduledFuture<?> canvasInvalidationFuture;
    private ScheduledFuture<?> touchPointGenerationFuture;
    private int score;
    /**
     * Set from the music stream volume in onCreate and on every settings change. A volume of 0
     * still earns 1 point per hit (see goodHit).
     */
    private int scoreMultiplier = 1;
    private int streak = 0;
    private SettingsContentObserver mContentObserver;
    private MediaPlayer mPlayer;
    private boolean lastTapWasHit = false;

    private Random rnd = new Random();
    /**
     * Stays 0x0 until onWindowFocusChanged fills it; generateTouchPoint must not run before then.
     */
    private Rect screenSize = new Rect(0, 0, 0, 0);

    /**
     * Runnable that will invalidate the drawing on the graphicsDrawing view.
     */
    private Runnable invalidateCanvasTask = () -> {
        runOnUiThread(graphicDrawing::invalidate);
    };

    /**
     * Runnable that will generate new touch points on the view.
     */
    private Runnable generateTouchPointsTask = () -> {
        runOnUiThread(this::generateTouchPoint);
    };

    /**
     * Performs initialization of commonly used resources and receives user settings.
     * @param savedInstanceState Bundle containing persistent data of the most recent instance of this Activity if one existed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        graphicDrawing = new GraphicDrawing(this);
        setContentView(graphicDrawing);

        score = 0;
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            scoreMultiplier = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        mContentObserver = new SettingsContentObserver(this, null);
        // Watches all of Settings.System, descendants included. It is registered on the
        // application context and, as an inner class, holds this activity, so it must be
        // unregistered in onDestroy.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                mContentObserver);

        if(mPlayer == null) {
            mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.airhorn);
        }
        graphicDrawing.setOnTouchListener(this);
        // Turns on score drawing.
        graphicDrawing.setIsGame(true);
    }

    /**
     * Schedule a runnable to invalidate the graphicsDrawing object's drawing at a specified rate.
     * Also, schedule the generate touch points to be invoked at a slightly slower rate.
     * @param hasFocus Whether or not the view has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Measured before any touch point is generated, since generateTouchPoint uses it as the
        // spawn area.
        getWindow().getDecorView().getDrawingRect(screenSize);
        // Focus changes arrive both ways and repeatedly. The futures are never reset to null, so
        // the tasks are scheduled at most once per instance. A new round needs a new MiniGame,
        // which the score dialog starts.
        if (canvasInvalidationFuture == null && touchPointGenerationFuture == null) {
            canvasInvalidationFuture =
                    scheduledExecutorService.scheduleAtFixedRate(
                            invalidateCanvasTask,
                            0, 10, TimeUnit.MILLISECONDS);
            // Initial delay 0: the first point appears at once, then one every 500 ms.
            touchPointGenerationFuture =
                    scheduledExecutorService.scheduleAtFixedRate(
                            generateTouchPointsTask,
                            0, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels the scheduled canvas invalidations and touch point generations.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (canvasInvalidationFuture != null && touchPointGenerationFuture != null) {
            canvasInvalidationFuture.cancel(true);
            touchPointGenerationFuture.cancel(true);
        }
        graphicDrawing.setIsGame(false);
        // Leaving the screen ends this instance for good; the game cannot resume after onStop.
        finish();

    }

    /**
     * Closes resources.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().getContentResolver().unregisterContentObserver(mContentObserver);
        mPlayer.release();
        scheduledExecutorService.shutdownNow();
    }

    /**
     * Intercepts touches and invokes some logic when the user touches the screen.
     * @param view The view the touch occurred on.
     * @param motionEvent A representation of the touch on the screen.
     * @return true if the touch event has been dealt with.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        //Take action when the user touches or taps the screen with a pointer/finger.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                processInput(motionEvent);
                break;
        }
        view.performClick();
        return true;
    }

    /**
     * Handles game logic if the user taps on an area - handles hits/misses and adds score or ends
     * the game.
     * @param motionEvent the touch motion event
     */
    private void processInput(MotionEvent motionEvent) {
        int currentPointerIndex = motionEvent.getActionIndex();
        int x = (int) motionEvent.getX(currentPointerIndex);
        int y = (int) motionEvent.getY(currentPointerIndex);
        int hits = graphicDrawing.tapTouchPoints(x, y);
        if (hits > 0) {
            goodHit(hits);
            // Set only after goodHit, so goodHit sees whether the previous tap was a hit.
            lastTapWasHit = true;
        }
        else {
            lastTapWasHit = false;
            // Any tap that hits nothing ends the game.
            endGame();
        }
    }

    /**
     * Causes graphicDrawing to make a touch point.
     */
    private void generateTouchPoint() {
        int radiusInPx =
                        (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        TouchPoint.DEFAULT_DIP_RADIUS,
                        getResources().getDisplayMetrics());
        // Keeps the whole circle on screen. Example: 50 dip at density 2 is 100 px, and width 1080
        // gives nextInt(880) + 100, so x is 100 to 979. Width and height must exceed twice the
        // radius or nextInt throws IllegalArgumentException.
        int x = rnd.nextInt(screenSize.right - radiusInPx - radiusInPx) + radiusInPx;
        int y = rnd.nextInt(screenSize.bottom - radiusInPx - radiusInPx) + radiusInPx;

        // Passes dip, not the pixel radius above; addTouchPoint does its own conversion.
        graphicDrawing.addTouchPoint(x, y, TouchPoint.DEFAULT_DIP_RADIUS);
    }

    /**
     * Adds score and plays a sound to acknowledge a hit from the user, and increases the streak.
     * Streak input must be consecutive - if the previous tap was not a hit, then the streak is
     * reset.
     * @param hits Number of touch areas that were hit.
     */
    private void goodHit(int hits) {
        mPlayer.seekTo(2);
        mPlayer.start();
        // Each hit scores volume + 1. Example: volume 7 and two circles under one tap give 7*2 + 2
        // = 16.
        score += scoreMultiplier * hits;
        score += hits;
        // A hit right after a hit extends the streak by the hits. The first hit, or a hit after a
        // miss, resets it to 0.
        if (lastTapWasHit) {
            streak += hits;
        }
        else {
            streak = 0;
        }
        graphicDrawing.updateScore(score);
    }

    /**
     * When the user has missed, then the game ends. To signal the user by some kind of
     * game-over, the graphicsDrawing canvas invalidations stop, and the player is greeted with a
     * Dialog that tells the user their score and offers to let the user choose what to do from
     * there.
     */
    private void endGame() {
        if (canvasInvalidationFuture != null && touchPointGenerationFuture != null) {
            // cancel(true) stops future runs, but work already posted to the UI thread can still
            // run once.
            canvasInvalidationFuture.cancel(true);
            touchPointGenerationFuture.cancel(true);
        }
        // Stops drawing the score; the dialog shows it instead.
        graphicDrawing.setIsGame(false);
        DialogFragment endScoreDialog = new ScoreDialogFragment();
        Bundle bundle = new Bundle();
        // ScoreDialogFragment reads the score back under this same key.
        bundle.putInt(BUNDLE_ARG_SCORE, score);
        endScoreDialog.setArguments(bundle);
        endScoreDialog.show(getSupportFragmentManager(), "EndGame");
    }

    /**
     * Inner class that handles changes in the volume settings of the user's device.
     */
    class SettingsContentObserver extends ContentObserver {
        private AudioManager audioManager;

        /**
         * Constructor - gets the device audio manager from the context provided and passes the
         * handler to the superclass.
         * @param context Context to use to obtain the audio service reference.
         * @param handler Handler object.
         */
        SettingsContentObserver(Context context, Handler handler) {
            super(handler);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager == null) {
                // onChange needs this reference, so construction fails rather than run without it.
                throw new IllegalStateException("We cannot allow running with a null audio manager reference.");
            }
        }

        /**
         * Tells whether this observer should be notified of its own changes.
         * @return Whether or not self notifications are delivered to this observer.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        /**
         * Handles audio setting changes on the user's device.  This changes a value stored which
         * factors into the scoring logic.
         * @param selfChange Indicates whether or not this change came from the observer.
         */
        @Override
        public void onChange(boolean selfChange) {
            // Re-read on any settings change, not only volume; the new multiplier applies to later
            // hits only.
            scoreMultiplier = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

}
