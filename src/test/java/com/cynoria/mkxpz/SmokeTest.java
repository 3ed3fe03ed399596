package com.cynoria.mkxpz;

import static org.junit.Assert.*;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void launcher() {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage("com.cynoria.mkxpz");
        assertEquals(LauncherActivity.class.getName(), i.getComponent().getClassName());
        System.out.println("label=" + c.getString(0x7f070001) + " sdk=" + android.os.Build.VERSION.SDK_INT);
    }
}
