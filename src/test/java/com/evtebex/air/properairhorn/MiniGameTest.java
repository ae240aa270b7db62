/*
 * Plays the mini-game through Robolectric. Dots appear once the window has focus, a touch on a dot
 * sounds the horn and adds the music volume plus one to the score, and a touch beside the only dot
 * ends the round with a score dialog. The game schedules work on executor threads that run on real
 * time, so tests sleep for real and then idle the main looper, through waitAndIdle, to let that
 * work land. Scores are compared as the positions of blue pixels in the top 40 rows against a
 * separate GraphicDrawing drawing the expected score. setUp sets the music volume to 7 before any
 * game opens.
 */
package com.evtebex.air.properairhorn;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.evtebex.air.properairhorn.graphics.GraphicDrawing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniGameTest {

    private List<MediaPlayer> players;
    private AudioManager audio;
    private ContentResolver settings;
    private ActivityController<MiniGame> controller;
    private MiniGame game;
    private View drawing;

    @Before
    public void setUp() {
        players = Device.playsMedia();
        audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        settings = RuntimeEnvironment.getApplication().getContentResolver();
        // Set before the game opens, so a first hit is worth 7 + 1 = 8.
        setMusicVolume(7);
    }

    @Test
    public void dotsAppearOnceTheWindowHasFocusAndTheScoreIsDrawn() throws InterruptedException {
        open();
        waitAndIdle(100);
        // 100 ms without focus, long enough for a first dot to have shown had focus not been
        // needed.
        assertTrue(Device.dots(drawing).isEmpty());

        long focus = System.nanoTime();
        controller.windowFocusChanged(true);
        Thread.sleep(100);
        assertDotsSince(focus);
        Thread.sleep(500);
        assertDotsSince(focus);
        for (Rect dot : Device.dots(drawing)) {
            // Centred 50 px or more from each edge at this density, give or take a tick of jitter.
            assertTrue(dot.centerX() >= 42 && dot.centerX() <= drawing.getWidth() - 42);
            assertTrue(centerY(dot) >= 42 && centerY(dot) <= drawing.getHeight() - 42);
        }
        // Before any hit, the score line shows the same blue pixels as a reference view drawn at
        // score 0.
        assertEquals(score(0), scoreDrawn());
        shadowOf(drawing).clearWasInvalidated();
        waitAndIdle(50);
        // While a round runs, the view is invalidated again within 50 ms; the miss and leaving
        // tests check the opposite over 600 ms.
        assertTrue(shadowOf(drawing).wasInvalidated());
    }

    @Test
    public void hitsScoreTheMusicVolumePlusOneAsTheVolumeChanges() throws InterruptedException {
        play();
        Rect first = onlyDot();
        // Touches the centre of the single dot; onlyDot fails the test if more than one is up.
        Device.touch(game, MotionEvent.ACTION_DOWN, first.centerX(), centerY(first));
        idle();
        assertTrue(players.get(0).isPlaying());
        assertEquals(score(8), scoreDrawn());

        // Also announces the change through Settings.System, so the next hit is worth 3 + 1 = 4,
        // taking the score from 8 to 12.
        setMusicVolume(3);
        // Waits for the next dot; onlyDot then also shows that the hit dot is gone.
        waitAndIdle(500);
        Rect second = onlyDot();
        // A second finger, while the first is still down.
        Device.touch(game, Device.SECOND_FINGER_DOWN,
                first.centerX(), centerY(first), second.centerX(), centerY(second));
        idle();
        assertEquals(score(12), scoreDrawn());
    }

    @Test
    public void aMissEndsTheRoundWithTheScoreDialog() throws InterruptedException {
        AlertDialog dialog = miss();

        assertTrue(dialog.isShowing());
        assertEquals("Game over", shadowOf(dialog).getTitle().toString());
        assertEquals("Score: 0", shadowOf(dialog).getMessage().toString());
        // After the miss, the score line is blank and the dots freeze: no redraw in 600 ms and the
        // same count as before.
        assertTrue(scoreDrawn().isEmpty());
        int dots = Device.dots(drawing).size();
        shadowOf(drawing).clearWasInvalidated();
        waitAndIdle(600);
        assertFalse(shadowOf(drawing).wasInvalidated());
        assertEquals(dots, Device.dots(drawing).size());
    }

    @Test
    public void theScoreDialogPlaysAgainClosesOrFinishesTheGame() throws InterruptedException {
        // Each miss() opens a fresh game and reassigns game, so each of the three steps checks a
        // game of its own; positive restarts MiniGame, negative returns to HornActivity.
        miss().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MiniGame.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());

        miss().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(HornActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());

        // Back on the dialog finishes the game without starting another activity being checked.
        miss().onBackPressed();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void leavingTheGameEndsItForGood() throws InterruptedException {
        // Threads alive before the game opens, so that the ones it starts can be told apart
        // afterwards.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        play();
        // The game listens on Settings.System for volume changes; destroy must remove that
        // observer.
        assertEquals(1, shadowOf(settings).getContentObservers(Settings.System.CONTENT_URI).size());

        // Pausing and stopping alone already finish the game and stop redraws, before destroy is
        // called.
        controller.pause().stop();
        assertTrue(game.isFinishing());
        idle();
        shadowOf(drawing).clearWasInvalidated();
        waitAndIdle(600);
        assertFalse(shadowOf(drawing).wasInvalidated());

        controller.destroy();
        assertTrue(shadowOf(settings).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The game's scheduler threads, as Executors names them; native drawing starts others.
            if (!threads.contains(thread) && thread.getName().startsWith("pool-")) {
                // Gives each new scheduler thread up to a second to end after destroy.
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    /**
     * The dots on screen, checked against the time since focus: one at once, then one every
     * 500 ms. The executor runs on real time, so a slow machine may see more.
     */
    private void assertDotsSince(long focus) {
        long before = (System.nanoTime() - focus) / 1_000_000;
        idle();
        long after = (System.nanoTime() - focus) / 1_000_000;
        int dots = Device.dots(drawing).size();
        // Example: idle starts 620 ms and ends 630 ms after focus; the lower bound is 1 + 520 /
        // 500 = 2 and the upper 1 + 630 / 500 = 2, so exactly two dots. Taking 100 ms off before
        // gives a late tick slack, and below 100 ms integer division truncates to 0, leaving a
        // lower bound of 1.
        assertTrue(dots >= 1 + (before - 100) / 500 && dots <= 1 + after / 500);
    }

    private void open() {
        controller = Robolectric.buildActivity(MiniGame.class).setup();
        game = controller.get();
        drawing = Device.contentView(game);
    }

    /** Opens a game whose window has focus, with its first dot up. */
    private void play() throws InterruptedException {
        open();
        controller.windowFocusChanged(true);
        waitAndIdle(100);
    }

    /** Plays a round that ends on a tap beside its only dot, and returns the score dialog. */
    private AlertDialog miss() throws InterruptedException {
        play();
        Rect dot = onlyDot();
        // Picks the half away from the dot, 5 px from that side and 5 px above the bottom, so the
        // touch lands away from it.
        int x = dot.centerX() > drawing.getWidth() / 2 ? 5 : drawing.getWidth() - 5;
        Device.touch(game, MotionEvent.ACTION_DOWN, x, drawing.getHeight() - 5);
        idle();
        // EndGame is the tag under which the game shows its score dialog fragment; the AlertDialog
        // is that fragment's dialog.
        DialogFragment score = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("EndGame");
        return (AlertDialog) score.getDialog();
    }

    private Rect onlyDot() {
        Collection<Rect> dots = Device.dots(drawing);
        assertEquals(1, dots.size());
        return dots.iterator().next();
    }

    /** The dot's centre line: its bounds are found below the score line, so its bottom is exact. */
    private static int centerY(Rect dot) {
        // Example: a 60 px dot spanning rows 20 to 80 is found as 40 to 80, since scanning starts
        // at row 40; 80 - 30 = 50 is its true centre, where centerY() of the found bounds would
        // give 60.
        return dot.bottom - dot.width() / 2;
    }

    /** The volume as the device sets it, announced through Settings.System. */
    private void setMusicVolume(int volume) {
        // Both are set: the stream volume in the audio manager, and the system setting whose
        // change reaches observers of Settings.System.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        Settings.System.putInt(settings, Settings.System.VOLUME_MUSIC, volume);
    }

    /** The pixels of the score text, blue where it is drawn. */
    private List<Integer> scoreDrawn() {
        return scoreDrawn(drawing);
    }

    /** What the game's view draws for this score, from a view of its own. */
    private List<Integer> score(int score) {
        // A second view on the game's context, in game mode and laid out to the same size, so its
        // score text lands on the same pixels.
        GraphicDrawing reference = new GraphicDrawing(game);
        reference.setIsGame(true);
        reference.updateScore(score);
        reference.layout(0, 0, drawing.getWidth(), drawing.getHeight());
        List<Integer> drawn = scoreDrawn(reference);
        // Keeps two empty lists from comparing equal when no score is drawn at all.
        assertFalse(drawn.isEmpty());
        return drawn;
    }

    private static List<Integer> scoreDrawn(View view) {
        // The top 40 rows are the score band that Device.dots skips; each index is y * width + x.
        int[] pixels = new int[view.getWidth() * 40];
        Device.draw(view).getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), 40);
        List<Integer> blue = new ArrayList<>();
        for (int i = 0; i < pixels.length; i++) {
            // Only exact Color.BLUE counts, so antialiased edge pixels are left out of both sides
            // of the comparison.
            if (pixels[i] == Color.BLUE) {
                blue.add(i);
            }
        }
        return blue;
    }

    private static void waitAndIdle(long millis) throws InterruptedException {
        // Real time for the executor threads, then the main looper runs whatever they posted.
        Thread.sleep(millis);
        idle();
    }

    private static void idle() {
        // Runs the tasks due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
