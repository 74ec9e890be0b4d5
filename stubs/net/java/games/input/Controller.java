package net.java.games.input;

/**
 * Stand-in for a game controller device (JInput's Controller), with only the members the client
 * calls. It reads no hardware: its components hold the values a device would report.
 */
public class Controller {

    /** The kind of device. */
    public static final class Type {
        public static final Type STICK = new Type("Stick");
        public static final Type GAMEPAD = new Type("Gamepad");

        private final String name;

        private Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final String product;
    private final Type type;
    private final int portNumber;
    private final Component[] components;

    public Controller(String product, Type type, int portNumber, Component[] components) {
        this.product = product;
        this.type = type;
        this.portNumber = portNumber;
        this.components = components;
    }

    /** The values are already held by the components, so a poll always succeeds. */
    public boolean poll() {
        // Always true in this stub, unlike JInput, where poll reads the device and returns false
        // once the device can no longer be read.
        return true;
    }

    /** Vendor and model id, as eight hex digits. */
    public String getProduct() {
        return product;
    }

    public Type getType() {
        return type;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public Component[] getComponents() {
        return components;
    }
}
