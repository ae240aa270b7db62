/*
 * Resolves the launch intent that the package manager reports for this app and builds whatever
 * activity class it names. It then checks that this is the horn screen: a GraphicDrawing content
 * view as tall as the content frame, sitting directly below the action bar, whose menu has the
 * game item. A one-line description of the opened screen is printed to standard output first.
 */
package com.evtebex.air.properairhorn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.evtebex.air.properairhorn.graphics.GraphicDrawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does and shows the screen it opens. README: the start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheHornScreen() throws Exception {
        // Gives every media source a 600 ms info, so the player the activity makes during setup
        // can be prepared.
        Device.playsMedia();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is taken from the intent rather than named here, so the test fails if the
        // manifest's launcher entry points at another activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View content = activity.findViewById(android.R.id.content);
        View drawing = Device.contentView(activity);
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem game = bar.getMenu().findItem(R.id.game);
        System.out.println(activity.getClass().getSimpleName() + " is up: action bar \"" + bar.getTitle()
                + "\" with menu item \"" + game.getTitle() + "\" over a " + drawing.getClass().getSimpleName()
                + " of " + drawing.getWidth() + "x" + drawing.getHeight() + " px");

        assertTrue(activity instanceof HornActivity);
        assertTrue(drawing instanceof GraphicDrawing);
        assertEquals(content.getHeight(), drawing.getHeight());
        assertEquals(bar.getBottom(), content.getTop());
        assertNotNull(game);
    }
}
