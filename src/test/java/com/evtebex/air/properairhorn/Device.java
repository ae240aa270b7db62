package com.evtebex.air.properairhorn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a device does for the app in tests: plays its sound, delivers touches through the window
 * and shows what a view draws.
 */
final class Device {

    /** A second finger landing while the first is down: its pointer has index 1. */
    static final int SECOND_FINGER_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** The players that the app creates, in order. */
    static List<MediaPlayer> playsMedia() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /** Sends a touch event with a pointer at each (x, y) pair, in window coordinates. */
    static void touch(Activity activity, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(
                now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The content view that the activity set. */
    static View contentView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws the view once, as the screen would. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The bounds, below the score line, of each dot that the view draws. A fresh dot is drawn in
     * its own colour at alpha 242 (0.95 of 255); where dots overlap, the alpha is higher, but a
     * few edge pixels of one over another blend to 242 too, so a dot needs 500 pixels.
     */
    static Collection<Rect> dots(View view) {
        Bitmap bitmap = draw(view);
        Map<Integer, Rect> dots = new HashMap<>();
        Map<Integer, Integer> sizes = new HashMap<>();
        for (int y = 40; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 242) {
                    dots.merge(pixel, new Rect(x, y, x + 1, y + 1), (dot, more) -> {
                        dot.union(more);
                        return dot;
                    });
                    sizes.merge(pixel, 1, Integer::sum);
                }
            }
        }
        dots.keySet().removeIf(colour -> sizes.get(colour) < 500);
        return dots.values();
    }
}
