package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt here): a plain
 * Activity, so that MainActivity runs as the game's host.
 */
public class UnityPlayerActivity extends Activity {
}
