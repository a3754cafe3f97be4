/*
 * Launches the activity under Robolectric with the app's launch intent and inspects the view tree.
 * setup takes the activity through create, start and resume. The content frame's first child must
 * then be a ScrambleCustomUnityPlayer whose own first child is a SurfaceView, and
 * UnityPlayer.currentActivity must be this activity.
 */
package com.alroza.scramblejavaplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void launchShowsTheCustomPlayerWithItsSurfaceKeptBelow() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ScrambleCustomUnityPlayer player = (ScrambleCustomUnityPlayer) content.getChildAt(0);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(player.getChildAt(0) instanceof SurfaceView);
        // isZOrderedOnTop false means the surface is drawn below the window, so views above it
        // show.
        assertFalse(((SurfaceView) player.getChildAt(0)).isZOrderedOnTop());
    }
}
