// Stand-in for AppsFlyer's debug log: prints each line and keeps it in messages.
package com.appsflyer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DebugLogQueue {
    private static final DebugLogQueue instance = new DebugLogQueue();
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static DebugLogQueue getInstance() {
        return instance;
    }

    public void push(String message) {
        messages.add(message);
        System.out.println("[AppsFlyer] " + message.trim());
    }
}
