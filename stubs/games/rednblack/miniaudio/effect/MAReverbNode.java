package games.rednblack.miniaudio.effect;

import games.rednblack.miniaudio.MiniAudio;

/** Stand-in for miniaudio's reverb node; the stand-in engine has no output to change. */
public class MAReverbNode {

    public MAReverbNode(MiniAudio engine) {
    }
}
