/*
 * Parses an XML asset file into one static map: the constructor hands this handler to
 * Rect.parseXml, whose callbacks store the top elements by id or tag and put nested elements' text
 * into the last entry with an id.
 */
package cave.asset;

import cave.client.media.Rect;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public final class AssetLoader implements AssetHandler
{
 public static AttributeMap entries;

 private Reader reader;
 private AttributeMap currentEntry;
 private String currentKey;
 private int depth;

 /** Reads the XML file at the given URL, parses it
     and stores the entries for later use */
 public AssetLoader(URL url) throws AssetException
 {
  // Each construction replaces the map, so getEntry sees only the latest load.
  entries = new AttributeMap();

  try
  {
   reader = new InputStreamReader(url.openStream());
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

  // The root and its children (depth 1 and 2) become entries; those without a non-negative numeric
  // id (getInt gives -1) are keyed by tag and never receive text.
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
   currentEntry.put(currentKey, text);
   currentKey = null;
  }
 }

}
