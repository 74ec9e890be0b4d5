/*
 * Writes the view's recent frames as animation.gif in the working directory, then turns recording
 * back on. It runs on its own thread so that encoding does not hold up the caller.
 */
package cave.client;

import cave.client.media.Rect;

import java.io.File;
import java.io.FileOutputStream;

final class GifSaver implements Runnable
{

	private GameView gui;

	private ServerConnection context;

	/**
	 * Constructor for GifSaver.
	 */
	GifSaver(ServerConnection context, GameView gui)
	{
		this.context = context;
		this.gui = gui;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		try
		{
			Rect.writeAnimatedGif(new FileOutputStream(new File("animation.gif")), gui.recentFrames, 20, Integer.valueOf(200), gui.frameIndex);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		// Reached even when writing failed, because every exception is caught and printed above.
		gui.enableRecording();
	}

}
