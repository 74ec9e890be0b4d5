/*
 * Holds one object's id, type code, position, value and name, and serializes them through
 * PacketOutput and PacketInput in a fixed order. The id doubles as size() and alone decides equals
 * and hashCode, so two records with the same id but different fields count as equal.
 */
package cave.game.record;

import cave.game.PacketInput;
import cave.game.PacketOutput;
import cave.game.Packet;
import cave.game.Sized;

import java.io.IOException;
import java.io.Serializable;

// an object
public final class ObjectRecord implements Sized, Packet, Serializable
{
 private int  id;
 private byte type;
 private byte x;
 private byte y;
 private byte value;
 private String name;

 public ObjectRecord()
 {
  name = "";
 }

 public final void setId(int id)           { this.id   = id;          }
 public final void setType(byte type)     { this.type = type;        }
 public final void setX(byte xx)           { x = xx;                  }
 public final void setY(byte yy)           { y = yy;                  }
 public final void setValue(byte value)   { this.value = value;      }
 /**
  * The trim applies only here; names set by readFrom keep the stream string as it is.
  */
 public final void setName(String aName)   { name = aName.trim(); }
 @Override
 public final int     size()                { return id;  }
 public final byte    getTypeCode()         { return type;     }
 public final byte    getX()                { return x;                }
 public final byte    getY()                { return y;                }
 public final byte    getValue()           { return value;          }
 public final String  getName()             { return name;   }
 @Override
 public final byte    getType()             { return type;     }

 // the type is not part of the stream
 public final void readFrom(PacketInput s) throws IOException
 {
  // Fields come in the order write emits them: int id, the bytes x, y and value, then a UTF name;
  // type keeps its earlier value, which is 0 on a new record.
  id    = s.readInt();
  x    = s.readByte();
  y    = s.readByte();
  value = s.readByte();
  name  = s.readUTF ();
 }

 @Override
 public final void write(PacketOutput s) throws IOException
 {
  s.writeInt (id);
  s.writeByte(x);
  s.writeByte(y);
  s.writeByte(value);
  s.writeUTF (name);
 }

 @Override
 public final String toString()
 {
  return new StringBuilder()
            .append("id = "   ).append(id)
            .append("\ntype = ").append(type)
            .append("\nx = "   ).append(x)
            .append("\ny = "   ).append(y)
            .append("\nvalue = ").append(value)
            .append("\nname = ").append(name)
            .toString();
 }

 @Override
 public final boolean equals(Object o)
 {
  if(o instanceof Sized)
  {
   // Any Sized counts, so a UserRecord with the same id also compares equal, and UserRecord's
   // equals applies the same test back.
   if(id == ((Sized)o).size()) return true;
  }
  return false;
 }

 /** Equal records share their id, so the id is the hash. */
 @Override
 public final int hashCode()
 {
  return id;
 }

}
