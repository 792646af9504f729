import org.junit.Test;
import org.microemu.MIDletBridge;

/** # on the main menu ends the MIDlet and the phone shows its own menu again. */
public class QuitTest
{
	@Test
	public void poundOnTheMainMenuEndsTheMidlet() throws Exception
	{
		Phone.start();
		MenuTest.waitCursor(0);
		Phone.key(35);
		Phone.waitFor("the phone's own menu", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Mazeness));
	}
}
