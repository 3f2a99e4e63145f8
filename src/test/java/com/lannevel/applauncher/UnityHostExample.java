/*
 * Each report call must come right after the bridge call it describes, because it drains the
 * shared queue of started intents and the "Unity" log. So every printout pairs one return value
 * with that call's intent and messages.
 */
package com.lannevel.applauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: sets its activity as UnityPlayer.currentActivity, installs one
 * launchable app (the device's part), calls a few bridge methods and prints what each did.
 * Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // A MAIN/LAUNCHER filter makes com.example.notes launchable. com.example.missing is left
        // uninstalled, so the second call prints the failure path.
        ComponentName app = new ComponentName("com.example.notes", "com.example.notes.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);

        report(activity, "LaunchApp(com.example.notes)", AppLauncherActivity.LaunchApp("com.example.notes", "Launcher"));
        report(activity, "LaunchApp(com.example.missing)", AppLauncherActivity.LaunchApp("com.example.missing", "Launcher"));
        report(activity, "OpenSettings(WIFI)", AppLauncherActivity.OpenSettings(AppLauncherActivity.SettingsOption.WIFI.ordinal(), "Launcher"));
        // The two null phone fields add no rows. The count printed below is therefore 4: the raw
        // contact insert and three data rows.
        report(activity, "AddContact(Ada, 5550100)", AppLauncherActivity.AddContact("Ada", "5550100", null, null, "ada@example.com", "Launcher"));
        System.out.println("contact rows written: "
                + shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
    }

    private static void report(Activity activity, String call, boolean result) {
        // Reads the intent and messages this call produced, then clears the log so the next report
        // starts empty. toUri(0) prints the intent on one line, and "nothing" shows the call
        // started no intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println(call + " returned " + result);
        System.out.println("  started: " + (started == null ? "nothing" : started.toUri(0)));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  game received " + item.msg);
        }
        ShadowLog.clear();
    }
}
