/*
 * Settings screen that shows the app label, a version line and the name of the current language,
 * and lets the user pick another language. The language button opens a LanguageDialog over the
 * languages array. A selection sets the default locale, applies it to the base context's
 * resources, rebuilds the screen through onConfigurationChanged and stores the language code in
 * the "language" preferences. onCreate inflates the layout and wires the button, onStart and
 * onResume refill the titles, and onResume also refreshes the language name.
 */
package com.zalveno.android.BeOnAirLibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalveno.android.BeOnAirLibrary.dialogs.LanguageDialog;
import com.zalveno.android.BeOnAirListener.R;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {
	// selectable locales, in the same order as R.array.languages_list
	Locale[] languages = { Locale.ENGLISH,
			new Locale("es", "Spanish", ""),
			new Locale("fr", "French", ""),
			new Locale("pt", "Português", ""),
			new Locale("it", "Italiano", ""),
			new Locale("de", "Deutsch",""),
			new Locale("iw", "עברית", ""),
			new Locale("ru", "Русский", ""),
			new Locale("ja", "日本語", ""),
			new Locale("ko", "한국어", ""),
			new Locale("zh", "CN", ""),
			new Locale("zh", "TW", "") };

	/**
	 * Sets the header to the application label and the version view to that label, one space and
	 * the versionname string resource. The views are looked up each time, so this must run after
	 * every setContentView.
	 */
	private void updateTitles() {
		String appname = getApplicationInfo().loadLabel(getPackageManager())
				.toString();

		String versionname = getApplicationInfo().loadLabel(getPackageManager())
				.toString()
				+ " "
				+ getResources().getString(R.string.versionname);

		TextView versionText = (TextView) findViewById(R.id.version);
		versionText.setText(versionname);
		
		TextView headerTitle=(TextView)findViewById(R.id.header_title);
		headerTitle.setText(appname);
	}

	private void setupLanguageButton() {
        findViewById(R.id.language_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });
	}

	/**
	 * Walks languages until an entry shares the default locale's language code, counting skipped
	 * entries in ind, then shows the languages_list string at that index. A German default ends
	 * with ind 5 and shows names[5]. Only the language code is compared, so both zh entries match
	 * the first one. With no match the literal "English" is shown, not a resource string.
	 */
	private void updateLocaleStatus() {
		TextView localeStatus = (TextView) findViewById(R.id.localestatus);
		Boolean found = false;
		Locale cloc = Locale.getDefault();
		int ind = 0;
		for (Locale l : languages) {
			if (cloc.getLanguage().equalsIgnoreCase(l.getLanguage())) {
				found = true;
				break;
			} else
				ind++;
		}
		String names[] = getResources().getStringArray(R.array.languages_list);
		localeStatus.setText(found ? names[ind] : "English");
	}

    private void showLanguageDialog() {
        new LanguageDialog(this, languages, new LanguageDialog.Listener() {
            @Override
            public void onLocaleSelected(Locale locale) {
                // Locale.setDefault changes the default that updateLocaleStatus reads, and
                // updateConfiguration makes this activity's base resources load strings for the
                // chosen language.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

                // Called directly so the views are re-inflated with the new strings.
                onConfigurationChanged(config);

                // save chosen language
				SharedPreferences settings = getSharedPreferences("language",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Only the language code is stored, so zh_CN and zh_TW both save "zh".
				editor.putString("languageToLoad", locale.getLanguage());
				editor.commit();
            }
        }).show();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());

        // Re-inflating replaces every view, so the button listener, the language name and the
        // titles must all be set again; otherwise the button would do nothing and the texts would
        // keep the layout defaults.
        setContentView(R.layout.settings);
        setupLanguageButton();
        updateLocaleStatus();
        updateTitles();
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.settings);
		
		updateTitles();
        setupLanguageButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateLocaleStatus();
		updateTitles();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateTitles();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
