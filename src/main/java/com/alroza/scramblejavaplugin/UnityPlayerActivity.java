/*
 * Creates a ScrambleCustomUnityPlayer for this activity and makes it the whole window content as
 * soon as the activity is created.
 */
package com.alroza.scramblejavaplugin;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's launcher activity: the custom Unity player is its whole content.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ScrambleCustomUnityPlayer(this));
    }
}
