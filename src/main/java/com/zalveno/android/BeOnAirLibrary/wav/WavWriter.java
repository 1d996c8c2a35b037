/*
 * Writes mono 16-bit PCM audio to a WAV file. writeHeader creates the file and writes the 44-byte
 * header with both size fields still zero. writeSamples appends little-endian samples and counts
 * their bytes. close patches the RIFF size at offset 4 and the data size at offset 40. Calls must
 * go header, then samples, then close, since the other two use the file that writeHeader opens.
 */
package com.zalveno.android.BeOnAirLibrary.wav;

import com.zalveno.android.BeOnAirLibrary.util.LocationHelper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter {

	/**
	 * Example: 0x1234 becomes 34 12 little-endian or 12 34 big-endian; length is capped at the
	 * array size.
	 */
	public static byte[] shortsToBytes(short[] data, int length, boolean bigEndian) {
		if (length >= data.length) {
			length = data.length;
		}

		byte[] result = new byte[2 * length];
		for (int i = 0; i < length; i++) {
			byte first = (byte) (data[i] >>> 8);
			byte second = (byte) (data[i] & 0xFF);
			if (bigEndian) {
				result[2 * i] = first;
				result[2 * i + 1] = second;
			} else {
				result[2 * i] = second;
				result[2 * i + 1] = first;
			}
		}

		return result;
	}

	private String path;
	private RandomAccessFile file;
	private DataOutputStream dataStream;

	private long subChunkSize = 16;
	private long chanels = 1; //mono
	private int sampleRate;
	private int byteRate;
	private int blocAlign = 2; //channels * bitsPerSample / 8
	private int bitsPerSample = 16;
	private int padding = 0;
	private long dataSize = 0;
	static final String RIFF_HEADER = "RIFF";
    static final String FORMAT = "WAVE";
    static final String SUB_CHUNK_ID = "fmt ";
    static final String DATA_HEADER = "data";

	public WavWriter(String path, int sampleRate){
		this.path = path;
		this.sampleRate = sampleRate;
		// Bytes per second: 16000 Hz times 2-byte frames gives 32000.
		this.byteRate = sampleRate * blocAlign;
	}

	public void writeHeader() throws IOException {
		file = new RandomAccessFile(path, "rw");

		// Opening a FileOutputStream on the same path empties any existing file before the header
		// is written.
		dataStream = new DataOutputStream(new FileOutputStream(path));
		file.writeBytes(WavWriter.RIFF_HEADER);
		file.write(LocationHelper.toBytes((int) dataSize), 0, 4); // RIFF chunk size
		file.writeBytes(WavWriter.FORMAT);
		file.writeBytes(WavWriter.SUB_CHUNK_ID);
		file.write(LocationHelper.toBytes((int) subChunkSize), 0, 4); //subChunkSize
		file.write(LocationHelper.toBytes((short) 1), 0, 2); //audioFormat
		file.write(LocationHelper.toBytes((short) chanels), 0, 2);
		file.write(LocationHelper.toBytes(sampleRate), 0, 4);
		file.write(LocationHelper.toBytes(byteRate), 0, 4);
		file.write(LocationHelper.toBytes((short) blocAlign), 0, 2);
		file.write(LocationHelper.toBytes((short) bitsPerSample), 0, 2);

		file.writeBytes(WavWriter.DATA_HEADER);
		file.write(LocationHelper.toBytes((int) dataSize), 0, 4);

		dataSize = 0;
	}

	public void writeSamples(short[] samples, int length) throws IOException {

		byte[] data = WavWriter.shortsToBytes(samples, length, false);
		file.write(data, 0, data.length);
		dataSize += data.length;
	}

	public void close() throws IOException {
		// The RIFF size counts everything after its own first 8 bytes, that is 36 header bytes
		// plus the data, so 3200 data bytes give 3236.
		long chunkSize = dataSize + 36;

		if (file != null) {
			if (dataSize % 2 > 0) {
				//pad data to an even length
				file.write(0);
				chunkSize += 1;
			}
			file.seek(4);
			file.write(LocationHelper.toBytes((int) chunkSize), 0, 4); //write file size

			file.seek(40);
			file.write(LocationHelper.toBytes((int) dataSize), 0, 4); //write data size

			file.close();
			dataStream.close();
		}
	}
}
