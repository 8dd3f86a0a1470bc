package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (not rebuilt here): it holds the current activity and,
 * instead of handing UnitySendMessage to the engine's C# side, prints each message and keeps it.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        synchronized (messages) {
            messages.add(new String[] {obj, method, msg});
        }
        System.out.println("UnitySendMessage(" + obj + ", " + method + ", " + msg + ")");
    }
}
