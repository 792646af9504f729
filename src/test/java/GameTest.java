import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game and the rules it rests on, started from the menu's play. Level 1
 * (m_1.aga): player 1 starts at row 2, column 3 under a top wall, its goal at column 9 has a right
 * wall; player 2 starts at row 5, column 3 above a hole, its goal is at column 10. The colours are
 * those of the placeholder art in g.aga, gm.aga and num.aga.
 */
public class GameTest
{
	static final int RED = 0xe02828, BLUE = 0x2850e0, GOAL = 0xf0d000, PAD_OFF = 0x505050, PAD_ON = 0x30e030;
	static final int[] DIGITS = {0xf0f0f0, 0xffe066, 0x66ffe0, 0xe066ff, 0xff9966, 0x66ff66, 0x6699ff, 0xff6699,
			0xccff66, 0x66ccff};

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		MenuTest.waitCursor(0);
		Phone.watch(97, 165);
		Phone.key(53);
		Phone.waitFor("the game", () -> Phone.current() instanceof GameScene);
	}

	/** Each test starts on level 1, loaded anew by switching to level 2 and back. */
	@Before
	public void levelOneAnew()
	{
		Phone.key(35);
		waitLevel(2);
		Phone.key(42);
		waitLevel(1);
		waitAt(2, 3, RED);
		waitAt(5, 3, BLUE);
	}

	/** A ball stands exactly on a cell when both corners of the cell show its colour. */
	static boolean at(int row, int col, int colour)
	{
		int x = col * 16, y = 98 + row * 16;
		return Phone.pixel(x, y) == colour && Phone.pixel(x + 15, y + 15) == colour;
	}

	static void waitAt(final int row, final int col, final int colour)
	{
		Phone.waitFor(Integer.toHexString(colour) + " at row " + row + ", column " + col, () -> at(row, col, colour));
	}

	static int digit(int x)
	{
		int colour = Phone.pixel(x, 244);
		for (int d = 0; d < DIGITS.length; d++)
			if (DIGITS[d] == colour)
				return d;
		return -1;
	}

	/** The HUD number: one digit at x 116, or two at x 113 and 120. */
	static int level()
	{
		return digit(114) == 1 ? 10 + digit(122) : digit(119);
	}

	static void waitLevel(final int level)
	{
		Phone.waitFor("level " + level, () -> level() == level);
	}

	static void waitPads(final int playerOne, final int playerTwo)
	{
		Phone.waitFor("the pads", () -> Phone.pixel(63, 82) == playerOne && Phone.pixel(177, 82) == playerTwo);
	}

	@Test
	public void playShowsTheLoadingScreenThenLevelOne()
	{
		assertTrue("loading text", Phone.seen(97, 165, 0xffffff));
		assertEquals(GOAL, Phone.pixel(152, 138));
		assertEquals(GOAL, Phone.pixel(168, 186));
		assertEquals("floor", 0x9a9a9a, Phone.pixel(72, 138));
		assertEquals("hole", 0x1a2433, Phone.pixel(56, 202));
		assertEquals("HUD text", 0xffffff, Phone.pixel(95, 253));
	}

	@Test
	public void bothBallsMoveATileAtATimeWhileTheKeyIsHeldAndAPadLightsOnItsGoal()
	{
		Phone.key(54);
		waitAt(2, 4, RED);
		waitAt(5, 4, BLUE);
		Phone.press(54);
		waitAt(2, 6, RED);
		Phone.release(54);
		waitAt(2, 7, RED);
		waitAt(5, 7, BLUE);
		Phone.key(54);
		waitAt(5, 8, BLUE);
		waitPads(PAD_OFF, PAD_OFF);
		Phone.key(54);
		waitAt(2, 9, RED);
		waitAt(5, 9, BLUE);
		waitPads(PAD_ON, PAD_OFF);
		for (int col = 8; col >= 3; col--)
		{
			Phone.key(col % 2 == 0 ? 52 : -3);
			waitAt(2, col, RED);
			waitAt(5, col, BLUE);
		}
		waitPads(PAD_OFF, PAD_OFF);
	}

	@Test
	public void aWallOrTheGridsEdgeStopsOneBallWhileTheOtherGoesOn()
	{
		Phone.key(50);
		Phone.waitFor("player 1 held by the top wall, player 2 one row up", () -> at(2, 3, RED) && at(4, 3, BLUE));
		// Level 3: player 1 starts at row 2, column 8, its goal at the grid's right edge.
		Phone.key(35);
		waitLevel(2);
		Phone.key(35);
		waitLevel(3);
		for (int col = 9; col <= 14; col++)
		{
			Phone.key(-4);
			waitAt(2, col, RED);
			waitAt(6, col - 6, BLUE);
		}
		Phone.key(-4);
		Phone.waitFor("player 1 held by the edge, player 2 one column on", () -> at(2, 14, RED) && at(6, 9, BLUE));
		for (int col = 13; col >= 12; col--)
		{
			Phone.key(52);
			waitAt(2, col, RED);
			waitAt(6, col - 5, BLUE);
		}
		Phone.key(42);
		waitLevel(2);
		Phone.key(42);
		waitLevel(1);
	}

	@Test
	public void aBallOnAHoleFallsAndBothGoBackToTheirStarts()
	{
		Phone.watch(56, 202);
		Phone.key(56);
		Phone.waitFor("the last falling frame, then both balls on their starts",
				() -> Phone.seen(56, 202, 0x303030) && at(2, 3, RED) && at(5, 3, BLUE));
		assertTrue(Phone.seen(56, 202, 0x1e3ca8) && Phone.seen(56, 202, 0x142870));
		assertEquals(Collections.singletonList(250), Phone.vibrations);
	}

	@Test
	public void bothBallsOnTheirGoalsLoadTheNextLevelAndTwelveLeadsToOne()
	{
		for (int col = 4; col <= 10; col++)
		{
			Phone.key(col % 2 == 0 ? 54 : -4);
			if (col < 10)
				waitAt(5, col, BLUE);
		}
		waitLevel(2);
		waitAt(2, 2, RED);
		waitAt(6, 2, BLUE);
		// Level 12: both start at column 1; player 1's goal at column 13 has a right wall, player 2's is at 14.
		Phone.key(42);
		waitLevel(1);
		Phone.key(42);
		waitLevel(12);
		for (int col = 2; col <= 14; col++)
		{
			Phone.key(54);
			if (col < 14)
				waitAt(6, col, BLUE);
		}
		waitLevel(1);
		waitAt(2, 3, RED);
		waitAt(5, 3, BLUE);
	}

	@Test
	public void poundAndStarSwitchLevelsWrappingBetweenOneAndTwelve()
	{
		Phone.key(35);
		waitLevel(2);
		Phone.key(-6);
		waitLevel(1);
		Phone.key(42);
		waitLevel(12);
		Phone.key(-7);
		waitLevel(1);
		// A switch while the balls move puts them on the new level's start cells, whole tiles apart.
		Phone.key(54);
		Phone.waitFor("the balls on their way", () -> Phone.pixel(64, 130) == RED);
		Phone.key(35);
		waitLevel(2);
		Phone.key(54);
		waitAt(2, 3, RED);
		waitAt(6, 3, BLUE);
		Phone.key(42);
		waitLevel(1);
	}

	@Test
	public void zeroGoesBackToTheMenuAndPlayStartsLevelOneAgain()
	{
		Phone.key(35);
		waitLevel(2);
		Phone.key(48);
		MenuTest.waitCursor(0);
		Phone.key(53);
		Phone.waitFor("the game", () -> Phone.current() instanceof GameScene);
		waitLevel(1);
		waitAt(2, 3, RED);
		waitAt(5, 3, BLUE);
		assertEquals("game loops", 1, Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> Arrays.toString(thread.getStackTrace()).contains("GameScene.run")).count());
	}
}
