/*
 * Tests of the menu screens, driven through the Phone helper: the MIDlet is started once, then
 * each test presses key codes and polls screen pixels until the expected colour appears. All tests
 * share that one running MIDlet and its record store, so each ends back on the main menu with the
 * cursor on play and every option on. waitCursor and openOptions are also used by GameTest and
 * QuitTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu screens on the MIDlet as the phone starts it. The colours are those of the
 * placeholder art: m.aga's background, cursor and on/off icons, font.aga's glyphs, num.aga's digits.
 */
public class MenuTest
{
	static final int BACKGROUND = 0x1b3a5c, CURSOR = 0xffcc00, ON = 0x30c030, OFF = 0xc03030, TEXT = 0xffffff;
	static final int DIGIT_2 = 0x66ffe0;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		// The point is watched before waiting for the menu so that the logo and splash colours
		// painted there are recorded for the first test.
		Phone.watch(0, 0);
		waitCursor(0);
	}

	static void waitCursor(final int item)
	{
		// Cursor rows are 12 pixels apart: item 3 is checked at y 142 + 36 = 178.
		Phone.waitFor("the menu cursor on item " + item, () -> Phone.current() instanceof MenuCanvas
				&& Phone.pixel(90, 142 + 12 * item) == CURSOR);
	}

	static void openOptions()
	{
		Phone.key(56);
		Phone.key(-5);
		// Either icon colour counts, since the options screen may open with music on or off.
		Phone.waitFor("the options", () -> Phone.pixel(138, 166) == ON || Phone.pixel(138, 166) == OFF);
		// The options cursor keeps its row between visits: up twice brings it to music.
		Phone.key(50);
		Phone.key(50);
		Phone.waitFor("the options cursor on music", () -> Phone.pixel(90, 166) == CURSOR);
	}

	static void waitIcons(final int music, final int sound, final int vibra)
	{
		Phone.waitFor("the option icons", () -> Phone.pixel(138, 166) == music
				&& Phone.pixel(138, 178) == sound && Phone.pixel(138, 190) == vibra);
	}

	@Test
	public void startPlaysTheOpeningSequenceThenShowsTheMainMenu()
	{
		assertTrue("logo background", Phone.seen(0, 0, 0x6ca6d1));
		assertTrue("splash", Phone.seen(0, 0, 0x24507a));
		assertTrue(Phone.current() instanceof MenuCanvas);
		assertEquals(BACKGROUND, Phone.pixel(0, 0));
		assertEquals("play", TEXT, Phone.pixel(103, 141));
	}

	@Test
	public void cursorMovesOverTheFiveItemsAndStopsAtTheEnds()
	{
		for (int item = 1; item <= 4; item++)
		{
			// Key codes 56 and -2 both move down: item 1 is reached with -2, item 2 with 56.
			Phone.key(item % 2 == 0 ? 56 : -2);
			waitCursor(item);
		}
		// Down on the last item leaves the cursor there, so the following up lands on item 3.
		Phone.key(56);
		Phone.key(50);
		waitCursor(3);
		for (int item = 2; item >= 0; item--)
		{
			Phone.key(item % 2 == 0 ? 50 : -1);
			waitCursor(item);
		}
		Phone.key(-1);
		Phone.key(-2);
		waitCursor(1);
		Phone.key(50);
		waitCursor(0);
	}

	@Test
	public void controlsHelpAndAboutShowTheirTextAndPoundReturnsToPlay()
	{
		int[] selectKeys = {53, 42, -6};
		int[] backKeys = {35, -7, 35};
		for (int item = 2; item <= 4; item++)
		{
			// Pressing down item times from play puts the cursor on that item.
			for (int i = 0; i < item; i++)
				Phone.key(56);
			Phone.key(selectKeys[item - 2]);
			if (item == 2)
				Phone.waitFor("the controls", () -> Phone.pixel(88, 149) == DIGIT_2 && Phone.pixel(87, 135) == TEXT);
			else if (item == 3)
				Phone.waitFor("the help", () -> Phone.pixel(77, 136) == TEXT && Phone.pixel(145, 198) == TEXT);
			else
				Phone.waitFor("the about", () -> Phone.pixel(77, 136) == TEXT && Phone.pixel(145, 198) == DIGIT_2);
			Phone.key(backKeys[item - 2]);
			waitCursor(0);
		}
	}

	@Test
	public void optionsSelectFlipsTheRowUnderTheCursor()
	{
		openOptions();
		waitIcons(ON, ON, ON);
		int[] selectKeys = {53, 42, -5};
		for (int row = 0; row < 3; row++)
		{
			if (row > 0)
				Phone.key(row == 1 ? 56 : -2);
			Phone.key(selectKeys[row]);
			waitIcons(row == 0 ? OFF : ON, row == 1 ? OFF : ON, row == 2 ? OFF : ON);
			// Selecting the same row again turns its option back on before the next row is tried.
			Phone.key(-6);
			waitIcons(ON, ON, ON);
		}
		Phone.key(35);
		waitCursor(0);
	}

	@Test
	public void settingsAreKeptInTheRecordStoreForTheNextStart()
	{
		openOptions();
		Phone.key(56);
		Phone.key(53);
		waitIcons(ON, OFF, ON);
		// A fresh menu reads the settings again from the in-memory record store, so sound still
		// showing off proves it was stored.
		Mazeness.display.setCurrent(new MenuCanvas((Mazeness) MIDletBridge.getCurrentMIDlet()));
		waitCursor(0);
		openOptions();
		waitIcons(ON, OFF, ON);
		// Sound is turned back on so that later tests find every option on.
		Phone.key(56);
		Phone.key(53);
		waitIcons(ON, ON, ON);
		Phone.key(35);
		waitCursor(0);
	}
}
