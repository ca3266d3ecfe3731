/*
 * Reads a TrueType font file to find a readable font name. It checks the header tag, walks the
 * table directory to find the name table, loads that table into memory and scans its name records.
 * A full-name record is returned at once; otherwise the family name is returned, with the style
 * name after it when present. Any I/O failure or unknown format gives null.
 */
package co.midalor.sdk.internal.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class TTFAnalyzer {
	public static String getTtfFontName(final String filePath) {
		RandomAccessFile f = null;
		try {

			f = new RandomAccessFile(filePath, "r");

			int ttId = readDword(f);

			// "true" or 0x00010000 mark a TrueType font
			if (ttId != 0x74727565 && ttId != 0x00010000)
				return null;

			// The next word is the number of tables; the three words after it are skipped, which
			// leaves the file at the first 16-byte table record.
			int toc = readWord(f);

			readWord(f);
			readWord(f);
			readWord(f);

			for (int i = 0; i < toc; i++) {
				int tag = readDword(f);

				// This skipped dword is the table's checksum, which is not verified.
				readDword(f);

				int offset = readDword(f);

				int length = readDword(f);

				if (tag == 0x6e616d65) {
					// "name" table

					byte[] nameTable_buff = new byte[length];

					// seek moves the file pointer to the table, so the directory is not read
					// further once a name table has been parsed.
					f.seek(offset);

					read(f, nameTable_buff);

					// The name table header holds a record count at byte 2 and the start of string
					// storage at byte 4. Its 12-byte records begin at byte 6, so record 2 has its
					// platform at 30, name id at 36, length at 38 and offset at 40.
					int count = getWord(nameTable_buff, 2);
					int stringOffset = getWord(nameTable_buff, 4);
					String familyName = null;
					String styleName = null;
					for (int i1 = 0; i1 < count; i1++) {
						int platformID = getWord(nameTable_buff, 6 + i1 * 12);
						int nameID = getWord(nameTable_buff, 12 + i1 * 12);
						int stringLength = getWord(nameTable_buff, 14 + i1 * 12);
						int stringOffset1 = getWord(nameTable_buff, 16 + i1 * 12);

						int offset1 = stringOffset + stringOffset1;

						// A record is skipped if its string would reach or pass the end of the
						// loaded table.
						if (offset1 < 0 || offset1 + stringLength >= nameTable_buff.length)
							continue;

						String string = getString(nameTable_buff, platformID, offset1, stringLength);

						// Name ids 1, 2 and 4 are family, style and full name; for a family "Foo"
						// and style "Bold" with no full name, the result is "Foo Bold".
						switch (nameID) {
						case 1:
							familyName = string;
							break;

						case 2:
							styleName = string;
							break;

						case 4:
							if (string != null)
								return string;

							break;
						}
					}

					if (familyName != null) {
						StringBuilder result = new StringBuilder(familyName);

						if (styleName != null) {
							result.append(' ');
							result.append(styleName);
						}

						return result.toString();
					}
				}
			}
			return null;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
					// nothing left to release
				}
			}
		}
	}

	/**
	 * The bytes are decoded by platform: 0 as UTF-16, 1 with the platform default charset, 3 with
	 * the "Unicode" charset, and any other platform gives null.
	 */
	private static String getString(byte[] buffer, int platformID, int offset, int length) {
		switch (platformID) {
		case 0:
			return new String(buffer, offset, length, UTF_16_CHARSET);

		case 1:
			return new String(buffer, offset, length);

		case 3:
			return new String(buffer, offset, length, UNICODE_CHARSET);
		}

		return null;
	}

	private static int readByte(RandomAccessFile f) throws IOException {
		// The mask turns the signed byte into a value from 0 to 255.
		return f.read() & 0xFF;
	}

	private static int readWord(RandomAccessFile f) throws IOException {
		int b1 = readByte(f);
		int b2 = readByte(f);

		return b1 << 8 | b2;
	}

	private static int readDword(RandomAccessFile f) throws IOException {
		int b1 = readByte(f);
		int b2 = readByte(f);
		int b3 = readByte(f);
		int b4 = readByte(f);

		// Bytes are joined big-endian, so 00 01 00 00 gives 0x00010000.
		return b1 << 24 | b2 << 16 | b3 << 8 | b4;
	}

	private static void read(final RandomAccessFile f, final byte[] buffer) throws IOException {
		int length = f.read(buffer);

		// A short read counts as an I/O failure, so a truncated table makes the whole lookup
		// return null.
		if (length != buffer.length)
			throw new IOException();
	}

	/**
	 * Gets a word equivalent from a buffer
	 * 
	 * @param data
	 *            The buffer array
	 * @param offset
	 *            The offset in the array
	 * @return An integer from 0 to 65535
	 */
	private static int getWord(byte[] data, int offset) {
		int b1 = data[offset] & 0xFF;
		int b2 = data[offset + 1] & 0xFF;
		return b1 << 8 | b2;
	}

	private static final Charset UNICODE_CHARSET = Charset.forName("Unicode");
	private static final Charset UTF_16_CHARSET = Charset.forName("UTF-16");
}
