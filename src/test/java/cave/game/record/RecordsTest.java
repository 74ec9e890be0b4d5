/*
 * Round-trips an ObjectRecord and a UserRecord through PacketOutput and PacketInput. It also
 * checks that records of either class compare equal by id alone.
 */
package cave.game.record;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import cave.game.PacketInput;
import cave.game.PacketOutput;

class RecordsTest {

	@Test
	void objectRecordRoundTripLeavesTheTypeOut() throws Exception {
		ObjectRecord record = new ObjectRecord();
		record.setType((byte) 30);
		record.setId(101);
		record.setX((byte) -56);
		record.setY((byte) 40);
		record.setValue((byte) 5);
		record.setName("  gold ");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.write(new PacketOutput(bytes));
		ObjectRecord copy = new ObjectRecord();
		copy.setType((byte) 7);
		// The type byte is not part of write, so the copy keeps the 7 it was given before reading.
		copy.readFrom(new PacketInput(new ByteArrayInputStream(bytes.toByteArray())));

		// size() gives the id, 101 here.
		assertEquals(101, copy.size());
		assertEquals(7, copy.getTypeCode());
		assertEquals(-56, copy.getX());
		assertEquals(40, copy.getY());
		assertEquals(5, copy.getValue());
		assertEquals("gold", copy.getName());
		// The copy equals the original even with a different type, because equality looks only at
		// the id.
		assertEquals(record, copy);
	}

	@Test
	void userRecordRoundTripKeepsTheMap() throws Exception {
		UserRecord record = new UserRecord();
		record.setData(" 0A0B \n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.write(new PacketOutput(bytes));
		assertEquals(4 + 4 + 3 + 2 + 4, bytes.size());

		UserRecord copy = new UserRecord();
		copy.readFrom(new PacketInput(new ByteArrayInputStream(bytes.toByteArray())));
		// The map comes back without its surrounding spaces and newline.
		assertEquals("0A0B", copy.getData());
		assertEquals(0, copy.getType());
	}

	@Test
	void recordsAreEqualByIdAlone() {
		ObjectRecord item = new ObjectRecord();
		UserRecord room = new UserRecord();
		// Fresh records of both classes share the default id and so compare equal. Setting one id
		// makes them differ.
		assertEquals(item, room);
		item.setId(3);
		assertNotEquals(item, room);
		assertNotEquals(item, "3");
	}
}
