package net.java.games.input;

/**
 * Stand-in for one button, axis or pov of a game controller device (JInput's Component), with
 * only the members the client calls. The device's reading is set with setPollData.
 */
public class Component {

    /** Names a component; id is its button or axis number. */
    public static class Identifier {
        public final int id;
        private final String name;

        public Identifier(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }
    }

    private final Identifier identifier;
    private final boolean analog;
    private float pollData, lastValue, beforeLastValue;
    /** A device at rest has no press waiting to be released. */
    private boolean hasEnded = true;

    public Component(Identifier identifier, boolean analog) {
        this.identifier = identifier;
        this.analog = analog;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public boolean isAnalog() {
        return analog;
    }

    /** What the device reports now: -1..1 for an axis, 0 or 1 for a button, 0..1 for a pov. */
    public float getPollData() {
        // Returns only what setPollData last stored, and poll in this stub never changes it,
        // whereas JInput refreshes the value from the device on each poll.
        return pollData;
    }

    public void setPollData(float value) {
        pollData = value;
    }

    public float getLastValue() {
        return lastValue;
    }

    /** The old last value becomes the before-last one. */
    public void setLastValue(float value) {
        beforeLastValue = lastValue;
        lastValue = value;
    }

    public float getBeforeLastValue() {
        return beforeLastValue;
    }

    public boolean getHasEnded() {
        return hasEnded;
    }

    public void setHasEnded(boolean hasEnded) {
        this.hasEnded = hasEnded;
    }
}
