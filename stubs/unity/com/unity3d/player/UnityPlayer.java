/*
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves. It holds only the two
 * members that the app-launcher bridge uses. A message to a game object is written as one log
 * line, tag "Unity", text "<gameObject>.<methodName>: <message>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs; no game object receives it.
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
