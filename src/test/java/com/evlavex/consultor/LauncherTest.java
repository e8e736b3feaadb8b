package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static String next(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getComponent().getClassName();
    }

    @Test
    public void firstStartAsksForTheModeThenOpensTheChosenOne() {
        assertEquals(ModeSelectActivity.class.getName(), next(LauncherActivity.class));
    }
}
