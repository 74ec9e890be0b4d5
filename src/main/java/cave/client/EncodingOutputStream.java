/*
 * Adds the key byte at a running position in Game.licenseBytes to every byte written.
 * DecodingInputStream subtracts the same sequence, so both sides must count bytes from the same
 * start.
 */
package cave.client;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decorates an OutputStream instance, encrypting each byte written.
 */
public final class EncodingOutputStream extends BufferedOutputStream
{

	/**
	 * Both write forms share this counter, so single bytes and arrays can be mixed without losing
	 * step.
	 */
	private int position = 0;

	/**
	 * Constructor for EncodingOutputStream.
	 * @param out
	 */
	public EncodingOutputStream(OutputStream out)
	{
		super(out);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public final void write(int value) throws IOException
	{
		// Only the low eight bits are written: 250 plus key byte 10 is 260, which is sent as 4.
		super.write(value + Game.licenseBytes[position++ % Game.licenseBytes.length]);
	}

	/**
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public final void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public final void write(byte[] buffer, int offset, int length) throws IOException
	{
		for (int i = offset; i < offset + length; i++)
		{
			// Encodes in place, so the caller's array holds the encoded bytes after the call.
			buffer[i] += Game.licenseBytes[position++ % Game.licenseBytes.length];
		}

		super.write(buffer, offset, length);
		// Each array write reaches the underlying stream at once, while single-byte writes wait in
		// the buffer.
		super.flush();
	}
}
