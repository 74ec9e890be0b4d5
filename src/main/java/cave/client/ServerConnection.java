/*
 * Client side of the game protocol, over the socket that Connection manages. Outgoing requests are
 * synchronized methods that write an opcode byte and its fields to output, usually followed by a
 * flush. Incoming packets are read by the handle methods, which must read every field in wire
 * order before updating GameView and Game. loggedIn gates most traffic: it turns true when the
 * first named character arrives, which also fixes characterId and accountName for write. Text
 * typed by the player comes in through onMessage, which also toggles GIF recording.
 */
package cave.client;

import cave.asset.AssetLoader;
import cave.asset.AttributeMap;
import cave.client.sprite.Character;
import cave.client.sprite.NamedCharacter;
import cave.client.sprite.Pickup;
import cave.client.sprite.TextBox;
import cave.game.Actor;
import cave.game.Connection;
import cave.game.NetException;
import cave.game.Packet;
import cave.game.PacketOutput;
import cave.game.record.ObjectRecord;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This thread handles the communication with the server.
 */
public final class ServerConnection extends Connection implements Packet, MessageListener
{
	/**
	 * Null until the first named character packet arrives; write unboxes it, so write needs a
	 * login first.
	 */
	private Integer characterId;

	private String accountName;

	private GameView gui;

	private Game game;
	
	/**
	 * Static, so named characters keyed by uid are reused across connections. When a uid is seen
	 * again, the existing object is kept and the packet's fields for it are discarded.
	 */
	private static Hashtable sprites = new Hashtable();
	

	/**
	 * @param view
	 */
	public ServerConnection(Game game, GameView view) 
	{
		this.game = game;
		this.gui = view;
	}

	/**
	 * Returns the packet opcode.
	 * 
	 * @return byte
	 */
	@Override
	public final byte getType()
	{
		// Same value as the login opcode that sendCredentials writes.
		return 53;
	}

	/**
	 * Writes the character id and account name to the server.
	 * @throws IOException 
	 */
	@Override
	public final void write(PacketOutput output) throws IOException
	{
		output.writeInt(characterId);
		output.writeUTF(accountName);
	}

