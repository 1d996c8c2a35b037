/*
 * Shows the tallies of a finished vote from a FinishedVotingResultPacket as localized label lines,
 * with one button that closes the dialog; a touch outside also closes it.
 */
package com.zalveno.android.BeOnAirLibrary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalveno.android.BeOnAirLibrary.broadcast.packet.FinishedVotingResultPacket;
import com.zalveno.android.BeOnAirListener.R;

public class VotingResultsDialog extends Dialog {
    private FinishedVotingResultPacket results;

    public VotingResultsDialog(Context context, FinishedVotingResultPacket results) {
        super(context);
        this.results = results;
        populate();
    }
    
    private void populate() {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.voting_results_dialog);
		Button btn;

    	getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);    	
    	
    	setCanceledOnTouchOutside(true);

    	// The layout's question_text view holds the tally text.
    	TextView resultsText = (TextView)findViewById(R.id.question_text);
    	
    	// With counts 5, 2 and 1, the text shows the localized yes label with 5, the no label with
    	// 2 and the refrained label with 1, on three lines. The refrained line is added only when
    	// isAnswerType is true, leaving two lines otherwise.
    	StringBuilder builder = new StringBuilder();
    	Resources res = getContext().getResources();
    	builder.append(res.getString(R.string.answered_yes));
    	builder.append(": ");
    	builder.append(results.getYesCount());
        builder.append("\n");
    	builder.append(res.getString(R.string.answered_no));
    	builder.append(": ");
    	builder.append(results.getNoCount());
        if(results.isAnswerType()) {
            builder.append("\n");
        	builder.append(res.getString(R.string.Refrained));
        	builder.append(": ");
        	builder.append(results.getRefrainCount());
        }
    	resultsText.setText(builder);
    	
    	btn = (Button)findViewById(R.id.yes_btn);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	dismiss();
            }
        });
    }
}
