/*
 * Drives the horn screen through Robolectric. Taps and a second finger reach the activity as
 * window touches. The tests then check the media player the activity created and the dots its
 * content view draws, and that leaving for the mini-game releases the player and stops redrawing.
 * Each test starts from setUp, which registers the player list before building the activity so
 * that the activity's own player is captured. Posted work runs only when idle drives the main
 * looper, so each dot check idles first to get the latest frame.
 */
package com.evtebex.air.properairhorn;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HornActivityTest {

    private List<MediaPlayer> players;
    private ActivityController<HornActivity> controller;
    private HornActivity activity;
    private View drawing;
    private int top;

    @Before
    public void setUp() {
        // Must come before buildActivity: the create listener only sees players made after it is
        // set, and players.get(0) in the tests relies on the activity's player being the first
        // one.
        players = Device.playsMedia();
        controller = Robolectric.buildActivity(HornActivity.class).setup();
        activity = controller.get();
        drawing = Device.contentView(activity);
        int[] location = new int[2];
        drawing.getLocationInWindow(location);
        // Touches are sent in window coordinates while dots are found in the view's own, so every
        // touch adds top to y; a dot expected at view (100, 150) is tapped at (100, top + 150).
        top = location[1];
    }

    @Test
    public void tapsSoundTheHornAndLeaveDotsThatFade() {
        Device.touch(activity, MotionEvent.ACTION_DOWN, 100, top + 150);
        Device.touch(activity, MotionEvent.ACTION_UP, 100, top + 150);
        assertDotAt(100, 150);
        // Lets the first playback run 50 ms, so the later position check can tell a fresh start
        // from playback that simply continued.
        idle(50);
        Device.touch(activity, MotionEvent.ACTION_DOWN, 200, top + 300);
        Device.touch(activity, MotionEvent.ACTION_UP, 200, top + 300);

        assertHornRestarted();
        assertDotAt(200, 300);
        assertEquals(2, Device.dots(drawing).size());

        // 1500 ms of looper time is enough for both dots to be gone from what Device.dots finds.
        idle(1500);
        assertTrue(Device.dots(drawing).isEmpty());
    }

    @Test
    public void aSecondFingerSoundsTheHornAndLeavesItsOwnDot() {
        Device.touch(activity, MotionEvent.ACTION_DOWN, 100, top + 150);
        assertDotAt(100, 150);
        idle(50);
        // The event carries both pointers: the first still where it went down, the new one at
        // index 1.
        Device.touch(activity, Device.SECOND_FINGER_DOWN,
                100, top + 150, 200, top + 300);

        assertHornRestarted();
        assertDotAt(200, 300);
        assertEquals(2, Device.dots(drawing).size());
    }

    @Test
    public void theGameItemOpensTheMiniGameAndClosesTheHornScreen() throws InterruptedException {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.game));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiniGame.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // END is the shadow player's state once the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        idle(0);
        shadowOf(drawing).clearWasInvalidated();
        // Real time passes as well as looper time, so a redraw posted from another thread would
        // have arrived before the final idle.
        Thread.sleep(100);
        idle(0);
        assertFalse(shadowOf(drawing).wasInvalidated());
    }

    /** The horn plays from its start again: a seek to 2 ms after 50 ms of playing. */
    private void assertHornRestarted() {
        idle(0);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(2, player.getCurrentPosition());
    }

    /** A dot around (x, y), in the view's coordinates. Dots drift as they age. */
    private void assertDotAt(int x, int y) {
        idle(0);
        assertTrue(Device.dots(drawing).stream().anyMatch(dot -> dot.contains(x, y)));
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis, running each task that falls due; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
