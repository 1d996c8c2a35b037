/*
 * Robolectric tests of SettingsActivity's header, version text and language picker, and of how the
 * chosen language reaches screens created afterwards through BaseActivity. Because BaseActivity
 * applies the language by changing the JVM default locale, restoreLocale puts the starting locale
 * back after each test so it cannot leak into other tests.
 */
package com.zalveno.android.BeOnAirLibrary;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.android.BeOnAirListener.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Locale startLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
    }

    @Test
    public void showsTitlesAndSwitchesTheLanguageForLaterScreens() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Listener", ((TextView) settings.findViewById(R.id.header_title)).getText().toString());
        assertEquals("Listener 1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        settings.findViewById(R.id.language_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.languages_list);
        // Clicks position 5 with no view, which is expected to pick German and save de under
        // languageToLoad.
        list.performItemClick(null, 5, 5);

        assertEquals("Deutsch", ((TextView) settings.findViewById(R.id.localestatus)).getText().toString());
        assertEquals("de", settings.getSharedPreferences("language", 0).getString("languageToLoad", null));

        // Resetting the default to English first proves that creating RecordingsListActivity set
        // it back to de from the saved preference and also updated that activity's resource
        // configuration.
        Locale.setDefault(Locale.ENGLISH);
        RecordingsListActivity later = Robolectric.setupActivity(RecordingsListActivity.class);
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", later.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void showsTheDevicesSpanishOrChineseLanguage() {
        // With no choice saved, the status shows the default locale's language: es shows Spanish,
        // and simplified Chinese its own name in Chinese script.
        Locale.setDefault(new Locale("es"));
        SettingsActivity spanish = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Spanish", ((TextView) spanish.findViewById(R.id.localestatus)).getText().toString());

        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        SettingsActivity chinese = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("简体字", ((TextView) chinese.findViewById(R.id.localestatus)).getText().toString());
    }
}
