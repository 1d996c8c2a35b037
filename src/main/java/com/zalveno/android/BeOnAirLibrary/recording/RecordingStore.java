/*
 * Finds recordings in one directory per kind under external storage. getDirectory maps the kind to
 * its path and rejects any other kind with IllegalArgumentException, which both listing methods
 * let through.
 */
package com.zalveno.android.BeOnAirLibrary.recording;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecordingStore  {

    /**
     * Counts every entry in the directory, not only .wav files; returns 0 when the directory is
     * missing or cannot be listed.
     */
    public static int countRecordings(int type) {
        File rootDir = new File(getDirectory(type));

        if (!rootDir.exists()) {
            return 0;
        }
        File[] files = rootDir.listFiles();
        if (files != null) {
            return files.length;
        }
        return 0;
    }

    public static ArrayList<RecordingFile> listRecordings( Context context , int type) {
        ArrayList<RecordingFile> files = new ArrayList<RecordingFile>();
        File rootDir = new File(getDirectory(type));

        if (!rootDir.exists()) {
            return files;
        }
        File[] entries = rootDir.listFiles();
        if (entries == null) {
            return files;
        }
        for (File file : entries) {
            // Each entry is parsed by its file name, as RecordingFile describes.
            RecordingFile recording = new RecordingFile(file);
            files.add(recording);
        }

        // Newest first, by last-modified date.
        Collections.sort(files, new Comparator<RecordingFile>() {
            public int compare(RecordingFile o1, RecordingFile o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });

        return files;
    }

    // type 2: streamed audio, type 1: voice recordings
    public static String getDirectory(int type) {
        if (type == 2) {
            return Environment.getExternalStorageDirectory() + "/zalveno/streams";
        }
        if (type == 1) {
            return Environment.getExternalStorageDirectory() + "/zalveno/voice";
        }
        throw new IllegalArgumentException("Unknown recording kind");
    }
}
