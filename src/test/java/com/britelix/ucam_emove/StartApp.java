/*
 * Launches the app by hand rather than as a test. It resolves the launcher activity through a
 * package-manager intent query, builds it with setup, and walks the window's view tree, printing
 * visible text fields, hints and clickable labels.
 */
package com.britelix.ucam_emove;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Starts the app on its host here, Robolectric: the replacement API server, then MainApplication
 * and the launcher activity read from the manifest, as Android does; prints what the screen shows.
 * Not part of the test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        System.out.println("API server on 127.0.0.1:" + server.getPort());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity the query resolves. It throws IndexOutOfBoundsException
        // if the manifest declares no launcher.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Launcher activity: " + info.activityInfo.name);
        // asSubclass throws ClassCastException if the class named as launcher is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Passes the launcher intent itself, so the activity receives the same intent Android
        // would deliver.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("The screen shows:");
        print(activity.getWindow().getDecorView(), false);
    }

    private static void print(View view, boolean inButton) {
        // Returning here also skips the view's whole subtree, so hidden panels print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Children inherit the flag, so text inside a clickable container is tagged as a button
        // too.
        boolean button = inButton || view instanceof Button || view.isClickable();
        // EditText extends TextView, so it must be tested first. Fields print their hint, and text
        // views with empty text print nothing.
        if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (button ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), button);
            }
        }
    }
}
