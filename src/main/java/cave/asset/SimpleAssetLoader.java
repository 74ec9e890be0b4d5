/*
 * Parses an XML asset file into a private static map that only getEntry reads; elements at depth 1
 * and 2 with a non-negative id are stored under that id, others under their tag, and deeper
 * elements' text goes into the last entry with an id.
 */
package cave.asset;

import cave.client.media.Rect;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public final class SimpleAssetLoader implements AssetHandler
{
 private static AttributeMap entries;

 private Reader reader;
 private AttributeMap currentEntry;
 private String currentKey;
 private int depth;

 /** Reads the XML file at the given URL, parses it
     and stores the entries for later use */
 public SimpleAssetLoader(URL url) throws AssetException
 {
  entries = new AttributeMap();

  try
  {
   reader = new InputStreamReader(url.openStream());
   // Rect.parseXml receives this handler, so the callbacks below fill the map during this call;
   // any failure becomes an AssetException.
   Rect.parseXml(this, reader);
  }
  catch(Exception e)
  {
   throw new AssetException(e.getMessage());
  }
 }

 public static AttributeMap getEntry(int id)
 {
  return (AttributeMap)entries.get(id);
 }

 @Override
 public final void onElementStart(String tag, AttributeMap atts)
 {
  depth++;
  int id = atts.getInt("id");

  if(depth < 3)
  {
   if(id < 0)
   {
    entries.put(tag, atts);
    return;
   }

   entries.put(id, atts);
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
   // Clearing the key means later text is not stored until another nested start tag sets a key.
   currentEntry.put(currentKey, text);
   currentKey = null;
  }
 }

}
