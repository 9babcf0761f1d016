package de.weldanix.dimplexhome;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: Main from its launcher intent, taken to resumed.
 * Run it with the README's start command; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class, context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())).setup();
        System.out.println("QtNative.activity(): " + QtNative.activity().getClass().getName());
    }
}
