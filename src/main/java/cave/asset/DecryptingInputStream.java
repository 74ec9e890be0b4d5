/*
 * Reverses a byte scrambling on a buffered stream by subtracting from each byte the next byte of
 * GzipAssetLoader.decryptionKey, cycling through the key.
 */
package cave.asset;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends BufferedInputStream
{

 /**
  * Counts the bytes descrambled so far; both read methods advance it, so mixing them keeps the key
  * in step.
  */
 private int position = 0;
 
 public DecryptingInputStream(final InputStream stream)
 {
  super(stream);
 }
 
 @Override
 public final int read() throws IOException
 {
  int c = super.read();
  // Masking with 0xFF keeps results in 0 to 255, so a negative difference (raw 10 minus a key byte
  // of 20 gives -10, masked to 246) is never taken for end of stream.
  return c < 0 ? c : (c - GzipAssetLoader.decryptionKey[position++ % GzipAssetLoader.decryptionKey.length]) & 0xFF;
 }
 
 @Override
 public final int read(byte[] b) throws IOException
 {
  return read(b, 0, b.length);
 }
 
 @Override
 public final int read(byte[] b, int off, int len) throws IOException
 {
  // At the end of the stream the bytes read so far are counted, or -1 when there were none.
  for(int i=off; i < off+len; i++)
  {
   int c = super.read();
   if(c < 0) return i == off ? -1 : i - off;
   b[i] = (byte)(c - GzipAssetLoader.decryptionKey[position++ % GzipAssetLoader.decryptionKey.length]);
  }
  return len;
 }
 
}
