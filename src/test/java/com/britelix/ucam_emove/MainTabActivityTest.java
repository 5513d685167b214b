/*
 * Checks the entry list MainTabActivity builds. A signed-in user gets eight buttons: the first
 * opens CloudUpdateSpaceActivity and the last starts a screen with viewtype 10. A guest, marked by
 * the "guestuser" extra, gets seven, and the first starts a screen with viewtype 1.
 */
package com.britelix.ucam_emove;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.britelix.ucam_emove.forum.CloudUpdateSpaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    /**
     * Finds the entry buttons by layout position. The content view's first child must be a
     * ScrollView, and its first child must be the group holding the buttons, so any change to that
     * nesting breaks every lookup here.
     */
    private static ViewGroup entries(MainTabActivity main) {
        ScrollView scroll = (ScrollView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    @Test
    public void entriesOpenTheCloudSpaceAndThePagesButNotTheCloudForAGuest() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ViewGroup entries = entries(main);
        assertEquals(8, entries.getChildCount());
        assertEquals(main.getString(R.string.forum__user_title), ((Button) entries.getChildAt(0)).getText().toString());
        entries.getChildAt(0).performClick();
        assertEquals(CloudUpdateSpaceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.forum_yjfw), ((Button) entries.getChildAt(7)).getText().toString());
        entries.getChildAt(7).performClick();
        // getIntExtra falls back to 0, so a missing extra fails this check rather than passing it.
        assertEquals(10, shadowOf(main).getNextStartedActivity().getIntExtra("viewtype", 0));

        Intent guest = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("guestuser", true);
        MainTabActivity guestMain = Robolectric.buildActivity(MainTabActivity.class, guest).setup().get();
        assertEquals(7, entries(guestMain).getChildCount());
        entries(guestMain).getChildAt(0).performClick();
        assertEquals(1, shadowOf(guestMain).getNextStartedActivity().getIntExtra("viewtype", 0));
    }
}
