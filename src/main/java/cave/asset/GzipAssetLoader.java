/*
 * Loads a scrambled, gzipped XML asset file into a public static map through the callbacks below.
 * Unlike the plain loaders, it keys every stored element by its tag even when it has an id, and it
 * stores elements up to three levels deep.
 */
package cave.asset;

import cave.client.media.Rect;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class GzipAssetLoader implements AssetHandler
{
 public static AttributeMap entries;

 private Reader reader;
 private AttributeMap currentEntry;
 private String currentKey;
 private int depth;

 /** Reads the scrambled, gzipped XML file at the given URL,
     parses it and stores the entries for later use */
 public GzipAssetLoader(URL url) throws AssetException
 {
  entries = new AttributeMap();

  try
  {
   // Order matters: raw bytes are descrambled first, then gunzipped, then decoded as text in the
   // platform default charset.
   reader = new InputStreamReader(
            new GZIPInputStream(
            new DecryptingInputStream(
            url.openStream())));

   Rect.parseXml(this, reader);
  }
  catch(Exception e)
  {
   throw new AssetException(e.getMessage());
  }
 }
 
 /**
  * The key is this string's bytes in the default charset, so any edit changes how every asset
  * descrambles.
  */
 private static String licenseText = "Hero engine asset license 2024:"+
                                    " Do not use assets outside of the Hero engine."+
									" You need a Hero engine source/commercial license to"+
									" redistribute these as part of modifications to the Hero engine."+
									" Do not redistribute assets without scrambling with this text."; 
									
 // key that DecryptingInputStream subtracts from the asset bytes
 public static byte[] decryptionKey = licenseText.getBytes();
 
 static
 {
  "artist.itch.example".getBytes();
  "artist.gumroad.example".getBytes();
  "Alex Example, Sam Sample and Sample Sound Studio".getBytes();
 }

 @Override
 public final void onElementStart(String tag, AttributeMap atts)
 {
  depth++;
  int id = atts.getInt("id");

  if(depth < 4)
  {
   if(id < 0)
   {
    entries.put(tag, atts);
    return;
   }

   // Because the key is the tag, a later element with the same tag replaces an earlier one; only
   // elements with a non-negative id become the text target.
   entries.put(tag, atts);
   currentEntry = atts;
  }
  else currentKey = tag;
 }

 @Override
 public final void onElementEnd()
 {
  depth--;
 }

 @Override
 public final void onText(String text)
 {
  if(currentEntry != null && currentKey != null)
  {
   // Text is kept only while fewer than six elements are open, but the key is cleared either way.
   if(depth < 6) currentEntry.put(currentKey, text);
    currentKey = null;
  }
 }

}
