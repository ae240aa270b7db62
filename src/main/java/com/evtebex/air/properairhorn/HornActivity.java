package com.evtebex.air.properairhorn;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evtebex.air.properairhorn.graphics.GraphicDrawing;
import com.evtebex.air.properairhorn.graphics.TouchPoint;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity provides a touch interface for users to interact with the application by tapping the screen.
 *
 */
public class HornActivity extends AppCompatActivity implements View.OnTouchListener {

    private MediaPlayer mPlayer;
    private GraphicDrawing graphicDrawing;
    private Timer timer;

    /**
     * Initializes references to commonly used resources.
     * @param savedInstanceState The Bundle containing persistent data for this Activity's creation if a previous instance of this Activity existed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horn);
        if(mPlayer == null) {
            mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.airhorn);
        }
        graphicDrawing = new GraphicDrawing(this);
        graphicDrawing.setOnTouchListener(this);
        // This replaces the layout set above, so the drawing view is the whole content view.
        setContentView(graphicDrawing);
        timer = new Timer();
        // Redraws every 10 ms so touch points animate and fade. The Timer runs on its own thread,
        // and a View may only be invalidated from the UI thread, hence runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                HornActivity.this.runOnUiThread(() -> graphicDrawing.invalidate());
            }
        }, 0, 10);
    }

    /**
     * Releases resources used for the Activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayer.release();
        // Cancelling stops further redraw posts once the activity is gone.
        timer.cancel();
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
            // POINTER_DOWN covers extra fingers landing while one is already down, so each new
            // finger sounds the horn and leaves a dot.
            case MotionEvent.ACTION_POINTER_DOWN:
                // processInput reads the pointer at getActionIndex, which is the finger that just
                // went down, not always the first one.
                processInput(motionEvent);
                break;
        }
        view.performClick();
        return true;
    }

    /**
     * Handles player input by playing the air horn sound and making a dot on the screen.
     * @param motionEvent The touch event active.
     */
    private void processInput(MotionEvent motionEvent) {
        //Start the horn!
        mPlayer.seekTo(2);
        // The seek to 2 ms just before start restarts the clip on every tap, even while it is
        // still playing.
        mPlayer.start();
    //Make a dot!
        makeTouchPoint((int) motionEvent.getX(motionEvent.getActionIndex()),
                (int) motionEvent.getY(motionEvent.getActionIndex()));
    }

    /**
     * Sets up extra menu items.
     * @param menu Menu to initialize.
     * @return True if the menu should be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.extras_menu, menu);
        return true;
    }

    /**
     * Handles selection of extra menu items.
     * @param item Menu item selected.
     * @return True if no further item selection processing is necessary.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle item selection
        switch (item.getItemId()) {
            case R.id.game:
                //Start Minigame
                Intent startGameIntent = new Intent(this, MiniGame.class);
                startActivity(startGameIntent);
                // Finishing drops this screen from the back stack; the game comes back here
                // through a new HornActivity started from its score dialog.
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Makes a dot on the screen in the location where the user touched it.
     * @param x The x value on the screen.
     * @param y The y value on the screen.
     */
    private void makeTouchPoint(int x, int y) {
        graphicDrawing.addTouchPoint(x, y, TouchPoint.DEFAULT_DIP_RADIUS);
    }

}