	/**
	 * @param message
	 */
	@Override
	public final void onMessage(String message)
	{
		// Empty text is ignored. /rec toggles recording and is never sent. lol stops a running
		// recording and saves it as a GIF, then falls through and is sent as chat like any other
		// text.
		if (!message.equals(""))
		{
			if (message.equals("/rec"))
			{			
				Game.instance.prepareRecording();
				if (!gui.recording)
				{
					gui.enableRecording();					
				}
				else
				{
					gui.recording = false;
					gui.recentFrames = null;
					System.gc();
				}

				return;
			}
			else if (message.equals("lol"))
			{
				if (gui.recording)
				{
					gui.recording = false;
					// the GIF is written on its own thread
					Runnable saver = new GifSaver(this, gui);
					new Thread(saver, "Recorder").start();
				}
			}
			
			try
			{
				sendChat(message);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Login given user with password, or register when a mail address is given.
	 * @param username 
	 * @param password
	 * @throws IOException 
	 */
	public final void login(String username, String password, String mail, int character, int color) throws IOException
	{
		if (username.length() > 0)
		{
			if (password.length() > 0)
			{
				if (mail != null && mail.length() > 0)
				{
					if (mail.indexOf("@") > 0 && mail.lastIndexOf(".") > mail.indexOf("@") && mail.length() - 2 > mail.lastIndexOf("."))
					{
						// Registration also needs a character above 0.
						if (character > 0)
						{
							// all fields are filled in
							sendRegister(username, password, mail, character, color);
						}
						else
						{
							// select character
							gui.showStatus("select character");
						}
					}
					else
					{
						// wrong e-mail format
						gui.showStatus("wrong e-mail address");
					}
				}
				else
				{
					sendCredentials(username, password);
				}
			}
			else
			{
				gui.showStatus("enter password");
			}
		}
		else
		{
			gui.showStatus("enter name");
		}
	}

	/**
	 * Performs servertime synchronization.
	 * 
	 * @param handshake
	 * @param milliseconds
	 * @throws IOException 
	 */
	private synchronized void sendSync(boolean handshake, long milliseconds) throws IOException
	{
		output.writeByte(58);
		output.writeBoolean(handshake);
		output.writeLong(milliseconds);
		flushOutput();
	}

	/**
	 * @param message
	 * @throws IOException 
	 */
	private synchronized void sendChat(String message) throws IOException
	{
		// Before login the message is dropped without notice.
		if (loggedIn)
		{
			output.writeByte(52);
			output.writeUTF(message);
			flushOutput();
		}
	}

	/**
	 * Sends login data to the server.
	 * @throws IOException 
	 */
	private synchronized void sendCredentials(String username, String password) throws IOException
	{
		gui.showStatusQuiet("waiting for reply", false);

		output.writeByte(53);
		output.writeUTF(username);
		output.writeUTF(password);
		flushOutput();
	}

	/**
	 * Asks for the neighbouring room in the given direction, with opcode 54.
	 * @param direction 
	 * @throws IOException 
	 */
	public final synchronized void sendRoomChange(int direction) throws IOException
	{
		if (loggedIn)
		{
			output.writeByte(54);
			output.writeInt(direction);
			flushOutput();
		}
	}

	/**
	 * Sends opcode 55.
	 * @throws IOException 
	 */
	public final synchronized void sendRelease() throws IOException
	{
		if (loggedIn)
		{
			output.writeByte(55);
			flushOutput();
		}
	}

	/**
	 * Sends a direction to the server.
	 * @throws IOException 
	 */
	public final synchronized void sendDirection(byte direction) throws IOException
	{
		// Gated on an open output rather than on loggedIn, so directions can be sent before login.
		if (output != null)
		{
			output.writeByte(56);
			output.writeByte(direction);
			flushOutput();
		}
	}

	/**
	 * Registers a new player on the server.
	 * @throws IOException 
	 */
	private synchronized void sendRegister(String username, String password, String mail, int character, int color) throws IOException
	{
		gui.showStatusQuiet("waiting for reply", false);

		output.writeByte(57);
		output.writeUTF(username);
		output.writeUTF(password);
		output.writeUTF(mail);
		// Only the low byte of character is sent.
		output.writeByte(character);
		output.writeInt(color);
		flushOutput();
	}

	/**
	 * @param animation
	 * @throws IOException 
	 */
	public final synchronized void animate(byte animation) throws IOException
	{
		if (loggedIn)
		{
			// retrieve player and animate
			Character avatar = (Character) gui.getActor(characterId);

			if (avatar != null)
			{
				avatar.setAction(animation);				
				send(avatar);
				avatar.animate(false);
			}
		}
	}

	/**
	 * @param item
	 * @throws IOException 
	 */
	public final synchronized void sendTake(Integer item) throws IOException
	{
		if (loggedIn)
		{
			output.writeByte(59);
			output.writeInt(item);
		}
	}

	/**
	 * @param object
	 * @throws IOException 
	 */
	public final synchronized void sendObject(ObjectRecord object) throws IOException
	{
		if (loggedIn)
		{
			output.writeByte(60);
			send(object);
		}
	}

	/**
	 * @param deleteItem
	 * @throws IOException 
	 */
	public final synchronized void sendDelete(Integer deleteItem) throws IOException
	{
		if (loggedIn)
		{
			output.writeByte(61);
			output.writeInt(deleteItem);
		}
	}

	/**
	 * @param gatheredPickups
	 * @throws IOException 
	 */
	public final synchronized void sendItems(Vector gatheredPickups, int uid) throws IOException
	{
		if (loggedIn)
		{
			output.writeByte(63);
			output.writeInt(uid);
			// The count goes out as a single byte, followed by one uid per pickup in vector order.
			output.writeByte(gatheredPickups.size());

			for (Enumeration p = gatheredPickups.elements(); p.hasMoreElements();)
			{
				Pickup pickup = (Pickup)p.nextElement();
				output.writeInt(pickup.getUid());
			}
		}
	}

	/**
	 * Sends opcode 64 followed by data written by the view.
	 * @throws IOException 
	 */
	public final synchronized void sendSave() throws IOException
	{
		if (loggedIn)
		{
			output.writeByte(64);
			// GameView serializes its state straight into the packet, and then refreshEntities
			// runs.
			gui.writeTo(output);
			gui.refreshEntities();
		}
	}

	/**
	 * Performs servertime synchronization.
	 */
	@Override
	public final void handleSync() throws IOException
	{		
		// Java evaluates arguments left to right, so the boolean is read before the long, matching
		// the wire order. Both are echoed back with opcode 58.
		sendSync(input.readBoolean(), input.readLong());		
	}

	/**
	 * Displays an incoming chat message at its character.
	 */
	@Override
	public final void handleChat() throws IOException
	{
		Integer uid = new Integer(input.readInt());
		String message = input.readUTF();
		NamedCharacter entity = (NamedCharacter)gui.getActor(uid);
		
		if (entity != null)
		{
			// Display time is ten per character with a minimum of 25 characters: hi gives 250, and
			// a 40-character line gives 400.
			int length = message.length();
			if (length < 25) length = 25;
			entity.setNameText(message, length * 10);

			// Only the local player's own lines are echoed to the console.
			if (characterId.equals(uid))
			{
				System.out.println(message);
			}
		}
	}

	/**
	 * Adds a character; the first named one received becomes the local player.
	 */
	@Override
	public final void handleCharacter() throws IOException
	{
		Character entity;

		// A named packet carries a type byte, an int uid, a name, two ints and, for the local
		// player, one more string. An unnamed packet carries a type byte, an int uid, x and y
		// bytes, one byte and a string; the last two are discarded.
		boolean named = input.readBoolean(); 
		if (named)
		{
			byte type = input.readByte(); 
			int uid = input.readInt();
			if (sprites.containsKey(uid))
			{
				System.out.println(1);
				entity = (NamedCharacter) sprites.get(uid);
				// For a known uid, the name and two ints are read only to keep the stream aligned.
				input.readUTF();
				input.readInt();
				input.readInt();
			}
			else
			{
				System.out.println("2 " + sprites);
				entity =  new NamedCharacter(
					type, 
					uid, 
					input.readUTF(), 
					input.readInt(), 
					input.readInt(),
					game);

				sprites.put(uid, entity);
			}			

			// enable local player		
			if (!this.loggedIn)
			{
				((TextBox)this.gui.getStatusPanel())
					.setColor(0xFF010101);

				// The first named character received while logged out becomes the local player.
				// Its name box becomes the chat input, with this connection as its host.
				NamedCharacter player = (NamedCharacter) entity;
				input.readUTF();
				
				loggedIn = true;
				characterId = player.getUid();
				accountName = player.getName();
				player.disableSendId(false);

				TextBox textBox = player.getNameBox();
				textBox.setHost(this);
				textBox.setShowBorder(true);
				
				Game.setFocus(textBox);
				game.resetScreen();

				game.playSound("success.au");
				this.gui.setPlayer(player);
			}
		}
		else
		{
			// Arguments read type and uid in wire order; the third value is fixed at 0.
			entity = new Character(input.readByte(), input.readInt(), 0, game);
			byte x = input.readByte();
			byte y = input.readByte();
			input.readByte();
			input.readUTF();
			entity.setPositionFromBytes(x, y);			
			entity.animate(false);
		}			
		
		gui.addActor(entity);

		// set initial velocity
		switch (entity.direction)
		{
			// Direction 1 starts at -maxSpeed on Y, 2 at +maxSpeed on Y, 3 at -maxSpeed on X and 4
			// at +maxSpeed on X. Any other direction keeps the velocity the character was built
			// with.
			case 1 :
				entity.velX = 0;
				entity.velY = -entity.maxSpeed;
				break;
			case 2 :
				entity.velX = 0;
				entity.velY = entity.maxSpeed;
				break;
			case 3 :
				entity.velX = -entity.maxSpeed;
				entity.velY = 0;
				break;
			case 4 :
				entity.velX = entity.maxSpeed;
				entity.velY = 0;
				break;
			default :
				break;
		}
	}

	/**
	 * Passes the packet data on to the view.
	 */
	@Override
	public final void handleRoom() throws IOException
	{
		// The view consumes the whole room payload itself before the overlays are redrawn.
		gui.readFrom(input);
		gui.redrawOverlays();
	}

	/**
	 * Removes a player from the screen.
	 */
	@Override
	public final void handleCharacterGone() throws IOException
	{
		Integer uid = new Integer(input.readInt());
		// A removal of the local player's own character is ignored.
		if (!uid.equals(characterId))
			gui.removeActor(uid);
	}

	/**
	 * Applies a move report to a known character; reports for
	 * unknown characters are read and dropped.
	 */
	@Override
	public final void handleActor() throws IOException
	{
		// This packet carries the uid as a short, unlike the int uids used elsewhere.
		Integer uid = new Integer(input.readShort());
		if (gui.hasActor(uid))
		{
			// retrieve player and move
			Character avatar = (Character)gui.getActor(uid);
			avatar.read(input);			
			avatar.animate(false);
		}
		else
		{
			// An unknown uid is still read into a throwaway Actor, so the next packet starts at
			// the right byte.
			Actor actor = new Actor(0, 0);			
			actor.read(input);
			System.out.println("whups!");
		}
	}

	/**
	 * Handles errors.
	 * @throws IOException 
	 */
	@Override
	public final void handleMessage() throws IOException
	{
		// Codes 7, 11 and 12 carry extra fields that must be read here. Unlisted codes, 8
		// included, are only logged.
		byte messageId = input.readByte();
		switch (messageId)
		{
			case 1 :
				gui.showStatus("wrong password");
				break;
			case 2 :
				game.showLoginForm();
				break;
			case 3 :
				gui.showStatus("name occupied");
				break;
			case 4 :
				gui.showStatus("allready logged in");
				break;
			case 5 :
				gui.showStatus("server failure");
				break;
			case 6 :
				gui.showTimedStatus("too late", false, 0xFF00FF00, 100);
				break;
			case 7 :
				short ping = input.readShort();
				gui.showTimedStatus("ping " + ping, false, 0xFF00FF00, 50);
				break;
			case 9 :
				gui.showTimedStatus("save successful", false, 0xFF00FF00, 50);
				break;
			case 10 :
				gui.showTimedStatus("no privilege", false, 0xFFFF0000, 50);
				break;
			case 11 :
				String name = input.readUTF();
				String message = input.readUTF();
				// Shown for 10 plus ten per message character, so hello gives 60.
				gui.showTimedStatus("whisper from " + name + ": " + message, false, 0xFFFF0000, 10 + 10 * message.length());
				break;
			case 12 :
				String request = input.readUTF();
				gui.showTimedStatus(request, false, 0xFFFF0000, 10 * request.length());
				break;
			default :
				System.out.println("WARNING: Received error " + messageId + ".");
				break;
		}
	}

	/**
	 * Removes an item from the level.
	 */
	@Override
	public final void handleItemTaken() throws IOException
	{
		if (loggedIn)
		{
			ObjectRecord object = new ObjectRecord();
			object.setType(input.readByte());
			object.readFrom(input);
			// The entity is looked up by object.size(), the same value handleItemAdded uses as the
			// pickup's id.
			gui.removeEntity(new Integer(object.size()));

			// type 30 adds its value to the player's strength
			if (object.getTypeCode() == 30)
			{
				gui.getPlayer().strength += object.getValue();
				// The status line is redrawn so the new strength shows.
				gui.updateStatusLine();
			}
		}
	}

	/**
	 * Adds an item to the level.
	 */
	@Override
	public final void handleItemAdded() throws IOException
	{
		if (loggedIn)
		{
			ObjectRecord object = new ObjectRecord();
			object.setType(input.readByte());
			object.readFrom(input);
			
			// The size value serves as the pickup's id, which handleItemTaken later uses to remove
			// it.
			Pickup pickup = new Pickup(
					object.getTypeCode(), 
					object.size(), 
					object.getValue(), 
					object.getName(),
					game);

			// one-byte positions read as the actor packets read them, so 200 (sent as -56) stays 200
			pickup.setPositionFromBytes(object.getX(), object.getY());
			pickup.animate(false);
			
			gui.addEntity(pickup);
		}
	}

	/**
	 * Removes an item from the level.
	 */
	@Override
	public final void handleItemRemoved() throws IOException
	{
		if (loggedIn)
			gui.removeEntity(new Integer(input.readInt()));
	}

	/**
	 * Logs the reception of a text packet.
	 */
	@Override
	public final void handleText()
	{
		if (loggedIn)
		{
			System.out.println("TEXT");
		}
	}

	/**
	 * Logs the reception of a story packet.
	 */
	@Override
	public final void handleStory()
	{
		if (loggedIn)
		{
			System.out.println("STORY");
		}
	}

	/**
	 * Stops the game when the connection is lost.
	 */
	@Override
	public final void onError(NetException exception)
	{
		// connection lost
		if (game.isRunning())
		{
			// While the game is running, an error shows the message, stops the game and
			// disconnects; the cause's trace is printed in every case.
			gui.showError("connection lost", 0xFFFF0000);
			game.stop();
			disconnect();
		}
		
		exception.getCause().printStackTrace();
	}

	/**
	 * Connects to the host configured under "host".
	 */
	@Override
	public final void init() throws NetException
	{
		try
		{
			// The host entry supplies the name and port. Game is told the connection result either
			// way, and an IOException is rethrown wrapped in a NetException.
			final AttributeMap map = AssetLoader.entries.getMap("host");
			System.out.println(map);
			connect(new Socket(map.getString("name"), map.getInt("port")));
			
			game.onConnectResult(true);
		}
		catch (IOException e)
		{
			game.onConnectResult(false);
			throw new NetException(e);
		}
	}

}
