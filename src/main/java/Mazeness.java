import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: takes the display, shows the menu and ends when the menu quits.
 */
public final class Mazeness extends MIDlet
{
	public static Display display;

	private MenuCanvas menu;

	protected void startApp()
	{
		// startApp also runs when the phone resumes the MIDlet, so the menu is built only once.
		if (menu == null)
		{
			display = Display.getDisplay(this);
			menu = new MenuCanvas(this);
			display.setCurrent(menu);
		}
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {}

	public void showMenu()
	{
		notifyDestroyed();
	}
}
