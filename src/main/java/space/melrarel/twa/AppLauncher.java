package space.melrarel.twa;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.lang.reflect.Field;

public class AppLauncher extends LauncherActivity {
    // Upper bound on how long finish() is deferred once Chrome has been started.
    private static final long MAX_HOLD_MS = 8_000;

    /**
     * The handler and mRelease are kept in fields so the same callback can be posted in finish()
     * and removed in release() and onDestroy().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Matrix mSplashMatrix = new Matrix();
    private final Runnable mRelease = this::release;

    private boolean mHolding;     // a finish() is currently being deferred
    private boolean mChromeStarted;
    private boolean mPausedSinceChrome;
    private boolean mStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Install the AndroidX splash screen and remove it without an exit animation.
        SplashScreen.installSplashScreen(this).setOnExitAnimationListener(
                SplashScreenViewProvider::remove);
        // Reflective so a flavor without HealthSync, or a failing sync, cannot
        // break the launch.
        try {
            Class.forName("space.melrarel.twa.health.HealthSync")
                    .getMethod("onAppOpen", android.content.Context.class)
                    .invoke(null, getApplicationContext());
        } catch (ReflectiveOperationException ignored) {
        }
        // Stored before super.onCreate so the value is already in preferences when launchTwa()
        // reads it.
        rememberLookBars(getIntent());
        super.onCreate(savedInstanceState);
    }

    // Persist the bar setting a launch intent may carry, in the form
    // <look>.<light|dark|system>, so it is applied when the TWA launches.
    private static final String BARS_EXTRA = "melrarel_bars";
    static final String BARS_PREFS = "melrarel-bars";

    private void rememberLookBars(Intent intent) {
        String value = intent == null ? null : intent.getStringExtra(BARS_EXTRA);
        // The same pattern as BarsActivity; anything else leaves the previously stored setting in
        // place.
        if (value == null || !value.matches("[a-z-]{2,24}\\.(light|dark|system)")) return;
        getSharedPreferences(BARS_PREFS, MODE_PRIVATE).edit().putString("bars", value).apply();
    }

    @Override
    protected void launchTwa() {
        applyLookBars();
        super.launchTwa();
    }

    // Runs just before the TWA launches. Rewrites the status and navigation bar
    // colour ids in LauncherActivity's metadata with the stored look's colours;
    // an explicit light or dark mode pins both variants to that colour.
    private void applyLookBars() {
        String look = getSharedPreferences(BARS_PREFS, MODE_PRIVATE).getString("bars", null);
        if (look == null) return;
        // The stored value always matched the pattern, so it holds one dot; "material-plum.dark"
        // gives lookKey "material_plum" and mode "dark".
        String[] parts = look.split("\\.");
        String lookKey = parts[0].replace('-', '_');
        String mode = parts.length > 1 ? parts[1] : "system";
        int light = getResources().getIdentifier("bar_" + lookKey + "_light", "color", getPackageName());
        int dark = getResources().getIdentifier("bar_" + lookKey + "_dark", "color", getPackageName());
        // getIdentifier returns 0 for an unknown name; both variants must exist or the metadata is
        // left unchanged.
        if (light == 0 || dark == 0) return;
        int lightRes = light, darkRes = dark;
        // With "light" both ids point at the light colour, with "dark" both at the dark colour;
        // "system" keeps one of each.
        if ("light".equals(mode)) { darkRes = light; }
        else if ("dark".equals(mode)) { lightRes = dark; }
        try {
            Field f = LauncherActivity.class.getDeclaredField("mMetadata");
            f.setAccessible(true);
            Object metadata = f.get(this);
            // Any reflective or runtime failure falls through to the catch, so the TWA still
            // launches with its default bar colours.
            if (metadata == null) return;
            setIntField(metadata, "statusBarColorId", lightRes);
            setIntField(metadata, "statusBarColorDarkId", darkRes);
            setIntField(metadata, "navigationBarColorId", lightRes);
            setIntField(metadata, "navigationBarColorDarkId", darkRes);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void setIntField(Object target, String name, int value)
            throws ReflectiveOperationException {
        // getDeclaredField only sees fields declared on the exact class of target, not its
        // superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(target, value);
    }

    // The splash is positioned with MATRIX scaling: translated to the display
    // centre, corrected by the window's left and top system-bar insets.
    @Override
    protected ImageView.ScaleType getSplashImageScaleType() {
        return ImageView.ScaleType.MATRIX;
    }

    @Override
    protected Matrix getSplashImageTransformationMatrix() {
        Drawable splash = getDrawable(R.drawable.splash);
        if (splash == null) return mSplashMatrix;
        int displayWidth, displayHeight, leftInset, statusBarHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Rect bounds = getWindowManager()
                    .getCurrentWindowMetrics().getBounds();
            // systemBars and displayCutout are combined so a cutout on the left or top also shifts
            // the splash.
            android.graphics.Insets bars = getWindowManager()
                    .getCurrentWindowMetrics()
                    .getWindowInsets()
                    .getInsets(android.view.WindowInsets.Type.systemBars()
                            | android.view.WindowInsets.Type.displayCutout());
            displayWidth = bounds.width();
            displayHeight = bounds.height();
            leftInset = bars.left;
            statusBarHeight = bars.top;
        } else {
            DisplayMetrics m = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(m);
            displayWidth = m.widthPixels;
            displayHeight = m.heightPixels;
            int id = getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            leftInset = 0;
            // Before API 30 only the status bar height is subtracted; a missing system dimen gives
            // 0.
            statusBarHeight = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        }
        // Example: a 1080x2400 display, 63 px status bar and a 400x400 splash gives a translation
        // of (340, 937).
        mSplashMatrix.setTranslate(
                Math.round(displayWidth / 2f - leftInset
                        - splash.getIntrinsicWidth() / 2f),
                Math.round(displayHeight / 2f - statusBarHeight
                        - splash.getIntrinsicHeight() / 2f));
        return mSplashMatrix;
    }

    // Note when a Trusted Web Activity launch has been started.
    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Only intents carrying the TWA extra mark Chrome as started; other launches leave the
        // finish() deferral off.
        if (intent != null && intent.getBooleanExtra(EXTRA_TWA, false)) {
            mChromeStarted = true;
        }
        super.startActivity(intent, options);
    }

    private static final String EXTRA_TWA =
            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";

    // Once the TWA has been started, the first finish() is deferred until the
    // activity is paused and resumed, stopped, or MAX_HOLD_MS has passed.
    @Override
    public void finish() {
        // Only the first finish() after the TWA intent is deferred; once stopped, already holding
        // or already finishing, finish() goes straight through.
        if (mChromeStarted && !mStopped && !mHolding && !isFinishing()) {
            mHolding = true;
            mHandler.postDelayed(mRelease, MAX_HOLD_MS);
            return;
        }
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mChromeStarted) mPausedSinceChrome = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pause check stops a resume that comes before Chrome has ever covered this activity
        // from ending the hold early.
        if (mHolding && mPausedSinceChrome) release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After onStop any later finish() is no longer deferred.
        mStopped = true;
        if (mHolding) release();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRelease);
        super.onDestroy();
    }

    private void release() {
        mHandler.removeCallbacks(mRelease);
        // Removing the callback first means a timeout that raced a lifecycle release cannot call
        // super.finish() a second time.
        if (!mHolding) return;
        mHolding = false;
        super.finish();
        // Passing 0, 0 suppresses the transition when the deferred finish is applied.
        overridePendingTransition(0, 0);
    }

    @Override
    public void setContentView(View view) {
        // Intentionally left without content; only the window background shows.
    }
}
