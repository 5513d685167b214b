/*
 * Keeps a list of activities registered through addActivity, shared by the whole app through a
 * lazily created instance; both methods synchronize on that instance.
 */
package com.britelix.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities.
 */
public class ActivityManager {

    private static ActivityManager sInstance;

    private final List<Activity> mActivities = new ArrayList<>();

    public static synchronized ActivityManager get() {
        if (sInstance == null) {
            sInstance = new ActivityManager();
        }
        return sInstance;
    }

    public synchronized void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    /** Removes the activity from the list and finishes it unless it is finishing already. */
    public synchronized void finishActivity(Activity activity) {
        // Removal comes first, so an activity that was never added is still finished; the
        // isFinishing check avoids finishing one that is already closing.
        mActivities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
