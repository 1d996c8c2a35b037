/*
 * Describes one recording on disk. It reads the name and length from a file name of the form
 * name_durationMillis.wav and the date from the last-modified time. rename swaps only the name
 * part of the path.
 */
package com.zalveno.android.BeOnAirLibrary.recording;

import java.io.File;
import java.util.Date;

public class RecordingFile {

    private String path;
    private String name;
    private Date date;
    private int durationSeconds = 0;

    public RecordingFile(File file) {
        this.path = file.getPath();
        long lastModified = file.lastModified();
        date = new Date(lastModified);

        // Drops the last four characters, the .wav extension.
        String fName = file.getName().substring(0, file.getName().length() - 4);

        int separatorIdx = fName.indexOf('_');
        name = separatorIdx < 0 ? fName : fName.substring(0, separatorIdx);
        separatorIdx++;

        try {
            // Example: Interview_95400.wav gives the name Interview and 95 seconds. A non-numeric
            // tail after the first '_' leaves the whole stem as the name and 0 seconds.
            long duration = Long.parseLong(fName.substring(separatorIdx, fName.length()));
            durationSeconds = (int) (duration / 1000);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            name = fName;
        }
    }

    public Date getDate() {
        return date;
    }

    public void rename(String newName) {
        int nameStart = path.lastIndexOf(File.separator) + 1;
        String newPath = path.substring(0, nameStart) + newName + path.substring(nameStart + this.name.length());
        File file = new File(path);
        File newFile = new File(newPath);
        if (file.renameTo(newFile)) {
            path = newPath;
            name = newName;
        }
    }

    public String getName() {
        return name;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public String getPath() {
        return path;
    }
}
