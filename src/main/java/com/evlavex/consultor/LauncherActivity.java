package com.evlavex.consultor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Arranque: abre la pantalla del modo elegido, o la elección de modo la primera vez. */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs prefs = new AppPrefs(this);
        Class<?> next;
        if (prefs.deviceMode().isEmpty()) next = ModeSelectActivity.class;
        else if (prefs.isKiosk()) next = KioskActivity.class;
        else next = prefs.isComplete() ? MainActivity.class : SettingsActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
