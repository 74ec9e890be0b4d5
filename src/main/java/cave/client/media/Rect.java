package cave.client.media;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Stack;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import cave.asset.AssetException;
import cave.asset.AssetHandler;
import cave.asset.AttributeMap;

import lombok.SneakyThrows;

/**
 * A rectangle with a position, a depth, a sprite id and a size.<p>
 *
 * Also holds static helpers for writing animated GIF images and for
 * parsing simple XML documents.
 */
public class Rect {

/**
 * Writes out an animated GIF image
 *
 * @param out the stream to write to
 * @param images the images
 * @param delay not used; every frame is written with a delay of 20
 * @param loop the number of times to repeat, written with the first frame only (can be null)
 * @param first the frame after which writing starts; the frames before it are written last
 */
@SneakyThrows
public static void writeAnimatedGif(OutputStream out, BufferedImage images[], int delay, Integer loop, int first) {
    try (ImageOutputStream output = ImageIO.createImageOutputStream(out)) {
        ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/gif").next();
        writer.setOutput(output);

        // Must come before any writeToSequence call; no stream metadata is given, so the writer's
        // defaults apply.
        writer.prepareWriteSequence(null);
        int count = images.length;

        // Playback starts one frame after `first`, unless `first` is already the last index. With
        // 5 frames and first=1 the order is 2,3,4,0,1; with first=4 it is 4,0,1,2,3.
        if (first < count - 1) first++;
        for (int i=first; i<count; i++) {
            // The delay is in milliseconds; setFrameDelay turns 20 into a GIF delayTime of 2
            // hundredths of a second.
            writeFrame(images[i], 20, writer, loop);
            System.out.println("Frame " + i);
            // Cleared so that only the first frame written carries the loop extension.
            loop = null;
        }

        // `loop` is already null here whenever the first loop wrote at least one frame.
        for (int i=0; i<first; i++) {
            writeFrame(images[i], 20, writer, loop);
            System.out.println("Frame " + i);
        }

       // Ends the GIF before the writer is released; the stream itself is closed by the try block.
       writer.endWriteSequence();
       writer.dispose();
    }
}

// writes one frame of an animated GIF
private static void writeFrame(BufferedImage image, int delay, ImageWriter writer, Integer loop) throws IOException {
    // Default metadata is built from this frame's own image type, so each frame may have a
    // different colour model.
    ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(image);
    IIOMetadata imageMetaData = writer.getDefaultImageMetadata(type, null);
    String name = imageMetaData.getNativeMetadataFormatName();
    Node tree = imageMetaData.getAsTree(name);
    
    if (loop != null) {
        setLoopCount(loop, tree);
    }

    setFrameDelay(delay, tree);

    // Writes the edited tree back into the frame metadata; the tree edits take effect only through
    // this call.
    imageMetaData.setFromTree(name, tree);
    writer.writeToSequence(new IIOImage(image, null, imageMetaData), null);
}

// sets the number of loops
private static void setLoopCount(Number loop, Node mirrored) {
    Element root = (Element)mirrored;
    // NETSCAPE2.0 data is 3 bytes: sub-block id 1, then a 16-bit little-endian loop count. For
    // example, loop 3 gives {1, 3, 0}, and 0 means repeat forever.
    ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put((byte)1);
    // shortValue keeps only the low 16 bits, so 65536 is written as 0.
    byte[] data = buffer.putShort(loop.shortValue()).array();
    NodeList array = root.getElementsByTagName("ApplicationExtensions");
    Element node;

    // The existing ApplicationExtensions node is reused so that only one such container exists.
    if (array.getLength() > 0) {
        node = (Element)array.item(0);
    } else {
        node = new IIOMetadataNode("ApplicationExtensions");
        Node next = null;
        array = root.getElementsByTagName("CommentExtensions");
        if (array.getLength() > 0) next = array.item(0);
        // Placed before CommentExtensions to keep the native GIF metadata child order; a null
        // `next` appends at the end.
        root.insertBefore(node, next);
    }

    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
    app.setAttribute("applicationID", "NETSCAPE");
    app.setAttribute("authenticationCode", "2.0");
    app.setUserObject(data);
    // Appends every time, so calling this twice on one tree adds two loop extensions.
    node.appendChild(app);
}

// sets the duration of each frame in animated GIF output
private static void setFrameDelay(int delay, Node mirrored) {
    Element root = (Element)mirrored;
    NodeList array = root.getElementsByTagName("GraphicControlExtension");
    Node next = null;
    Element node;

    // An existing GraphicControlExtension is reused; a new one goes before the first node that
    // follows it in the native format order.
    if (array.getLength() > 0) {
        node = (Element)array.item(0);
    } else {
        node = new IIOMetadataNode("GraphicControlExtension");
        array = root.getElementsByTagName("PlainTextExtension");
        if (array.getLength() > 0) next = array.item(0);
        if (next == null) {
            array = root.getElementsByTagName("ApplicationExtensions");
            if (array.getLength() > 0) next = array.item(0);
        }

        if (next == null) {
            array = root.getElementsByTagName("CommentExtensions");
            if (array.getLength() > 0) next = array.item(0);
        }

        // If no later sibling exists, `next` is null and the node is appended.
        root.insertBefore(node, next);
    }

    // Integer division converts milliseconds to hundredths: 20 gives 2, 15 gives 1, and anything
    // below 10 gives 0.
    node.setAttribute("delayTime", String.valueOf(delay/10));
}

/**
 * Position of this rectangle.
 */
public float x, y;
/**
 * Depth of this rectangle.
 */
public float depth;
/**
 * Sprite id of this rectangle.
 */
public int spriteId;
/**
 * Size of this rectangle.
 */
public int width, height;

/**
 * Construct a Rect with a height of 10.
 */
public Rect() {
    // All other fields keep their zero defaults.
    this.height = 10;
}

/**
 * Construct a Rect with the given sprite id.
 *
 * @param spriteId the sprite id
 */
public Rect(int spriteId) {
    // Only the sprite id is set; position, depth and size stay 0.
    this.spriteId = spriteId;
}

/**
 * Construct a Rect with the given frame.
 *
 * @param x the left edge
 * @param y the top edge
 * @param width the width of the frame
 * @param height the length of the frame
 */
public Rect(float x, float y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
}

/**
 * Grow or shrink this Rect by the given amounts, moving its
 * top-left corner by the negated amounts.  Negative amounts shrink
 * the size by twice their value.
 *
 * @param wide the horizontal amount
 * @param tall the vertical amount
 */
public void stretch(int wide, int tall) {
    // A positive amount keeps the right/bottom edge fixed: wide=3 moves x by -3 and adds 3 to
    // width. A negative amount shrinks from both sides: wide=-2 moves x by +2 and adds -4 to
    // width.
    x -= wide;
    if (wide > 0) this.width += wide;
    else this.width += wide << 1;
    this.y -= tall;
    if (tall > 0) this.height += tall;
    else this.height += tall << 1;
}

/**
 * Move this rectangle by the given incremental location offset.
 *
 * @param adjustX the offset of the x parameter
 * @param adjustY the offset of the y parameter
 */
public void move(int adjustX, int adjustY) {
    this.x += adjustX;
    this.y += adjustY;
}

/**
 * Test whether this rect contains the given coordinates, edges included.
 */
public boolean contains(float x, float y) {
    // Both edges are inclusive: x=0 and width=10 contains 10.
    if (x >= this.x && y >= this.y &&
        x <= this.x + this.width &&
        y <= this.y + this.height) {
        return true;
    }

    return false;
}

/** Does this rect contain the given coordinates, edges included? */
public boolean contains(int x, int y) {
    // The int coordinates are widened to float for the comparison.
    if (x >= this.x && y >= this.y &&
        x <= this.x + this.width &&
        y <= this.y + this.height) {
        return true;
    }

    return false;
}

@Override
public String toString() {
    // Format is "(x, y) depth spriteId [width, height]", e.g. "(1.0, 2.0) 0.0 0 [3, 4]".
    StringBuilder text = new StringBuilder();
    text.append('(');
    text.append(x);
    text.append(", ");
    text.append(y);
    text.append(") ");
    text.append(depth);
    text.append(" ");
    text.append(spriteId);
    text.append(" [");
    text.append(width);
    text.append(", ");
    text.append(height);
    text.append(']');
    return text.toString();
}

/**
 * Parses a simple XML document with a small state machine and reports
 * element starts, element ends and text to the handler.  Parsing stops
 * once the document element has been closed.
 */
public static void parseXml(AssetHandler handler, Reader reader) throws AssetException, IOException {
	int state = BEFORE_DOCUMENT;
	int quoteType = '"';
	int depth = 0;
	StringBuffer charCumulator = new StringBuffer();
	StringBuffer entityName = new StringBuffer();
	String currentElementName = null;
	String attributeName = null;
	AttributeMap attributes = null;
	Stack previousState = new Stack();
	int lineNumber = 1;
	int currentColumn = 0;
	boolean lastCrLf = false;
	int readChar;
	
	// A CR is passed on as '\n' and an LF directly after it is dropped, so CRLF, CR and LF each
	// count as one line break.
	while ((readChar = reader.read()) != -1) {
		if (readChar == '\n' && lastCrLf) {
			lastCrLf = false;
			continue;
		}
		lastCrLf = false;
		if (readChar == '\n') {
			lineNumber++;
			currentColumn = 0;
		} else if (readChar == '\r') {
			lastCrLf = true;
			readChar = '\n';
			lineNumber++;
			currentColumn = 0;
		} else {
			currentColumn++;
		}
		
		// Checked after reading one more character, so anything after the root's end tag stops
		// parsing without being parsed.
		if (state == END_DOCUMENT) {
			return;
		}

		if (state == IN_TEXT) {
			if (readChar == '<') {
				// `previousState` holds the state to return to when the tag or entity finishes.
				previousState.push(state);
				state = SEEN_ELEMENT_BEGIN;
				
				// Pending text is flushed before the tag is read, so text events always precede
				// the events of the next tag.
				if (charCumulator.length() > 0) {
					handler.onText(charCumulator.toString());
					charCumulator.setLength(0);
				}
			} else if (readChar == '&') {
				previousState.push(state);
				state = IN_ENTITY;
				entityName.setLength(0);
			} else {
				charCumulator.append((char)readChar);
			}
		} else if (state == SEEN_CLOSING_ELEMENT) {
			if (readChar == '>') {
				// The closing name is collected and then discarded; it is not matched against the
				// open element.
				state = popState(previousState);
				currentElementName = charCumulator.toString();
				charCumulator.setLength(0);
				depth--;
				
				// `depth` counts open elements; closing the outermost one ends the document.
				if (depth == 0) {
					state = END_DOCUMENT;
				}
				handler.onElementEnd();
			} else {
				charCumulator.append((char)readChar);
			}
		} else if (state == IN_CDATA) {
			// CDATA ends at "]]>"; the trailing "]]" is trimmed before the text is reported, with
			// no entity decoding inside.
			if (readChar == '>' && charCumulator.toString().endsWith("]]")) {
				charCumulator.setLength(charCumulator.length() - 2);
				handler.onText(charCumulator.toString());
				charCumulator.setLength(0);
				state = popState(previousState);
			} else {
				charCumulator.append((char)readChar);
			}
		} else if (state == IN_COMMENT) {
			// Comment content is discarded once "-->" is seen.
			if (readChar == '>' && charCumulator.toString().endsWith("--")) {
				charCumulator.setLength(0);
				state = popState(previousState);
			} else {
				charCumulator.append((char)readChar);
			}
		} else if (state == BEFORE_DOCUMENT) {
			// Anything before the first '<' is ignored. IN_TEXT is pushed so that the root's
			// content is read as text.
			if (readChar == '<') {
				previousState.push(IN_TEXT);
				state = SEEN_ELEMENT_BEGIN;
			}
		} else if (state == IN_DECLARATION) {
			if (readChar == '>') {
				state = popState(previousState);
				// In the prolog a declaration returns to the IN_TEXT that BEFORE_DOCUMENT pushed;
				// mapping it back keeps the parser there until the root start tag. Inside an element
				// it returns to the text.
				if (state == IN_TEXT && depth == 0) {
					state = BEFORE_DOCUMENT;
				}
			}
		} else if (state == SEEN_ELEMENT_BEGIN) {
			// Popped and pushed back for every branch.
			int outerState = popState(previousState);

			if (readChar == '/') {
				previousState.push(outerState);
				state = SEEN_CLOSING_ELEMENT;
			} else if (readChar == '?') {
				previousState.push(outerState);
				state = IN_DECLARATION;
			} else {
				previousState.push(outerState);
				state = IN_ELEMENT_NAME;
				currentElementName = null;
				attributes = new AttributeMap();
				// The first name character is kept so that "!-", "![CDATA" and "!DOCTYP" can be
				// recognised.
				charCumulator.append((char)readChar);
			}
		} else if (state == IN_ENTITY) {
			if (readChar == ';') {
				// Returns to text or to an attribute value; either way the decoded character joins
				// `charCumulator`.
				state = popState(previousState);
				String entity = entityName.toString();
				entityName.setLength(0);

				if (entity.equals("lt")) {
					charCumulator.append('<');
				} else if (entity.equals("gt")) {
					charCumulator.append('>');
				} else if (entity.equals("amp")) {
					charCumulator.append('&');
				} else if (entity.equals("quot")) {
					charCumulator.append('"');
				} else if (entity.equals("apos")) {
					charCumulator.append('\'');
				} else if (entity.startsWith("#")) {
					// Decimal and hex references: "&#65;" and "&#x41;" both give 'A'.
					int val = entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16)
							: Integer.parseInt(entity.substring(1));
					charCumulator.append((char)val);
				} else {
					parseError("Unknown entity: &" + entity + ";", lineNumber, currentColumn);
				}
			} else {
				entityName.append((char)readChar);
			}
		} else if (state == SEEN_EMPTY_ELEMENT_END) {
			// A self-closing tag reports both a start and an end, and does not change `depth`.
			if (currentElementName == null) {
				currentElementName = charCumulator.toString();
			}
			
			if (readChar != '>') {
				parseError("Expected > for tag: <" + currentElementName + "/>", lineNumber, currentColumn);
			}
			handler.onElementStart(currentElementName, attributes);
			handler.onElementEnd();
			
			// Depth 0 means the root itself was self-closing, which ends the parse.
			if (depth == 0) {
				return;
			}
					
			charCumulator.setLength(0);
			attributes = new AttributeMap();
			currentElementName = null;
			state = popState(previousState);
		} else if (state == IN_ELEMENT_NAME) {
			// A start tag without attributes opens one more level.
			if (readChar == '>') {
				if (currentElementName == null) {
					currentElementName = charCumulator.toString();
				}
				
				charCumulator.setLength(0);
				depth++;
				
				handler.onElementStart(currentElementName, attributes);

				currentElementName = null;
				attributes = new AttributeMap();
				state = popState(previousState);
			} else if (readChar == '/') {
				// A '/' anywhere in a name is taken as the start of "/>".
				state = SEEN_EMPTY_ELEMENT_END;
			} else if (readChar == '-' && charCumulator.toString().equals("!-")) {
				// Hit the beginning of a comment
				state = IN_COMMENT;
			} else if (readChar == '[' && charCumulator.toString().equals("![CDATA")) {
				// "<![CDATA[" matched; the marker text is cleared so that only the content is
				// reported.
				state = IN_CDATA;
				charCumulator.setLength(0);
			} else if (readChar == 'E' && charCumulator.toString().equals("!DOCTYP")) {
				charCumulator.setLength(0);
				state = IN_DECLARATION;
			} else if (Character.isWhitespace((char)readChar)) {
				// Whitespace ends the element name; attributes may follow.
				currentElementName = charCumulator.toString();
				charCumulator.setLength(0);
				state = BEFORE_ATTRIBUTE_NAME;
			} else {
				charCumulator.append((char)readChar);
			}
		} else if (state == IN_ATTRIBUTE_VALUE) {
			// Only the opening quote kind closes the value; the other kind is kept literally.
			if (readChar == quoteType) {
				String value = charCumulator.toString();
				charCumulator.setLength(0);
				attributes.put(attributeName, value);
				state = BEFORE_ATTRIBUTE_NAME;
			} else if ("\r\n\t ".indexOf(readChar) >= 0) {
				// CR, LF and tab inside a value each become a single space.
				charCumulator.append(' ');
			} else if (readChar == '&') {
				previousState.push(state);
				state = IN_ENTITY;
				entityName.setLength(0);
			} else {
				charCumulator.append((char)readChar);
			}
		} else if (state == BEFORE_ATTRIBUTE_QUOTE) {
			// The quote character is remembered so that the value ends on the same kind.
			if (readChar == '\"' || readChar == '\'') {
				quoteType = readChar;
				state = IN_ATTRIBUTE_VALUE;
			} else if (!Character.isWhitespace((char)readChar)) {
				parseError("Error in attribute processing", lineNumber, currentColumn);
			}
		} else if (state == IN_ATTRIBUTE_NAME) {
			if (Character.isWhitespace((char)readChar)) {
				// A name followed by whitespace still needs an '='.
				attributeName = charCumulator.toString();
				charCumulator.setLength(0);
				state = BEFORE_ATTRIBUTE_EQUALS;
			} else if (readChar == '=') {
				attributeName = charCumulator.toString();
				charCumulator.setLength(0);
				state = BEFORE_ATTRIBUTE_QUOTE;
			} else {
				charCumulator.append((char)readChar);
			}
		} else if (state == BEFORE_ATTRIBUTE_EQUALS) {
			if (readChar == '=') {
				state = BEFORE_ATTRIBUTE_QUOTE;
			} else if (!Character.isWhitespace((char)readChar)) {
				parseError("Error in attribute processing.", lineNumber, currentColumn);
			}
		} else if (state == BEFORE_ATTRIBUTE_NAME) {
			// Same as a '>' in IN_ELEMENT_NAME, but the name was already taken at the whitespace.
			if (readChar == '>') {
				state = popState(previousState);
				handler.onElementStart(currentElementName, attributes);
				depth++;
				currentElementName = null;
				attributes = new AttributeMap();
			} else if (readChar == '/') {
				state = SEEN_EMPTY_ELEMENT_END;
			} else if (!Character.isWhitespace((char)readChar)) {
				state = IN_ATTRIBUTE_NAME;
				charCumulator.append((char)readChar);
			}
		}
	}
	// Also raised for empty input, or for input with no root element.
	if (state != END_DOCUMENT) {
		parseError("missing end tag", lineNumber, currentColumn);
	}
}
/**
 * Throws an AssetException that reflects that the stream being parsed is not a
 * valid
 * XML stream.
 */
