/*
 * Writes a header and three samples through WavWriter, then reads the file back to check that
 * close filled in the size fields.
 */
package com.zalveno.android.BeOnAirLibrary.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class WavWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void closeWritesTheRiffAndDataSizes() throws Exception {
        File file = new File(folder.getRoot(), "a.wav");
        WavWriter writer = new WavWriter(file.getPath(), 16000);
        writer.writeHeader();
        // Only the first three samples are written: 6 bytes after the 44-byte header make the
        // 50-byte file, and 7 never appears.
        writer.writeSamples(new short[] {256, -256, 1, 7}, 3);
        writer.close();

        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(50, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The RIFF size is the file length less 8 (50 - 8 = 42); the byte rate is 16000 samples
        // times 2 bytes for 16-bit mono.
        assertEquals(42, header.getInt(4));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(6, header.getInt(40));
        // Samples are little-endian: 256 gives 00 01, -256 gives 00 FF, 1 gives 01 00.
        assertArrayEquals(new byte[] {0, 1, 0, (byte) 0xFF, 1, 0}, Arrays.copyOfRange(bytes, 44, 50));
    }
}
