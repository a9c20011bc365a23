/*
 * Wraps another stream and Base64-encodes or decodes bytes as they are written, using
 * UserSerializer for each group. Encoding collects three input bytes and writes four characters.
 * Decoding collects four valid characters, writes the bytes they decode to and skips whitespace. A
 * partial last group is only written out by finish or close.
 */
package com.sj4399.pay.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
	
	private boolean breakLines;
	
	private boolean encode;
	
	private int options;

	private int bytesPerUnit;

	private byte[] decodabet;
	
	private byte[] buffer;

	private int bufferPos;

	private int lineLength;

	private boolean passThrough;

	/**
	 * A scratch buffer reused for every group: it holds the four characters when encoding and the
	 * decoded bytes when decoding.
	 */
	private byte[] encodeBuf;

	public Base64OutputStream(OutputStream out, int opts) {
		super(out);
		
		// The 8 bit of opts turns on line wrapping and the 1 bit selects encoding; the full opts
		// value also chooses the decodabet.
		breakLines = (opts & 8) != 0;
		encode = (opts & 1) != 0;
		bytesPerUnit = encode ? 3 : 4;
		buffer = new byte[bytesPerUnit];
		bufferPos = 0;
		lineLength = 0;
		passThrough = false;
		encodeBuf = new byte[4];
		options = opts;
		decodabet = UserSerializer.getDecodabet(opts);
	}

	/**
	 * When encoding, a leftover group of one or two bytes is written through encode3to4 with its
	 * real length. When decoding, leftover characters mean the input was not a multiple of four,
	 * so it throws.
	 */
	public void finish() throws IOException {
		if (bufferPos > 0){
			if (!encode) 
				throw new IOException("Base64 input not properly padded.");
			else {
				out.write(UserSerializer.encode3to4(encodeBuf, buffer, bufferPos, options));
				bufferPos = 0;
			}
		}
	}

	@Override
	public void close() throws IOException {
		
		finish();
		super.close();

		// Nulling buffer and out makes any later write fail instead of reaching the closed stream.
		buffer = null;
		out = null;
	}

	@Override
	public void write(int theByte) throws IOException {
		
		if (passThrough) {
			out.write(theByte);
			return;
		}
		
		if (encode) {
			buffer[bufferPos++] = (byte) theByte;
			if (bufferPos >= bytesPerUnit) {
				out.write(UserSerializer.encode3to4(encodeBuf, buffer, bytesPerUnit, options));

				// Each full group adds four characters to the current line.
				lineLength += 4;
				// wrap output lines at 76 characters
				if (breakLines && lineLength >= 76) {
					out.write('\n');
					lineLength = 0;
				} 

				bufferPos = 0;
			} 
		} else {
			
			// -5 marks whitespace in the decodabet; lower values are invalid
			if (decodabet[theByte & 0x7f] > -5) {
				buffer[bufferPos++] = (byte) theByte;
				if (bufferPos >= bytesPerUnit) {
					// decode4to3 returns how many bytes it placed in encodeBuf, and only that many
					// are passed on.
					int len = UserSerializer.decode4to3(buffer, 0, encodeBuf, 0, options);
					out.write(encodeBuf, 0, len);
					bufferPos = 0;
				}
			} else if (decodabet[theByte & 0x7f] != -5) {
				throw new IOException("Invalid character in Base64 data.");
			}
		}
	}

	@Override
	public void write(byte[] theBytes, int off, int len) throws IOException {
		
		if (passThrough) {
			out.write(theBytes, off, len);
			return;
		}

		// Feeds the bytes one at a time through write(int), so grouping and line counts carry over
		// between calls.
		for (int i = 0; i < len; i++)
			write(theBytes[off + i]);
	}

}
