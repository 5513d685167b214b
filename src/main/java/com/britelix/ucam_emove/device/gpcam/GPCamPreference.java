/*
 * Opens the private SharedPreferences file named gpcam_preference when initPreference is called
 * and keeps it in a static field shared by the class.
 */
package com.britelix.ucam_emove.device.gpcam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The camera connection's stored settings.
 */
public class GPCamPreference {

    private static SharedPreferences sPreferences;

    public static void initPreference(Context context) {
        sPreferences = context.getSharedPreferences("gpcam_preference", Context.MODE_PRIVATE);
    }
}
