/*
 * Builds the about screen in code as one centred TextView holding the app name and, on a second
 * line, the version name from the package manager, then reports the visit to analytics.
 */
package calridor.OMatic;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import calridor.Utilities.AnalyticsUtility;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version text is formatted with an empty string so
            // the screen is still built.
            version = "";
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
        setContentView(text);

        AnalyticsUtility.sendOpenAbout();
    }
}
