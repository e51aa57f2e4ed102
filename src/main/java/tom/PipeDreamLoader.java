/*
 * MIDlet entry point that builds the game canvas, runs its repaint loop on its own thread, then
 * shows the intro alert, which also starts a new game.
 */
package tom;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PipeDreamLoader extends MIDlet
{
	PipeDream pipeDream;

	public void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
	}

	protected void pauseApp()
	{
	}

	public void startApp()
		throws MIDletStateChangeException
	{
		pipeDream = new PipeDream(this);
		new Thread(pipeDream).start();
		pipeDream.displayIntro();
	}
}
