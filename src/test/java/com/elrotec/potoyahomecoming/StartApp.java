/*
 * A single test with no assertions that boots ActivityMain, answers its first permission request
 * and prints to standard output the permissions asked for and the resulting view tree. It relies
 * on ActivityMainTest.answer to deliver the grant.
 */
package com.elrotec.potoyahomecoming;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a device with a camera would: ActivityMain is
 * launched, its permission request is answered as granted, and the screen that comes up is printed.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        // The camera feature is set on the shadow package manager before the activity is built, so
        // any check ActivityMain makes during setup already sees it.
        shadowOf(application.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        Activity activity = controller.get();

        // This assumes ActivityMain asks for permissions during setup. If it does not, request is
        // null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Asked for: " + String.join(", ", request.requestedPermissions));
        ActivityMainTest.answer(activity, true);
        // The pause and resume mimic the system permission dialog closing, and they run before the
        // screen is printed.
        controller.pause().resume();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Views without an id print only their class. Ids are shown as resource entry names, not
        // as numbers.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id);
        // The tree is walked depth-first, and each nesting level adds two spaces of indent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
