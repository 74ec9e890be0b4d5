/*
 * Reverses the offsets that EncodingOutputStream adds. Each byte read has the key byte at a
 * running position in Game.licenseBytes subtracted, so reading must start at the same stream
 * position where writing started.
 */
package cave.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decorates an InputStream instance, decrypting each byte read.
 */
public final class DecodingInputStream extends BufferedInputStream
{

	/**
	 * Counts decoded bytes across every read call. The key index is position modulo the key
	 * length.
	 */
	private int position = 0;

	/**
	 * Constructor for DecodingInputStream.
	 * @param in
	 */
	public DecodingInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public final int read() throws IOException
	{
		int c = super.read();
		// Masking keeps the result in 0 to 255: a raw 3 with key byte 10 gives -7 & 0xFF = 249.
		return c < 0 ? c : (c - Game.licenseBytes[position++ % Game.licenseBytes.length]) & 0xFF;
	}

	@Override
	public final int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
		// At the end of the stream the bytes read so far are counted, or -1 when there were none.
		for (int i = offset; i < offset + length; i++)
		{
			int c = super.read();
			if (c < 0)
			{
				return i == offset ? -1 : i - offset;
			}
			buffer[i] = (byte)(c - Game.licenseBytes[position++ % Game.licenseBytes.length]);
		}

		// Every requested byte was filled here, and a length of 0 returns 0 without reading.
		return length;
	}
}
