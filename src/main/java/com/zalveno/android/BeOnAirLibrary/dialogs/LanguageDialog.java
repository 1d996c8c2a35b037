/*
 * Titleless dialog listing the localized names from R.array.languages_list. Tapping row i passes
 * languages[i] to the listener and closes the dialog. Cancelling closes it without calling the
 * listener.
 */
package com.zalveno.android.BeOnAirLibrary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.android.BeOnAirListener.R;

import java.util.Locale;

public class LanguageDialog extends Dialog {
    public interface Listener {
        public void onLocaleSelected(Locale locale);
    }
    
    private Listener listener;
    private Locale[] languages;

    public LanguageDialog(Context context, Locale[] languages, Listener listener) {
        super(context);
        this.languages = languages;
        this.listener = listener;

        setupList();
    }
    
    private void setupList() {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.language_dialog);

    	getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);    	
    	
    	setCancelable(true);
    	
    	// list positions match the indices of the languages array
    	ListView list = (ListView)findViewById(R.id.languages_list);
    	list.setAdapter(new ArrayAdapter<String>(
    					getContext(), 
    					R.layout.simple_list_item, 
    					getContext().getResources().getStringArray(R.array.languages_list)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes languages directly, so the array passed in must have at least as many
                // entries as the string array. The listener is called before the dialog is
                // dismissed.
                listener.onLocaleSelected(languages[i]);
                dismiss();
            }
        });
    }
}
