package com.alroza.scramblejavaplugin;

import android.content.ContextWrapper;
import android.view.SurfaceView;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class ScrambleCustomUnityPlayer extends UnityPlayer {

    public ScrambleCustomUnityPlayer(ContextWrapper wrapper) {

        super(wrapper);
    }

    @Override
    public void addView(View view) {
        // Keep the Unity surface from being drawn above the other views
        if (view instanceof SurfaceView) {
            ((SurfaceView) view).setZOrderOnTop(false);
        }
        // setZOrderOnTop only takes effect before the view is attached, so it runs before the
        // parent adds it.
        super.addView(view);
    }
}
