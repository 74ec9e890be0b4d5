/*
 * Checked exception the asset loaders raise, keeping only a caught failure's message.
 */
package cave.asset;

public final class AssetException extends Exception
{
 public AssetException(String message)
 {
  super(message);
 }
}
