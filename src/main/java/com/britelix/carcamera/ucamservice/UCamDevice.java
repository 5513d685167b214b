/*
 * Holds one lazily created device object whose only state is a log level; get() makes it on first
 * call under the class lock, and setLogLevel just stores the value for later readers.
 */
package com.britelix.carcamera.ucamservice;

/**
 * The camera device shared by the app. MainApplication sets its log level at start.
 */
public class UCamDevice {

    private static UCamDevice sInstance;

    private int mLogLevel = 0;

    public static synchronized UCamDevice get() {
        if (sInstance == null) {
            sInstance = new UCamDevice();
        }
        return sInstance;
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
