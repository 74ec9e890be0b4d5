package gameserver;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cave.asset.AssetLoader;
import cave.game.Actor;
import cave.game.PacketInput;
import cave.game.PacketOutput;
import cave.game.TileMap;
import cave.game.record.ObjectRecord;
import cave.game.record.UserRecord;

/**
 * Stand-in for the game server, which is not rebuilt: a plain in-memory server to run the client
 * against. It keeps accounts, rooms (map and items) and players, serves any number of clients at
 * once, and computes every reply from what the clients send, in the protocol the client's
 * ServerConnection reads and writes. Start: java -cp target/classes gameserver.GameServer [port]
 */
public final class GameServer {

    static final class Account {
        String name, password, mail;
        byte character;
        int uid;
        Room room;
        Player online;
    }

    static final class Room {
        final int x, y;
        String map;
        final Map<Integer, ObjectRecord> items = new HashMap<>();
        final List<ObjectRecord> characters = new ArrayList<>();
        final List<Player> players = new ArrayList<>();

        Room(int x, int y) {
            this.x = x;
            this.y = y;
            // one base tile on every cell, alternating from room to room
            String cell = TileMap.encodeValue(1 + ((x + y) & 1)) + "00".repeat(TileMap.layerSize - 1);
            map = cell.repeat(TileMap.chunkWidth * TileMap.chunkHeight);
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private int nextUid = 100;

    /** The first room holds a pickup of type 30 and a character without a name. */
    GameServer() {
        Room first = room(0, 0);
        first.items.put(nextUid, object(30, nextUid++, 120, 112, 5, "gold"));
        first.characters.add(object(11, nextUid++, 60, 60, 0, ""));
    }

    public static void main(String[] args) throws Exception {
        new AssetLoader(GameServer.class.getResource("/cave.xml"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : AssetLoader.entries.getMap("host").getInt("port");
        new GameServer().serve(new ServerSocket(port));
    }

    void serve(ServerSocket server) throws IOException {
        System.out.println("stand-in game server on port " + server.getLocalPort());
        Thread ticker = new Thread(this::tick, "ticker");
        ticker.setDaemon(true);
        ticker.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(new Player(socket), "player " + socket.getPort()).start();
        }
    }

    /** Moves every player's actor as the client does, one step each 20 ms. */
    private void tick() {
        while (true) {
            synchronized (this) {
                for (Account account : accounts.values())
                    if (account.online != null) {
                        account.online.actor.update();
                        account.online.actor.move();
                    }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Room room(int x, int y) {
        return rooms.computeIfAbsent(x + "," + y, key -> new Room(x, y));
    }

    private static ObjectRecord object(int type, int id, int x, int y, int value, String name) {
        ObjectRecord record = new ObjectRecord();
        record.setType((byte) type);
        record.setId(id);
        record.setX((byte) x);
        record.setY((byte) y);
        record.setValue((byte) value);
        record.setName(name);
        return record;
    }

    final class Player implements Runnable {
        private final Socket socket;
        private PacketInput in;
        private PacketOutput out;
        Account account;
        Actor actor;

        Player(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                in = new PacketInput(socket.getInputStream());
                // a peer's broken socket must not end the sender's thread: its own reader ends it
                out = new PacketOutput(new FilterOutputStream(socket.getOutputStream()) {
                    @Override
                    public void write(byte[] bytes, int offset, int length) {
                        try {
                            out.write(bytes, offset, length);
                        } catch (IOException ignored) {
                        }
                    }

                    @Override
                    public void write(int b) {
                        write(new byte[] { (byte) b }, 0, 1);
                    }
                });
                while (true) {
                    byte code = in.readByte();
                    synchronized (GameServer.this) {
                        handle(code);
                    }
                }
            } catch (IOException e) {
                System.out.println("connection closed: " + e);
            } finally {
                try {
                    synchronized (GameServer.this) {
                        if (account != null) {
                            account.online = null;
                            leave();
                        }
                    }
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void handle(byte code) throws IOException {
            switch (code) {
            case 53: {
                String name = in.readUTF(), password = in.readUTF();
                Account found = accounts.get(name);
                if (found == null)
                    message(2);
                else if (!found.password.equals(password))
                    message(1);
                else if (found.online != null)
                    message(4);
                else
                    enter(found);
                break;
            }
            case 57: {
                Account created = new Account();
                created.name = in.readUTF();
                created.password = in.readUTF();
                created.mail = in.readUTF();
                created.character = in.readByte();
                int colour = in.readInt();
                if (accounts.containsKey(created.name)) {
                    message(3);
                    break;
                }
                created.uid = nextUid++;
                created.room = room(0, 0);
                accounts.put(created.name, created);
                System.out.println("registered " + created.name + " character " + created.character + " colour " + Integer.toHexString(colour));
                enter(created);
                break;
            }
            case 58: {
                in.readBoolean();
                long ping = System.currentTimeMillis() - in.readLong();
                out.writeByte('8');
                out.writeByte(7);
                out.writeShort((int) ping);
                break;
            }
            case 52: {
                String text = in.readUTF();
                if (text.startsWith("/w ") && text.indexOf(' ', 3) > 3) {
                    Account to = accounts.get(text.substring(3, text.indexOf(' ', 3)));
                    if (to != null && to.online != null) {
                        PacketOutput whisper = to.online.out;
                        whisper.writeByte('8');
                        whisper.writeByte(11);
                        whisper.writeUTF(account.name);
                        whisper.writeUTF(text.substring(text.indexOf(' ', 3) + 1));
                    }
                    break;
                }
                for (Player player : account.room.players) {
                    player.out.writeByte('4');
                    player.out.writeInt(account.uid);
                    player.out.writeUTF(text);
                }
                break;
            }
            case 56:
                if (actor == null) { // the login screen sends a direction for some keys: read and ignored
                    in.readByte();
                    break;
                }
                actor.setAction(in.readByte());
                moved();
                break;
            case 55:
                actor.setAction((byte) 5);
                moved();
                break;
            case 51:
                actor.read(in);
                moved();
                break;
            case 54: {
                int direction = in.readInt();
                Room from = account.room;
                leave();
                // placed at the opposite edge, as the client places itself
                if (direction == 1)
                    actor.setPosition((int) actor.posX, 230);
                if (direction == 2)
                    actor.setPosition((int) actor.posX, -6);
                if (direction == 3)
                    actor.setPosition(230, (int) actor.posY);
                if (direction == 4)
                    actor.setPosition(-6, (int) actor.posY);
                account.room = room(from.x + (direction == 3 ? -1 : direction == 4 ? 1 : 0),
                        from.y + (direction == 1 ? -1 : direction == 2 ? 1 : 0));
                join(false);
                break;
            }
            case 59: {
                ObjectRecord item = account.room.items.remove(in.readInt());
                if (item == null)
                    break;
                sendItem(out, ';', item);
                for (Player player : account.room.players)
                    if (player != this) {
                        player.out.writeByte('=');
                        player.out.writeInt(item.size());
                    }
                break;
            }
            case 60: {
                byte type = in.readByte();
                ObjectRecord item = new ObjectRecord();
                item.setType(type);
                item.readFrom(in);
                if (item.size() == 0)
                    item.setId(nextUid++);
                account.room.items.put(item.size(), item);
                for (Player player : account.room.players)
                    sendItem(player.out, '<', item);
                break;
            }
            case 61: {
                int uid = in.readInt();
                if (account.room.items.remove(uid) != null)
                    for (Player player : account.room.players) {
                        player.out.writeByte('=');
                        player.out.writeInt(uid);
                    }
                break;
            }
            case 63: {
                in.readInt();
                for (int n = in.readByte(); n > 0; n--)
                    in.readInt();
                out.writeByte('?');
                break;
            }
            case 64: {
                UserRecord record = new UserRecord();
                record.readFrom(in);
                account.room.map = record.getData();
                System.out.println("saved the map of room " + account.room.x + "," + account.room.y);
                message(9);
                break;
            }
            default:
                throw new IOException("unknown packet " + code);
            }
        }

        private void message(int id) throws IOException {
            out.writeByte('8');
            out.writeByte(id);
        }

        private void enter(Account entered) throws IOException {
            account = entered;
            account.online = this;
            actor = new Actor(account.character, account.uid);
            // one row below each player already in the room
            actor.setPosition(100, 112 + 24 * account.room.players.size());
            System.out.println(account.name + " entered");
            join(true);
            out.writeByte(':');
            out.writeBoolean(true);
            out.writeLong(System.currentTimeMillis());
        }

        /** Sends the room first, then the player, its items and the others, both ways. */
        private void join(boolean first) throws IOException {
            Room room = account.room;
            UserRecord record = new UserRecord();
            record.setData(room.map);
            out.writeByte('6');
            record.write(out);
            if (first) {
                sendCharacter(out);
                out.writeUTF(account.mail == null ? "" : account.mail);
            }
            sendActor(out, actor);
            for (ObjectRecord item : room.items.values())
                sendItem(out, '<', item);
            for (ObjectRecord character : room.characters) {
                out.writeByte('5');
                out.writeBoolean(false);
                out.writeByte(character.getTypeCode());
                out.writeInt(character.size());
                out.writeByte(character.getX());
                out.writeByte(character.getY());
                out.writeByte(character.getValue());
                out.writeUTF(character.getName());
            }
            for (Player other : room.players) {
                other.sendCharacter(out);
                sendActor(out, other.actor);
                sendCharacter(other.out);
                sendActor(other.out, actor);
            }
            room.players.add(this);
        }

        private void leave() throws IOException {
            account.room.players.remove(this);
            for (Player other : account.room.players) {
                other.out.writeByte('7');
                other.out.writeInt(account.uid);
            }
        }

        private void moved() throws IOException {
            for (Player player : account.room.players)
                sendActor(player.out, actor);
        }

        private void sendCharacter(PacketOutput to) throws IOException {
            to.writeByte('5');
            to.writeBoolean(true);
            to.writeByte(account.character);
            to.writeInt(account.uid);
            to.writeUTF(account.name);
            to.writeInt(0);
            to.writeInt(0);
        }
    }

    private static void sendActor(PacketOutput to, Actor actor) throws IOException {
        to.writeByte(actor.getType());
        actor.write(to);
    }

    private static void sendItem(PacketOutput to, char code, ObjectRecord item) throws IOException {
        to.writeByte(code);
        to.writeByte(item.getTypeCode());
        item.write(to);
    }
}
