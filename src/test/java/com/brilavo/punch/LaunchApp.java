/*
 * main() passes an optional activity class name to the test through the app.activity system
 * property, runs LaunchApp under JUnit, prints any failure traces and exits 0 on success or 1
 * otherwise. start() turns the property, or the manifest's launcher intent, into an activity
 * class. It starts that activity through Host.start and prints the texts of its window and of the
 * dialog on top.
 */
package com.brilavo.punch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the manifest's launcher activity, or the activity class named as the first
 * argument, under Robolectric (our Android host) and prints what its window and the dialog on top show.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    public static void main(String[] args) {
        // An empty first argument is treated as no argument.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("app.activity", args[0]);
        }
        // The test method takes no arguments, so the system property is how the name reaches it.
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("app.activity");
        // With no name given, the package's launcher intent is used.
        Intent intent = name != null ? new Intent().setClassName(app, name)
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Host.start(cls, intent).get();
        System.out.println("== window of " + cls.getName() + " ==");
        Host.texts(activity.getWindow().getDecorView()).forEach(System.out::println);
        System.out.println("== dialog on top ==");
        Host.dialogTexts().forEach(System.out::println);
    }
}
