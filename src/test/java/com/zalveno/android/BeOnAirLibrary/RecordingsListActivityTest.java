/*
 * Robolectric test that creates empty .wav files in the kind-2 recordings directory with chosen
 * modification times and opens RecordingsListActivity on them. It checks the row order and the
 * title, date and duration each row shows, all derived from the file name and time alone. It then
 * renames the newest recording through the long-press dialog and checks both the file on disk and
 * the rebuilt list.
 */
package com.zalveno.android.BeOnAirLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.android.BeOnAirLibrary.recording.RecordingStore;
import com.zalveno.android.BeOnAirListener.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListActivityTest {

    /**
     * The files are empty, so only the name and modification time matter; all get 17:08 in March
     * 2014 on different days, so the day alone sets the order.
     */
    private File recording(String fileName, int day) throws Exception {
        File dir = new File(RecordingStore.getDirectory(2));
        dir.mkdirs();
        File file = new File(dir, fileName);
        file.createNewFile();
        Calendar date = Calendar.getInstance();
        date.set(2014, Calendar.MARCH, day, 17, 8);
        file.setLastModified(date.getTimeInMillis());
        return file;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstAndRenamesOnLongPress() throws Exception {
        recording("lecture_125000.wav", 5);
        File newest = recording("streams_3725000.wav", 6);
        recording("notes_x.wav", 4);
        recording("memo.wav", 3);

        Intent intent = new Intent().putExtra("recordingKind", 2);
        RecordingsListActivity activity = Robolectric.buildActivity(RecordingsListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.recordings_list);
        // Four files, listed newest first: day 6, 5, 4, then 3.
        assertEquals(4, list.getAdapter().getCount());

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("streams", text(first, R.id.title_view));
        assertEquals("06.03.2014 17:08", text(first, R.id.date_view));
        // The number after the underscore is shown as a duration in milliseconds: 3725000 ms is 62
        // minutes 5 seconds, shown as 62:05, and 125000 gives 02:05.
        assertEquals("62:05", text(first, R.id.duration_view));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("lecture", text(second, R.id.title_view));
        assertEquals("02:05", text(second, R.id.duration_view));
        View third = list.getAdapter().getView(2, null, list);
        assertEquals("notes_x", text(third, R.id.title_view));
        // notes_x has no numeric suffix, so its whole base name is the title and its duration is
        // 00:00; memo has no underscore at all.
        assertEquals("00:00", text(third, R.id.duration_view));
        assertEquals("memo", text(list.getAdapter().getView(3, null, list), R.id.title_view));

        // Calls the listener directly with the first row, which holds the newest recording.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_field)).setText("seminar");
        dialog.findViewById(R.id.yes_btn).performClick();

        assertFalse(newest.exists());
        // The rename keeps the duration suffix and extension: streams_3725000.wav becomes
        // seminar_3725000.wav.
        assertTrue(new File(newest.getParent(), "seminar_3725000.wav").exists());
        // getAdapter now returns the adapter rebuilt after the rename, so its first row shows the
        // new title.
        assertEquals("seminar", text(list.getAdapter().getView(0, null, list), R.id.title_view));
    }
}
