package space.melrarel.twa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stores a new per-look status/nav bar setting and relaunches the TWA so the
 * bar colours take effect:
 *
 *     ?bars=<look>.<light|dark|system>[&to=<url>]
 *
 * `to` is the page to open in the relaunched TWA; it is only honoured when it
 * is an https URL on the app's own host.
 */
public class BarsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent() == null ? null : getIntent().getData();
        String bars = uri == null ? null : uri.getQueryParameter("bars");
        String to = uri == null ? null : uri.getQueryParameter("to");

        // commit() writes synchronously so the relaunched AppLauncher reads the new value.
        if (bars != null && bars.matches("[a-z-]{2,24}\\.(light|dark|system)")) {
            getSharedPreferences(AppLauncher.BARS_PREFS, MODE_PRIVATE)
                    .edit().putString("bars", bars).commit();

            // Relaunch the TWA in a fresh task so the new bar colours apply.
            Intent launch = new Intent(this, AppLauncher.class);
            Uri toUri = to == null ? null : Uri.parse(to);
            // Only an https URL whose host equals app_host is passed as data; otherwise the
            // relaunch opens the default start page.
            if (toUri != null && "https".equals(toUri.getScheme())
                    && getString(R.string.app_host).equals(toUri.getHost())) {
                launch.setAction(Intent.ACTION_VIEW);
                launch.setData(toUri);
            }
            // CLEAR_TASK with NEW_TASK removes the running task so the launcher runs again and
            // reapplies the bar colours.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        // Finishes in every case, including when bars is missing or invalid and nothing is stored.
        finish();
    }
}
