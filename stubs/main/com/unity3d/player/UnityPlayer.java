package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): each message to
 * the game is logged under TAG as gameObject.method(message), so that a run, and a test through
 * Robolectric's ShadowLog, sees what the game would receive.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
