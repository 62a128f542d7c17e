/*
 * Stand-in for android-browser-helper's LauncherActivityMetadata: the launcher activity's TWA
 * meta-data from the manifest. The colour ids stay writable; AppLauncher sets them by reflection.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LauncherActivityMetadata {
    private static final String PREFIX = "android.support.customtabs.trusted.";

    public final String defaultUrl;
    public int statusBarColorId;
    public int statusBarColorDarkId;
    public int navigationBarColorId;
    public int navigationBarColorDarkId;
    public final int splashImageDrawableId;
    public final int splashScreenBackgroundColorId;

    /**
     * This stub reads only these seven keys, unlike the library's class, which also reads others
     * such as additional trusted origins and the fallback strategy, so those fields do not exist
     * here.
     */
    private LauncherActivityMetadata(Bundle metaData) {
        defaultUrl = metaData.getString(PREFIX + "DEFAULT_URL");
        statusBarColorId = metaData.getInt(PREFIX + "STATUS_BAR_COLOR", android.R.color.white);
        statusBarColorDarkId = metaData.getInt(PREFIX + "STATUS_BAR_COLOR_DARK", statusBarColorId);
        navigationBarColorId = metaData.getInt(PREFIX + "NAVIGATION_BAR_COLOR", android.R.color.white);
        navigationBarColorDarkId =
                metaData.getInt(PREFIX + "NAVIGATION_BAR_COLOR_DARK", navigationBarColorId);
        splashImageDrawableId = metaData.getInt(PREFIX + "SPLASH_IMAGE_DRAWABLE", 0);
        splashScreenBackgroundColorId =
                metaData.getInt(PREFIX + "SPLASH_SCREEN_BACKGROUND_COLOR", android.R.color.white);
    }

    static LauncherActivityMetadata parse(Activity activity) {
        try {
            Bundle metaData = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
            return new LauncherActivityMetadata(metaData == null ? new Bundle() : metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
