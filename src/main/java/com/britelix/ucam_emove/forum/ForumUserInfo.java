/*
 * Turns the JSON reply of the user-info request into a plain holder of profile and volume fields
 * and makes sure the user's avatar is on disk under the cache folder. getDataInfoFromJson reads
 * the data object, builds the avatar path from the user id and, only when that file is missing,
 * downloads the avatar over HTTP before returning; getUserImagePath then gives screens that path
 * whether or not the file exists. Because of the network call it must not run on the main thread.
 */
package com.britelix.ucam_emove.forum;

import android.content.Context;
import android.text.TextUtils;

import com.britelix.utils.MainUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A user's profile and cloud volume from the shop's Ucam.user.info reply.
 */
public class ForumUserInfo {

    public String mUserName;
    /** Used space and total volume, in bytes. */
    public String mUsedSize;
    public String mVolumeSize;
    /** The volume's end date, and its id; both empty while no volume is bought. */
    public String mVolumeTime;
    public String mVolumeID;
    public int mVIPLevel;

    private String mUserImagePath;

    /**
     * Parses the reply and fetches the avatar into the cache's icon folder when it isn't there yet;
     * runs on a worker thread. Null for an empty or unreadable reply.
     */
    public static ForumUserInfo getDataInfoFromJson(Context context, String json, String userId) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // A reply without a data object throws JSONException and yields null; missing fields
            // inside it become empty strings or 0 through the opt getters.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            ForumUserInfo info = new ForumUserInfo();
            info.mUserName = data.optString("user_name");
            info.mUsedSize = data.optString("used_size");
            info.mVolumeSize = data.optString("volume_size");
            info.mVolumeTime = data.optString("volume_time");
            info.mVolumeID = data.optString("volume_id");
            info.mVIPLevel = data.optInt("vip_level");
            // The file is named by the caller's userId, so once it exists it is reused, even when
            // a later reply names a different avatar.
            info.mUserImagePath = MainUtils.getCachePath(context) + File.separator + "icon"
                    + File.separator + userId + ".png";
            String avatar = data.optString("user_avatar");
            if (!TextUtils.isEmpty(avatar) && !new File(info.mUserImagePath).exists()) {
                download(avatar, new File(info.mUserImagePath));
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getUserImagePath() {
        return mUserImagePath;
    }

    private static void download(String url, File file) {
        file.getParentFile().mkdirs();
        // Writing into a .part file and renaming only at the end means a cut-off transfer never
        // leaves a half image at the final path, which the exists() check would take as done.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            part.renameTo(file);
        } catch (IOException e) {
            // On a network or write error the partial file is removed, so the next call tries
            // again from scratch.
            part.delete();
        }
    }
}
