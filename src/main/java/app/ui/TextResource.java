/*
 * Reads text records from a resource laid out as {id}{text} pairs. readRecord opens the resource,
 * scans from its start for one id and closes it again; open, next and close instead keep one
 * stream and read ids recordIndex, recordIndex+1 and so on, each scan going on from where the last
 * stopped, so those records must appear in that order. Exceptions are swallowed and give an empty
 * string.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class TextResource {

	public String resourcePath;
	private int recordIndex;
	private InputStream stream;

	public TextResource() {
		this.resourcePath = null;
		this.recordIndex = 0;
		this.stream = null;
	}

	/**
	 * Negative ids give null; a missing path or resource, or an id not found, gives an empty
	 * string.
	 */
	public final String readRecord(int recordId) {
		if (recordId < 0) {
			return null;
		}

		String result = "";
		try {
			if (this.resourcePath != null) {
				InputStream inputstream = this.getClass()
						.getResourceAsStream(this.resourcePath);
				if (inputstream != null) {
					result = this.readEntry(recordId, inputstream);
					inputstream.close();
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Ignored when the id is negative or the path null; otherwise any previous stream is closed
	 * first so only one is held.
	 */
	public final void open(String resourcePath, int recId) {
		if (recId < 0 || resourcePath == null) {
			return;
		}
		this.resourcePath = resourcePath;
		this.recordIndex = recId;

		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (Exception ex) {
			}
			this.stream = null;
		}

		this.stream = this.getClass()
				.getResourceAsStream(this.resourcePath);

	}

	public final void close() {
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (Exception ex) {
			}
			this.stream = null;
		}

	}

	/**
	 * A miss reads to the end of the stream, so every later call returns an empty string until
	 * open is called again.
	 */
	public final String next() {
		if (this.recordIndex < 0 || this.resourcePath == null
				|| this.stream == null) {
			return null;
		}
		String result = this.readEntry(this.recordIndex, this.stream);
		this.recordIndex++;
		return result;
	}

	/**
	 * Sequence length follows the lead byte's leading 1 bits: for 0xE2 the shifted-bit test passes
	 * at 1 and 2, so two more bytes are read. A -1 lead gives null.
	 */
	private static byte[] readUtf8Sequence(int firstByte, InputStream inputstream) {
		byte[] utf8Bytes = null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

		try {
			if (firstByte != -1) {
				bytearrayoutputstream.write(firstByte);
				int nextByte = 1;
				if ((firstByte & 0x80) != 0) {
					for (; nextByte < 6
							&& (firstByte << nextByte & 0x80) != 0; nextByte++) {
						bytearrayoutputstream.write(inputstream.read());
					}
				}

				utf8Bytes = bytearrayoutputstream.toByteArray();
			}
		} catch (Exception e) {
		}
		return utf8Bytes;
	}

	private final String readEntry(int recordId, InputStream inputstream) {
		if (recordId < 0 || inputstream == null) {
			return null;
		}

		String result = "";
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			// -2 marks that no byte has been read yet, distinct from the -1 end of stream.
			int currentByte = -2;
			boolean found = false;

			// Scan for matching numeric ID in record header
			while (currentByte != -1 && !found) {
				while (currentByte != -1
						&& ((currentByte & 0x80) != 0 || currentByte != '{')) {
					currentByte = inputstream.read();
				}

				StringBuffer idBuf = new StringBuffer();
				while (currentByte != -1
						&& ((currentByte & 0x80) != 0 || currentByte != '}')) {
					currentByte = inputstream.read();
					if (currentByte != -1
							&& ((currentByte & 0x80) != 0 || currentByte != '}')) {
						idBuf.append((char) currentByte);
					}
				}

				// The header text is parsed as an integer; an empty or non-numeric header, as at
				// the end of the stream, throws and the catch returns an empty string.
				if (Integer.valueOf(idBuf.toString()).intValue() == recordId) {
					found = true;
				} else {
					// On a mismatch the following {text} block is skipped so its contents are
					// never parsed as an id.
					while (currentByte != -1
							&& ((currentByte & 0x80) != 0 || currentByte != '{')) {
						currentByte = inputstream.read();
					}

					while (currentByte != -1
							&& ((currentByte & 0x80) != 0 || currentByte != '}')) {
						currentByte = inputstream.read();
					}
				}
			}

			if (!found) {
				return result;
			}

			// Found matching record; read characters until closing '}'
			while (currentByte != -1
					&& ((currentByte & 0x80) != 0 || currentByte != '{')) {
				currentByte = inputstream.read();
			}

			// Copies until the closing '}', taking high-bit bytes as whole UTF-8 sequences; e.g.
			// {3}{Hi} gives Hi for id 3.
			while (currentByte != -1
					&& ((currentByte & 0x80) != 0 || currentByte != '}')) {
				currentByte = inputstream.read();
				if (currentByte != -1) {
					if ((currentByte & 0x80) != 0) {
						bytearrayoutputstream
								.write(readUtf8Sequence(currentByte, inputstream));
					} else if (currentByte != '}') {
						bytearrayoutputstream.write(currentByte);
					}
				}
			}

			byte[] recordData = bytearrayoutputstream.toByteArray();
			result = new String(recordData, "UTF-8");
		} catch (Exception e) {
		}
		return result;

	}
}
