package cave.client.sprite;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
 * Unscrambles the stream by subtracting the repeating Sprite key from each byte.
 */
public final class KeyedInputStream extends BufferedInputStream {

  private int keyIndex = 0;

  public KeyedInputStream(InputStream in) {
    super(in);
  }

  @Override
  public final int read() throws IOException {
    // The key index grows once per byte read, so the key position follows the stream position.
    int c = super.read();
    return c < 0 ? c : (c-Sprite.key[(keyIndex++)%Sprite.key.length]) & 0xFF;
  }

  @Override
  public final int read(byte[] b) throws IOException {
    // Shares the key index with the other reads by going through the three-argument form.
    return read(b, 0, b.length);
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException {
    // At the end of the stream the bytes read so far are counted, or -1 when there were none.
    for(int i = off; i < off+len; i++) {
      int c = super.read();
      if(c < 0) return i == off ? -1 : i - off;
      b[i] = (byte)(c-Sprite.key[(keyIndex++)%Sprite.key.length]);
    }
    return len;
  }

}
