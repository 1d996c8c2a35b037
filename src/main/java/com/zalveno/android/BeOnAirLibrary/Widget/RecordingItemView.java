/*
 * List row view for one RecordingFile: the three text views are found once in onFinishInflate, and
 * setRecording fills them with the name, a minutes:seconds duration and a day.month.year
 * hours:minutes timestamp.
 */
package com.zalveno.android.BeOnAirLibrary.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.android.BeOnAirLibrary.recording.RecordingFile;
import com.zalveno.android.BeOnAirListener.R;

import java.text.SimpleDateFormat;

public class RecordingItemView extends RelativeLayout {
    private RecordingFile recording;

    private TextView titleView;
    private TextView dateView;
    private TextView durationView;

    public RecordingItemView(Context context) {
        super(context);
    }

    public RecordingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecordingFile getRecording() {
        return recording;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView)findViewById(R.id.title_view);
        dateView = (TextView)findViewById(R.id.date_view);
        durationView = (TextView)findViewById(R.id.duration_view);
    }

    /**
     * The view must have been inflated from XML first, since the text views stay null until
     * onFinishInflate. A duration of 125 s gives 2 minutes and 5 seconds, shown as "02:05".
     * Minutes are not capped at 59, so 6000 s shows "100:00".
     */
    public void setRecording(RecordingFile r) {
        recording = r;
        titleView.setText(r.getName());
        int totalSeconds = r.getDurationSeconds();
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        durationView.setText(String.format("%02d:%02d", minutes, seconds));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        dateView.setText(dateFormat.format(r.getDate()));
    }   
}
