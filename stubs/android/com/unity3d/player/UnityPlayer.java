package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which is not to be had here. Like the engine it
 * records the activity it runs in and adds the surface it renders to through addView(View), so a
 * subclass's override sees the surface. It renders nothing.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(ContextWrapper context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        addView(new SurfaceView(context));
    }
}
