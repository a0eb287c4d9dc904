// Stand-in for the AppRater library (rating prompt, not served here): counts launches and days and asks the user to rate the app in the store.
package im.delight.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Keeps its counts in the app's "AppRater" preferences. {@link #show()} asks once the app has
 * been launched LAUNCHES_BEFORE_PROMPT times and DAYS_BEFORE_PROMPT days have passed since the
 * first launch. "Later" starts both counts again; "Rate now" and "No thanks" stop the prompt for
 * good.
 */
public class AppRater {
    private static final int DAYS_BEFORE_PROMPT = 3;
    private static final int LAUNCHES_BEFORE_PROMPT = 7;
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    private static final String PREFERENCES_NAME = "AppRater";
    private static final String LAUNCH_COUNT_KEY = "launchCount";
    private static final String FIRST_LAUNCH_TIME_KEY = "firstLaunchTime";
    private static final String DONT_SHOW_AGAIN_KEY = "dontShowAgain";

    private final Activity activity;
    private final SharedPreferences preferences;

    public AppRater(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts this launch and shows the dialog when it is due.
     */
    public void show() {
        if (preferences.getBoolean(DONT_SHOW_AGAIN_KEY, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        int launchCount = preferences.getInt(LAUNCH_COUNT_KEY, 0) + 1;
        long firstLaunchTime = preferences.getLong(FIRST_LAUNCH_TIME_KEY, 0L);
        if (firstLaunchTime == 0L) {
            firstLaunchTime = now;
        }
        preferences.edit()
                .putInt(LAUNCH_COUNT_KEY, launchCount)
                .putLong(FIRST_LAUNCH_TIME_KEY, firstLaunchTime)
                .apply();

        if (launchCount >= LAUNCHES_BEFORE_PROMPT
                && now - firstLaunchTime >= DAYS_BEFORE_PROMPT * MILLIS_PER_DAY) {
            showDialog();
        }
    }

    /**
     * Shows the dialog at once, whatever the counts.
     */
    public void demo() {
        showDialog();
    }

    private void showDialog() {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you like " + appName + ", please take a moment to rate it in the store. Thank you!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN_KEY, true).apply();
                        openStorePage();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit()
                                .putInt(LAUNCH_COUNT_KEY, 0)
                                .putLong(FIRST_LAUNCH_TIME_KEY, System.currentTimeMillis())
                                .apply();
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN_KEY, true).apply();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Opens the app's page in a store app, or on the store's web site when no store app is
     * installed.
     */
    private void openStorePage() {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }
}