private static void parseError(String message, int lineNumber, int currentColumn)
        throws AssetException {
    throw new AssetException(message + " near line " + lineNumber
            + ", column " + currentColumn);
}

/**
 * The values only need to be distinct.
 */
private static final int IN_TEXT = 1;
private static final int IN_ENTITY = 2;
private static final int IN_ELEMENT_NAME = 3;
private static final int SEEN_CLOSING_ELEMENT = 4;
private static final int SEEN_ELEMENT_BEGIN = 5;
private static final int IN_ATTRIBUTE_NAME = 6;
private static final int IN_ATTRIBUTE_VALUE = 7;
private static final int BEFORE_ATTRIBUTE_NAME = 8;
private static final int BEFORE_ATTRIBUTE_EQUALS = 9;
private static final int BEFORE_ATTRIBUTE_QUOTE = 10;
private static final int END_DOCUMENT = 11;
private static final int SEEN_EMPTY_ELEMENT_END = 12;
private static final int IN_COMMENT = 13;
private static final int IN_DECLARATION = 14;
private static final int BEFORE_DOCUMENT = 15;
private static final int IN_CDATA = 16;

/**
 * Internal private method that removes and returns the state at the top
 * of the stack, or BEFORE_DOCUMENT when the stack is empty.
 */
private static int popState(Stack stateStack) {
    // An empty stack falls back to BEFORE_DOCUMENT.
    if (!stateStack.empty()) {
        return ((Integer) stateStack.pop()).intValue();
    } else {
        return BEFORE_DOCUMENT;
    }
}

}
