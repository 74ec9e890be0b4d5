/*
 * Holds a user entry: its id, the user int, three byte coordinates and a data string, read from
 * and written to packets in the same field order. The id serves as size() and is the only field
 * that equals and hashCode use.
 */
package cave.game.record;

import cave.game.PacketInput;
import cave.game.PacketOutput;
import cave.game.Packet;
import cave.game.Sized;

import java.io.IOException;
import java.io.Serializable;

public final class UserRecord implements Sized, Packet, Serializable
{
 private int  id;
 private int  user;
 private byte x;
 private byte y;
 private byte z;
 private String data;

 public UserRecord()
 {
  data = "";
 }

 /**
  * The value is trimmed on set but not when read from a packet; a null argument throws because
  * trim is called on it.
  */
 public final void setData(String s) { data = s.trim(); }
 @Override
 public final int     size()           { return id;  }
 public final String  getData()        { return data; }
 @Override
 public final byte    getType()        { return 0;    }

 /**
  * Only readFrom and the constructor set id, user, x, y and z, so a record built in code writes
  * zeros for them.
  */
 public final void readFrom(PacketInput s) throws IOException
 {
  id   = s.readInt();
  user = s.readInt();
  x    = s.readByte();
  y    = s.readByte();
  z    = s.readByte();
  data = s.readUTF();
 }

 @Override
 public final void write(PacketOutput s) throws IOException
 {
  s.writeInt (id);
  s.writeInt (user);
  s.writeByte(x);
  s.writeByte(y);
  s.writeByte(z);
  s.writeUTF (data);
 }

 @Override
 public final String toString()
 {
  return new StringBuilder()
            .append("id = "  ).append(id)
            .append("\nuser = ").append(user)
            .append("\nx = "   ).append(x)
            .append("\ny = "   ).append(y)
            .append("\nz = "   ).append(z)
            .append("\ndata = ").append(data)
            .toString();
 }

 @Override
 public final boolean equals(Object o)
 {
  if(o instanceof Sized)
  {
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
