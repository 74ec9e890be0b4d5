package cave.asset;

import java.util.Hashtable;

public final class AttributeMap extends Hashtable
{
 public final String getString(String key)
 {
  return (String)super.get(key);
 }

 public final AttributeMap getMap(String key)
 {
  return (AttributeMap)super.get(key);
 }

 /**
  * A non-numeric or missing value gives -1, because parseInt throws NumberFormatException for
  * null.
  */
 public final int getInt(String key)
 {
  try
  {
   return Integer.parseInt(getString(key));
  }
  catch(NumberFormatException e)
  {
   return -1;
  }
 }

 /**
  * A missing key gives the default d; a non-numeric value gives -0.01, which is getInt's -1
  * divided by 100.
  */
 public final float getFloat(String key, float d)
 {
  try
  {
   // the value is stored as an int in hundredths
   return containsKey(key) ? getInt(key) / 100f : d;
  }
  catch(NumberFormatException e)
  {
   return -1f;
  }
 }

 /**
  * Only the exact, case-sensitive strings "true" and "1" count as true.
  */
 public final boolean getBoolean(String key)
 {
  String d = getString(key);
  return d != null &&
        (d.equals("true" ) ||
         d.equals("1"));
 }

}
