/*
 * Turns gamepad input into key events that the Game already handles. On Linux the reader's own
 * thread reads 8-byte events from /dev/input/jsN, maps buttons through buttonMap and turns axis
 * values into key presses and releases. For listed products, axes 0 and 1 act as a D-pad, and
 * other axes work as sticks with a 0.1 dead zone. stickX and stickY carry each axis's last value
 * between events.
 */
package cave.client;

import java.awt.Event;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

public final class JoypadReader implements Runnable
{
	/**
	 * Holds one raw event; a read shorter than 8 bytes produces no event.
	 */
	private byte[] buffer = new byte[8];

	/**
	 * Last horizontal value, in -1..1. handleDpad compares a vertical press against it, and
	 * releaseHorizontal uses its sign.
	 */
	float stickX;

	float stickY;

	Game game;

	private int controllerIndex;
	
	/**
	 * Indexed by the event's button number; buttons 23 and above are skipped.
	 */
	private int[] buttonMap = new int[] { Event.HOME, 32, 0, Event.F1, Event.F2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Event.RIGHT, Event.LEFT, Event.DOWN, Event.UP, 0, 0, 0, 0 };

	int[] axisMap = new int[] { Event.HOME, 32, 0, Event.F1, Event.F2, 0, 0, 0, 0, 0, 0, 0, Event.UP, Event.DOWN, Event.LEFT, Event.RIGHT, 0, 0, 0, 0 };
	
	boolean running = true;

	private String[] directionNames = new String[] { "NW", "N", "NE", "E", "SE", "S", "SW", "W" };
	int[] keyMap = new int[] {
		0, 
		Event.UP, 
		0, 
		Event.RIGHT, 
		0, 
		Event.DOWN, 
		0, 
		Event.LEFT,
	};

	static ConcurrentHashMap controllers;

	/**
	 * Starts reading immediately on its own thread.
	 */
	public JoypadReader(int index, Game game) 
	{
		this.game = game;
		this.controllerIndex = index;
		new Thread(this).start();		  
	}

