/*
 * Receives XML parse events: an element start with its attributes, an element end, and text.
 */
package cave.asset;

public interface AssetHandler
{
 void onElementStart(String tag, AttributeMap atts);
 void onElementEnd();
 void onText(String text);
}
