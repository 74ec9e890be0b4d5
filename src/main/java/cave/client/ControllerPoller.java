/*
 * Polls one game controller on its own thread until the reader's running flag is cleared, turning
 * component changes into press and release calls on the game. Each pass compares every component's
 * poll value with the value stored at its last change: a changed value is handled as a press, and
 * a value that repeats a stored one, on a component not yet marked ended, is handled as a release.
 * Presses and releases go through the reader's handleAxis, handleDpad, keyMap and axisMap. The
 * static Game held flags decide which directional key-ups are sent. If a poll fails, the
 * controller is dropped from the reader's shared map and the thread ends.
 */
package cave.client;

import java.awt.Event;

import net.java.games.input.Component;
import net.java.games.input.Controller;

/**
 * Meant to be passed to a Thread; run blocks until the reader stops or the device stops answering
 * polls.
 */
final class ControllerPoller implements Runnable {
    /**
     * Reader whose running flag ends the loop, and which receives axis and button events and holds
     * the stick values and key tables.
     */
    private JoypadReader input;
    private Controller controller;

    ControllerPoller(JoypadReader inputReader, Controller controller) {
        this.input = inputReader;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // The flag is read once per pass, so stopping takes effect only after the current pass and
        // its 10 ms sleep.
        while (this.input.running) {
            boolean devicePolled = this.controller.poll();

            if (!devicePolled) {
                // The failed device is removed by its product string, so another controller with
                // the same product string would be removed from the map as well.
                JoypadReader.controllers.remove(this.controller.getProduct());
                return;
            }

            Component[] components = this.controller.getComponents();
            for (int i = 0; i < components.length; i++) {
                Component comp = components[i];
                Component.Identifier id = comp.getIdentifier();

                float val = comp.getPollData();

                // The last value is stored only when a value changes, so a release is seen on the
                // poll after the value settles, not on the poll where it first changes.
                if (val == comp.getLastValue()) {
                    // The ended flag makes each release fire once, until a later press clears it.
                    if (!comp.getHasEnded()) {
                        if (comp.isAnalog()) {
                            // Analog readings inside the ±0.1 dead zone count as the stick being
                            // centred.
                            if (val > -0.1 && val < 0.1) {
                                // The four product strings listed here get their first two axes
                                // handled as a d-pad; every other controller has its centred axis
                                // passed to handleAxis.
                                if (!this.controller.getProduct().equals("054c09cc") &&
                                        !this.controller.getProduct().equals("054c0268") &&
                                        !this.controller.getProduct().equals("045e028e") &&
                                        !this.controller.getProduct().equals("2dc8310a")) {
                                    this.input.handleAxis(id.id, val);
                                } else {
                                    // Only axes 0 and 1 are released here; for these products, a
                                    // centred axis with any other id is marked ended with no
                                    // event.
                                    if (id.id >= 0 && id.id < 2) {
                                        if (id.id == 0) {
                                            if (Game.rightHeld) {
                                                this.input.game.onKeyUp(Event.RIGHT);
                                            }

                                            if (Game.leftHeld) {
                                                this.input.game.onKeyUp(Event.LEFT);
                                            }

                                            this.input.stickX = 0f;
                                        }

                                        if (id.id == 1) {
                                            if (Game.downHeld) {
                                                this.input.game.onKeyUp(Event.DOWN);
                                            }

                                            if (Game.upHeld) {
                                                this.input.game.onKeyUp(Event.UP);
                                            }

                                            this.input.stickY = 0f;
                                        }
                                    }
                                }

                                comp.setHasEnded(true);
                            }
                        } else if (id.getName() == "pov") {
                            if (val == 0.0f) {
                                // The value before the last one gives the direction being let go.
                                // For example, 0.25 gives (int)(2.0) - 1 = 1, so keyMap[1] is
                                // released. The max keeps the index at 0 or above when that value
                                // is below 0.125.
                                int key = Math.max((int) (comp.getBeforeLastValue() * 8) - 1, 0);
                                // Values that are multiples of 0.25 give odd keys 1, 3, 5 and 7,
                                // and these send a key-up. Diagonal values in between give even
                                // keys, which send none here.
                                if (key % 2 == 1) {
                                    this.input.game.onKeyUp(this.input.keyMap[key]);
                                }

                                comp.setHasEnded(true);
                            }
                        } else {
                            if (val == 0.0f) {
                                // Buttons are released when they read zero, using the same axisMap
                                // slot that the press used.
                                this.input.game.onKeyUp(this.input.axisMap[id.id]);
                                comp.setHasEnded(true);
                            }
                        }
                    }
                } else {
                    if (comp.isAnalog()) {
                        if (!this.controller.getProduct().equals("054c09cc") &&
                                !this.controller.getProduct().equals("054c0268") &&
                                !this.controller.getProduct().equals("045e028e") &&
                                !this.controller.getProduct().equals("2dc8310a")) {
                            // Readings in the dead zone or beyond ±1.1 are skipped, and such a
                            // reading leaves the ended flag as it was.
                            if (val > -1.1 && val < -0.1 || val > 0.1 && val < 1.1) {
                                this.input.handleAxis(id.id, val);
                                comp.setHasEnded(false);
                            }
                        } else {
                            // For the listed products, only axes 0 and 1 go to handleDpad; any
                            // other analog axis is ignored.
                            if (id.id >= 0 && id.id < 2
                                    && (val > -1.1 && val < -0.1 || val > 0.1 && val < 1.1)) {
                                this.input.handleDpad(id.id, val);
                                comp.setHasEnded(false);
                            }
                        }
                    } else if (id.getName() == "pov") {
                        if (val > 0.0f) {
                            // The same scaling as the release path: 0.5 gives (int)(4.0) - 1 = 3,
                            // an odd key, so handleAxis(0, 1) is called.
                            int key = (int) (val * 8) - 1;
                            if (key % 2 == 1) {
                                // Every held direction is released first, so moving the hat from
                                // one direction to another never leaves the old key down.
                                if (Game.rightHeld) {
                                    this.input.game.onKeyUp(Event.RIGHT);
                                }

                                if (Game.leftHeld) {
                                    this.input.game.onKeyUp(Event.LEFT);
                                }

                                if (Game.downHeld) {
                                    this.input.game.onKeyUp(Event.DOWN);
                                }

                                if (Game.upHeld) {
                                    this.input.game.onKeyUp(Event.UP);
                                }

                                if (key == 1) {
                                    this.input.handleAxis(1, -1);
                                }

                                if (key == 3) {
                                    this.input.handleAxis(0, 1);
                                }

                                if (key == 5) {
                                    this.input.handleAxis(1, 1);
                                }

                                if (key == 7) {
                                    this.input.handleAxis(0, -1);
                                }

                                comp.setHasEnded(false);
                            } else {
                                // Even keys are diagonals, and each one presses a single axis. The
                                // choice reads the Game held flags after the key-ups above, so it
                                // depends on what onKeyUp leaves in them.
                                if (Game.rightHeld) {
                                    this.input.game.onKeyUp(Event.RIGHT);
                                }

                                if (Game.leftHeld) {
                                    this.input.game.onKeyUp(Event.LEFT);
                                }

                                if (Game.downHeld) {
                                    this.input.game.onKeyUp(Event.DOWN);
                                }

                                if (Game.upHeld) {
                                    this.input.game.onKeyUp(Event.UP);
                                }

                                if (key == 0) {
                                    if (Game.leftHeld) {
                                        this.input.handleAxis(1, -1);
                                    } else {
                                        this.input.handleAxis(0, -1);
                                    }
                                }

                                if (key == 2) {
                                    if (Game.upHeld) {
                                        this.input.handleAxis(0, 1);
                                    } else {
                                        this.input.handleAxis(1, -1);
                                    }
                                }

                                if (key == 4) {
                                    if (Game.rightHeld) {
                                        this.input.handleAxis(1, 1);
                                    } else {
                                        this.input.handleAxis(0, 1);
                                    }
                                }

                                if (key == 6) {
                                    if (Game.leftHeld) {
                                        this.input.handleAxis(0, -1);
                                    } else {
                                        this.input.handleAxis(1, 1);
                                    }
                                }

                                comp.setHasEnded(false);
                            }
                        }
                    } else {
                        // Buttons press only on a positive reading; a change to zero is handled as
                        // a release on the following poll.
                        if (val > 0) {
                            this.input.game.onKeyDown(this.input.axisMap[id.id]);
                            comp.setHasEnded(false);
                        }
                    }

                    // The value is recorded even when no event was sent, so an in-range value that
                    // follows a skipped one still counts as a change.
                    comp.setLastValue(val);
                }
            }

            try {
                // The 10 ms pause sets the polling rate. An interrupt is ignored and the loop
                // keeps going, so only the running flag or a failed poll ends the thread.
                Thread.sleep(10);
            } catch (InterruptedException localInterruptedException) {
                // Ignore exception
            }
        }
    }
}