	/**
	 * Reads only the first line of udevadm's output and returns the text after ID_<varname>_ID=.
	 * It returns an empty string when that line does not match or the command fails.
	 */
	private String readSysInfo(String varname)
	{
		try
		{
			Runtime rt = Runtime.getRuntime();
			Process p = rt.exec("udevadm info -q property --property=ID_"+varname+"_ID /dev/input/js"+ controllerIndex);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String pattern = "ID_"+varname+"_ID=";
			String line = "";

			if ((line = reader.readLine()) != null)
				if (line.startsWith(pattern)) 
					return line.substring(pattern.length());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{		
		try 
		{
			FileInputStream ins = new FileInputStream("/dev/input/js"+ controllerIndex);
			String product = readSysInfo("VENDOR")+ readSysInfo("MODEL");

			System.out.println("js"+ controllerIndex +" "+ product);

			while (true)
			{	
				int bytes = ins.read(buffer); 
				for (int n=0; n< bytes / 8; n++)
				{
					// Linux joystick event layout: bytes 4-5 hold a little-endian signed 16-bit
					// value, byte 6 the type (1 button, 2 axis) and byte 7 the number. The high
					// byte is left unmasked, which keeps the sign.
					int value = (buffer[5+(n<<3)]<<8) | (buffer[4+(n<<3)] & 0xff);
					int type = (buffer[6+(n<<3)]&0xff);
					int key = (buffer[7+(n<<3)]&0xff);
					// 32767 / 32000 is about 1.024 and is clamped to 1.0; 16000 gives 0.5.
					float state = (float)value / 32000.0f;
					if (state > 1.0) state = 1.0f;
					if (state < -1.0) state = -1.0f;
					
					// Buttons past the map are not mapped to keys.
					if (type == 1 && key < buttonMap.length)
					{
						if (state == 0)
							game.onKeyUp(buttonMap[key]);
						else 
							game.onKeyDown(buttonMap[key]);
					}

					if (type ==2 )
					{
						// IDs that cannot be read give an empty product, which also takes the
						// D-pad path.
						if ( 
								product.equals("054c09cc") || // Sony DualShock 4 
								product.equals("054c0268") || // Sony DualShock 3
						 		product.equals("057e2009") || // Nintendo Switch Pro
						 		product.equals("045e028e") || // Microsoft XBOX 360 Controller
						 		product.equals("2dc8310a") || // 8BitDo
						 		product.equals("")        ) // no product id found
						{				
							// Inside the dead zone, D-pad axes release the held keys on that axis
							// and zero the stored value.
							if (state > -0.1 && state < 0.1)
							{
							
								if (key >= 0 && key < 2) // DPAD axis 0 or 1
								{
									if (key == 0)
									{
										if (Game.rightHeld) game.onKeyUp(Event.RIGHT);
										if (Game.leftHeld) game.onKeyUp(Event.LEFT);
										stickX = 0.0f;
									}
									if (key == 1)
									{
										if (Game.downHeld) game.onKeyUp(Event.DOWN);
										if (Game.upHeld) game.onKeyUp(Event.UP);									
										stickY = 0.0f;
									}
								}
								else
								{
									handleAxis(key, state);
								}
							}					
							else
							{
								if (key >= 0 && key < 2) // DPAD axis 0 or 1
								{
									if ( (state > -1.1 && state < -0.1) ||  (state > 0.1 && state < 1.1) ) 
									{
										handleDpad(key, state);
									}
								}
								else
								{
									handleAxis(key, state);
								}

							}
						}
						else // other controllers
						{
							handleAxis(key, state);
						}
					}					
				}
			}
		}	
		catch (IOException e)
		{
			System.out.println("Linux USB Joypad "+ controllerIndex +" not found.");
		}							
	}
	
	
	/**
	 * Beyond ±0.1 this presses the arrow for the sign; otherwise it releases the side of the
	 * previous value. stickX is stored after the release, so 0.8 followed by 0.05 releases RIGHT.
	 */
	final void handleAxis (int key, float state)
	{		
		if (key%2 == 0) // X axis
		{
			if (state > 0.1) 
			{
				game.onKeyDown(Event.RIGHT);
			}
			else if (state < -0.1) 
			{
				game.onKeyDown(Event.LEFT);
			}
			else 
				releaseHorizontal();

			stickX = state;
		}

		if (key%2 == 1) // Y axis
		{
			if (state > 0.1) 
			{
				game.onKeyDown(Event.DOWN);
			}
			else if (state < -0.1) 
			{
				game.onKeyDown(Event.UP);
			}
			else 
				releaseVertical();

			stickY = state;
		}
	}

	
	/**
	 * Presses one arrow and releases the other three held ones, but only when this press is
	 * stronger than the other axis's last value. For example, 1.0 on axis 0 with stickY 0.5
	 * presses RIGHT, while with stickY 1.0 nothing happens. The value is stored either way.
	 */
	final void handleDpad (int key, float state)
	{
		if (key == 0) // DPAD left right
		{
			if (Math.abs(state) > Math.abs(stickY) ) // ignore if stick y axis
			{
				if (state > 0.1)
				{
					game.onKeyDown(Event.RIGHT);

					if (Game.leftHeld) { game.onKeyUp(Event.LEFT); }				
					if (Game.downHeld) { game.onKeyUp(Event.DOWN); }				
					if (Game.upHeld) { game.onKeyUp(Event.UP); }		
				}
				else if (state < -0.1)
				{
					game.onKeyDown(Event.LEFT);
					
					if (Game.rightHeld) { game.onKeyUp(Event.RIGHT); }				
					if (Game.downHeld) { game.onKeyUp(Event.DOWN); }				
					if (Game.upHeld) { game.onKeyUp(Event.UP); }
												
				}
			}
			stickX = state;
		}

		if (key == 1) // DPAD top down
		{
			if (Math.abs(state) > Math.abs(stickX)) // ignore if stick x axis
			{
				if (state > 0.1) 
				{
					game.onKeyDown(Event.DOWN);
										
					if (Game.leftHeld) { game.onKeyUp(Event.LEFT); }				
					if (Game.rightHeld) { game.onKeyUp(Event.RIGHT); }				
					if (Game.upHeld) { game.onKeyUp(Event.UP); }		
				}
				else if (state < -0.1)
				{
					game.onKeyDown(Event.UP);
									
					if (Game.leftHeld) { game.onKeyUp(Event.LEFT); }				
					if (Game.downHeld) { game.onKeyUp(Event.DOWN); }				
					if (Game.rightHeld) { game.onKeyUp(Event.RIGHT); }		
					
				}
			}
			stickY = state;
		}
	}

	private void releaseHorizontal()
	{
		if (stickX > 0) game.onKeyUp(Event.RIGHT);
		else game.onKeyUp(Event.LEFT);
	}

	private void releaseVertical()
	{
		if (stickY > 0.0f) game.onKeyUp(Event.DOWN);
		else game.onKeyUp(Event.UP);
	}
	
	
	public final void startControllers()
	{
		// Each call replaces the static map with a fresh empty one.
		controllers = new ConcurrentHashMap();

		try
		{
			Controller[] cs = ControllerEnvironment.getDefaultEnvironment().getControllers();

			for (int i = 0; i < cs.length; i ++)
			{
				Controller c = cs[i];

				// Only STICK or GAMEPAD devices are used. Product 057e2009 is skipped, and every
				// other device gets a ControllerPoller thread bound to this reader.
				if (c.getType() == Controller.Type.STICK || c.getType() == Controller.Type.GAMEPAD )
				{
					if (c.getProduct().equals("057e2009")) // switch pro 
						System.out.println("Steam (Valve) breaks Switch Pro on Windows.");
					else
					{
						// Log the new controller.
						System.out.println("Added "+ c.getPortNumber() +" "+ c.getProduct());
						
						// Add new thread for this controller.
						Thread controllerThread = new Thread(new ControllerPoller(this, c), "Controller Thread "+ i);
						controllerThread.start();
					}
				}
			}

			// Holds the caller for one second after the threads start.
			Thread.sleep(1000);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
