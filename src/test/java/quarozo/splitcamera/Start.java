/*
 * Starts the app under Robolectric with TestCamera's two cameras, builds the launcher's activity
 * and prints its visible texts and named images depth-first. When the tap property is set, it
 * clicks the matching mode and prints the activity that click starts.
 */
package quarozo.splitcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, which plays the device with a back and a front camera, and
 * prints what the launcher shows; with -Dtap=MODE it taps that mode and prints its screen.
 * Run: mvn -q test -Dtest=Start [-Dtap=Heart]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Must run before any activity is built, so that the camera list and CameraActivity's
        // facing and flash start from known values.
        TestCamera.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = show(launch);
        String tap = System.getProperty("tap");
        if (tap != null) {
            // The content view's first child is taken to be the mode list.
            ListView modes = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < modes.getCount(); i++) {
                // Every item equal to the property string is clicked, not only the first.
                if (modes.getItemAtPosition(i).equals(tap)) {
                    shadowOf(modes).performItemClick(i);
                }
            }
            // If nothing matched, no activity was started and show fails on the null intent.
            show(shadowOf(screen).getNextStartedActivity());
        }
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume, so the views exist before printing.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        // A hidden view prunes its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so they print their label here.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            // Only images with an id print, as their bracketed resource entry name.
            System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
