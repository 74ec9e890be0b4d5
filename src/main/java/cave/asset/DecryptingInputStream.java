package cave.asset;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This subtracts the key bytes, cycling through the key, from each byte read. The position counts
 * across all reads, so with a key of 10 bytes the twelfth byte uses key[1].
 */
public final class DecryptingInputStream extends BufferedInputStream
{

 private int position = 0;
 
 public DecryptingInputStream(final InputStream stream)
 {
  super(stream);
 }
 
 @Override
 public final int read() throws IOException
 {
  return super.read() - GzipAssetLoader.decryptionKey[position++ % GzipAssetLoader.decryptionKey.length];
 }
 
 @Override
 public final int read(byte[] b) throws IOException
 {
  return read(b, 0, b.length);
 }
 
 @Override
 public final int read(byte[] b, int off, int len) throws IOException
 {
  for(int i=off; i < len; i++)
   b[i] = (byte)(super.read() - GzipAssetLoader.decryptionKey[position++ % GzipAssetLoader.decryptionKey.length]);
  return b.length;
 }
 
}
