/*
 * Dialog that asks for one line of text, optionally masked as a password, and is prefilled with
 * the value last saved under its title. The yes button trims the text and ignores it when empty;
 * otherwise it stores the text, reports it through Callback.onSave and closes. Cancelling reports
 * Callback.onCancel instead. All views are built in the constructor, so setButtonText and
 * setFieldText may be called right after it.
 */
package com.zalveno.android.BeOnAirLibrary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalveno.android.BeOnAirListener.R;

/**
 * Single-line text prompt. The saved value is kept in the "zalveno" preferences under the
 * dialog title, so dialogs with the same title share one value.
 */
public class EditFieldDialog extends Dialog {
    /**
     * onSave follows a successful yes press; onCancel follows a cancel, such as back or a touch
     * outside, but not the dismiss after a save.
     */
    public interface Callback {
        public void onSave(String text);
        public void onCancel();
    }
    
    private Callback callback;
    private EditText editField;
    private Button yesButton;
    private TextView fieldTitle;
    private TextView titleView;
    
    private String title;
    private String label;
    private boolean isPassword;

    public EditFieldDialog(Context context, String title, String label, boolean isPassword, Callback c) {
        super(context);
        callback = c;
        this.title = title;
        this.label = label;
        this.isPassword = isPassword;
    	
        setupViews();
    }
    
    private void setupViews() {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.edit_field_dialog);
    	getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

    	setCanceledOnTouchOutside(true);
    	
        titleView = (TextView)findViewById(R.id.dialog_title);
        titleView.setText(title);
        
        editField = (EditText)findViewById(R.id.edit_field);
        // TYPE_CLASS_TEXT is needed alongside the password variation, since a variation only
        // applies within its input class.
        if(isPassword) {
            editField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        editField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                                if(hasFocus)
                                    getWindow().setSoftInputMode(
                                                    WindowManager.LayoutParams.
                                                    SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        fieldTitle = (TextView)findViewById(R.id.field_title);
        fieldTitle.setText(label);
        
        // the last saved value is stored under the dialog title
    	SharedPreferences prefs = getContext().getSharedPreferences("zalveno", Context.MODE_PRIVATE);
    	editField.setText(prefs.getString(title, ""));
        
        yesButton = (Button)findViewById(R.id.yes_btn);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Whitespace-only input trims to an empty string, so it is rejected like an empty
            	// field and the dialog stays open.
            	String text = editField.getText().toString().trim();
            	// do not accept empty texts
            	if(text.length() == 0) {
            		return;
            	}
                // Without a callback nothing is saved and the dialog stays open. The value is
                // committed before onSave runs, so the callback, and any later dialog with the
                // same title, can read it.
                if(callback != null) {
                	// save
                	SharedPreferences prefs = getContext().getSharedPreferences("zalveno", Context.MODE_PRIVATE);
        	    	SharedPreferences.Editor editor = prefs.edit();
        	    	editor.putString(title, text);
        	    	editor.commit();
        	    	
                    callback.onSave(text);
                    dismiss();
                }
            }
        });
    }
    
    public void setButtonText(String text) {
    	yesButton.setText(text);
    }

    /**
     * Replaces the prefilled saved value; the new text is stored only when the yes button is
     * pressed.
     */
    public void setFieldText(String text) {
    	editField.setText(text);
    }

	/**
	 * super.cancel dismisses first, then onCancel runs. The yes path calls dismiss, which does not
	 * come through here, so a save never also reports a cancel.
	 */
	@Override
	public void cancel() {
		super.cancel();
        if(callback != null) {
        	callback.onCancel();
        }
	}
}
