/*
 * Start screen that shows the stream list dialog as soon as it is created, with buttons to reopen
 * that list or open SettingsActivity. A chosen recording source opens RecordingsListActivity with
 * that source as its recordingKind. A chosen stream is first stored in SessionHolder and only the
 * record flag travels in the intent, so ListenActivity reads the stream from the holder.
 */
package com.zalveno.android.BeOnAirListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalveno.android.BeOnAirLibrary.BaseActivity;
import com.zalveno.android.BeOnAirLibrary.ListenActivity;
import com.zalveno.android.BeOnAirLibrary.RecordingsListActivity;
import com.zalveno.android.BeOnAirLibrary.SettingsActivity;
import com.zalveno.android.BeOnAirLibrary.dialogs.StreamListDialog;
import com.zalveno.android.BeOnAirLibrary.recording.SessionHolder;

import javax.jmdns.ServiceInfo;

/**
 * The launcher: opens the stream list at once, with the same choices that ListenActivity gives it
 * when a stream ends.
 */
public class MainActivity extends BaseActivity {

    private void showStreamList() {
        new StreamListDialog(this, getString(R.string.choose_stream), new StreamListDialog.Listener() {
            @Override
            public void onSourceChosen(int source) {
                // The source int is passed through unchanged, so StreamListDialog must use the
                // same numbers RecordingsListActivity reads as kinds.
                startActivity(new Intent(MainActivity.this, RecordingsListActivity.class)
                        .putExtra("recordingKind", source));
            }

            @Override
            public void onStreamChosen(ServiceInfo streamInfo, boolean willRecord) {
                // Must run before startActivity so the session is already in place when
                // ListenActivity is created.
                SessionHolder.getInstance().setSession(streamInfo);
                startActivity(new Intent(MainActivity.this, ListenActivity.class)
                        .putExtra("recordStream", willRecord));
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        findViewById(R.id.streams_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStreamList();
            }
        });
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // Runs on every onCreate, so the list also reappears whenever this activity is created
        // again.
        showStreamList();
    }
}
