/*
 * Launches the app's launcher activity under Robolectric, optionally with a set network country,
 * and prints whether a consent dialog shows. When an id name is given, it clicks that view in the
 * dialog. It then advances the main looper twenty seconds and prints each activity started and
 * whether the launched one is finishing. It asserts nothing, so a run only reports what happened.
 */
package com.fenvorio.kamin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app as a device would, on Robolectric:
 * mvn -B -q test -Dtest=Launch [-Dcountry=de] [-Dtap=buttonYes|textViewLearn]
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String country = System.getProperty("country");
        if (country != null) {
            shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
        }
        // The class is read from the manifest's launcher entry, so the run starts whatever
        // activity a device would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean shows = dialog != null && dialog.isShowing();
        System.out.println("consent dialog shows: " + shows);
        String tap = System.getProperty("tap");
        if (tap != null && shows) {
            System.out.println("tap: " + tap);
            // An id name missing from the app's resources gives identifier 0, which matches no
            // view.
            dialog.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName()))
                    .performClick();
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        System.out.println("splash finished: " + activity.isFinishing());
    }
}
