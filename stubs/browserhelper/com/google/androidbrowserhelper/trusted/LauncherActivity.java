/*
 * Stand-in for android-browser-helper's LauncherActivity (com.google.androidbrowserhelper), whose
 * served release has no launchTwa() for AppLauncher to override and call. Written from its callers:
 * it reads the launcher's TWA meta-data into mMetadata, shows the splash image through the splash
 * hooks, builds the Trusted Web Activity intent with androidx.browser from that metadata, hands it to
 * the browser and finishes, as a launcher that has handed over does.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;

public class LauncherActivity extends Activity {
    private LauncherActivityMetadata mMetadata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetadata = LauncherActivityMetadata.parse(this);
        if (mMetadata.splashImageDrawableId != 0) showSplash();
        launchTwa();
    }

    /** Opens the launch intent's URL, or the default URL, as a Trusted Web Activity. */
    protected void launchTwa() {
        Uri url = getIntent().getData() != null
                ? getIntent().getData() : Uri.parse(mMetadata.defaultUrl);
        Intent intent = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                        colors(mMetadata.statusBarColorId, mMetadata.navigationBarColorId))
                .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK,
                        colors(mMetadata.statusBarColorDarkId, mMetadata.navigationBarColorDarkId))
                .build().intent;
        intent.setData(url);
        intent.putExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, true);
        // The intent names no browser package and no session, so whatever handles the URL receives
        // it. android-browser-helper's launcher instead picks a browser that supports Trusted Web
        // Activities and falls back when none does.
        startActivity(intent);
        finish();
    }

    private CustomTabColorSchemeParams colors(int statusBarColorId, int navigationBarColorId) {
        return new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(getColor(statusBarColorId))
                .setNavigationBarColor(getColor(navigationBarColorId))
                .build();
    }

    private void showSplash() {
        ImageView view = new ImageView(this);
        view.setImageResource(mMetadata.splashImageDrawableId);
        view.setBackgroundColor(getColor(mMetadata.splashScreenBackgroundColorId));
        view.setScaleType(getSplashImageScaleType());
        if (view.getScaleType() == ImageView.ScaleType.MATRIX) {
            view.setImageMatrix(getSplashImageTransformationMatrix());
        }
        setContentView(view);
    }

    protected ImageView.ScaleType getSplashImageScaleType() {
        return ImageView.ScaleType.CENTER;
    }

    protected Matrix getSplashImageTransformationMatrix() {
        return null;
    }
}
