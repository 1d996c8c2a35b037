/*
 * Shows the recordings of one kind in a list built from RecordingStore, plays one on tap through a
 * single MediaPlayer and renames one on long press through EditFieldDialog. kind is read from the
 * intent once in onCreate and used again each time showRecordings rebuilds the adapter, so after a
 * rename the whole list is reloaded rather than one row. player is the only playback state: each
 * play releases the previous player before making a new one, and onDestroy releases the last one.
 */
package com.zalveno.android.BeOnAirLibrary;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalveno.android.BeOnAirLibrary.Widget.RecordingItemView;
import com.zalveno.android.BeOnAirLibrary.dialogs.EditFieldDialog;
import com.zalveno.android.BeOnAirLibrary.recording.RecordingFile;
import com.zalveno.android.BeOnAirLibrary.recording.RecordingStore;
import com.zalveno.android.BeOnAirListener.R;

import java.io.IOException;

/**
 * Lists the recordings of the kind given by the int extra "recordingKind" (2 broadcasts, 1 voice
 * records), newest first. A tap plays a recording, a long press renames it.
 */
public class RecordingsListActivity extends BaseActivity {
    /**
     * Read once in onCreate; when the intent carries no extra it falls back to 2, the same kind an
     * explicit 2 would list.
     */
    private int kind;
    private ListView list;
    /**
     * Null until the first tap; at most one player is held at a time.
     */
    private MediaPlayer player;

    private void showRecordings() {
        // Each call lists the files afresh and swaps in a new adapter, so the rows always match
        // what RecordingStore returns at that moment.
        list.setAdapter(new ArrayAdapter<RecordingFile>(this, R.layout.recording_item,
                RecordingStore.listRecordings(this, kind)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list passes one; the root of
                // R.layout.recording_item must be a RecordingItemView, or this cast throws.
                RecordingItemView view = (RecordingItemView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.recording_item, parent, false));
                view.setRecording(getItem(position));
                return view;
            }
        });
    }

    private void play(RecordingFile recording) {
        // Releasing first stops whatever is still playing, so two taps never play over each other.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(recording.getPath());
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("RecordingsListActivity", "IOException", e);
        }
    }

    private void askName(final RecordingFile recording) {
        EditFieldDialog editFieldDialog = new EditFieldDialog(this, getString(R.string.rename), "", false, new EditFieldDialog.Callback() {
            @Override
            public void onSave(String input) {
                recording.rename(input);
                // Renaming comes before the reload so the rebuilt list already shows the new name.
                showRecordings();
            }

            @Override
            public void onCancel() {
            }
        });
        // Prefills the field with the current name so the user edits it rather than typing it
        // anew.
        editFieldDialog.setFieldText(recording.getName());
        editFieldDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordings);
        kind = getIntent().getIntExtra("recordingKind", 2);

        list = (ListView) findViewById(R.id.recordings_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row view itself carries its RecordingFile, so the position i is not needed.
                play(((RecordingItemView) view).getRecording());
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                askName(((RecordingItemView) view).getRecording());
                // Returning true consumes the long press, so no item click, and therefore no
                // playback, follows it.
                return true;
            }
        });
        showRecordings();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
