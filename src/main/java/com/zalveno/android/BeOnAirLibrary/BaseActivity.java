package com.zalveno.android.BeOnAirLibrary;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

/**
 * Base of every screen, so that each one opens in the language saved by SettingsActivity.
 */
public class BaseActivity extends Activity {

    /**
     * Applies the language saved under "languageToLoad" in the "language" preferences, when one is
     * saved, as the default locale and the resources' configuration.
     */
    protected void applyDisplaySettings() {
        String language = getSharedPreferences("language", MODE_PRIVATE).getString("languageToLoad", null);
        if (language == null) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDisplaySettings();
    }
}
