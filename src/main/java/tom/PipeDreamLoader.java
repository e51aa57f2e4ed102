package tom;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PipeDreamLoader extends MIDlet
{
	PipeDream l;

	public void destroyApp(boolean arg0)
		throws MIDletStateChangeException
	{
	}

	protected void pauseApp()
	{
	}

	public void startApp()
		throws MIDletStateChangeException
	{
		l = new PipeDream(this);
		new Thread(l).start();
		l.displayIntro();
	}
}
