/*
 * Modal dialog for a VotingDataPacket question with yes and no buttons, plus a refrain button
 * shown only when the question's isAnswerType is true. Each button stores its VotingAnswer
 * constant in selectedAnswer and dismisses the dialog. The caller reads getAnswer after the dialog
 * closes.
 */
package com.zalveno.android.BeOnAirLibrary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalveno.android.BeOnAirLibrary.broadcast.packet.VotingAnswer;
import com.zalveno.android.BeOnAirLibrary.broadcast.packet.VotingDataPacket;
import com.zalveno.android.BeOnAirListener.R;

public class VotingDialog extends Dialog {
    int selectedAnswer;
    private VotingDataPacket question;

    public VotingDialog(Context context, VotingDataPacket question) {
        super(context);
        this.question = question;
        setupButtons();
    }
    
    private void setupButtons() {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.voting_dialog);
    	TextView questionText;
		Button btn;

    	getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);    	
    	
    	// Back and outside touches cannot close it, so the user can only close it with a button,
    	// and each button sets selectedAnswer before dismissing.
    	setCancelable(false);

		questionText = (TextView)findViewById(R.id.question_text);
		questionText.setText(question.getQuestionText());

    	btn = (Button)findViewById(R.id.yes_btn);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	selectedAnswer = VotingAnswer.yesAnswer;
            	dismiss();
            }
        });
		
    	btn = (Button)findViewById(R.id.no_btn);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	selectedAnswer = VotingAnswer.noAnswer;
            	dismiss();
            }
        });
		
    	btn = (Button)findViewById(R.id.neutral_btn);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	selectedAnswer = VotingAnswer.refrainAnswer;
            	dismiss();
            }
        });
		// btn still refers to the neutral button here, so only that button is shown or hidden.
		btn.setVisibility(question.isAnswerType() ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Before any button press, selectedAnswer is the int default 0, and that value is passed on
     * unchanged.
     */
    public VotingAnswer getAnswer() {
    	return question.createAnswer(selectedAnswer);
    }
}
