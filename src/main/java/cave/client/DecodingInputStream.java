package cave.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decorates an InputStream instance, decrypting each byte read.
 */
public final class DecodingInputStream extends BufferedInputStream
{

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
		return super.read() - Game.licenseBytes[position++ % Game.licenseBytes.length];
	}

	@Override
	public final int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
		for (int i = offset; i < length; i++)
		{
			buffer[i] = (byte)(super.read() - Game.licenseBytes[position++ % Game.licenseBytes.length]);
		}

		return buffer.length;
	}
}
