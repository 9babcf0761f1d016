/*
 * Stand-in for Qt's Android runtime, which is not served: it only holds the activity that the Qt
 * host activity made current, as QtNative.activity() hands it to the app's code.
 */
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity activity = null;

    public static Activity activity()
    {
        return activity;
    }

    public static void setActivity(Activity qtActivity)
    {
        activity = qtActivity;
    }
}
