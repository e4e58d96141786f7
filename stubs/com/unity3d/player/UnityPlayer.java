// Stand-in for Unity's com.unity3d.player.UnityPlayer, so that the plug-in builds and runs without
// the engine: it only logs each message that Unity's game object would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
