// Stand-in for Adjust's log level.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
