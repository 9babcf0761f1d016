/*
 * Stand-in for Qt's Android host activity: in place of loading Qt's native libraries and the
 * app's Qt code, onCreate makes this activity the one that QtNative.activity() returns.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
