package net.java.games.input;

/**
 * Stand-in for JInput's ControllerEnvironment. No controller device is attached to this machine,
 * so the default environment lists none.
 */
public class ControllerEnvironment {

    private static final ControllerEnvironment DEFAULT = new ControllerEnvironment();

    public static ControllerEnvironment getDefaultEnvironment() {
        return DEFAULT;
    }

    public Controller[] getControllers() {
        // Always empty in this stub, whereas JInput lists the devices its plugins find.
        return new Controller[0];
    }
}
