/*
 * Runs the menu side of the game: a timed logo intro, a main menu with options, controls, help and
 * about screens, a loading screen, and the hand-off to a GameScene. The constructor loads packed
 * images and stored settings, then starts a thread that repaints every frameDelay milliseconds
 * while running is true. Each paint advances frame, so the intro and loading steps are driven by
 * that loop. Once the intro reaches the menu the loop stops, and the menu repaints only on key
 * presses. The screen field selects what paint draws and how keyPressed reacts, and the music,
 * sound and vibration flags are stored as three one-byte records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MenuCanvas extends Canvas implements Runnable
{
	/**
	 * Ten pieces cut from one resource, drawn only by the intro (screen 6) and released by
	 * createGame.
	 */
	private Image[] logoImages;

	/**
	 * Index 0 is the cursor, 1 and 2 are the marks drawn beside an option when its flag is true or
	 * false, and 3 is the full-screen background drawn first on every menu screen.
	 */
	private Image[] uiImages;
	/**
	 * Parallel to alphabet: glyph k draws alphabet[k]. There are 31 images for 32 characters, and
	 * the last character, a space, is never drawn.
	 */
	private Image[] fontImages;
	/**
	 * Parallel to digits: digitImages[k] draws digits[k].
	 */
	private Image[] digitImages;
	private Image splash;

	/**
	 * Text is drawn by finding each character's index here, so a character missing from this
	 * array, such as a digit or capital, draws nothing and takes no width.
	 */
	private char[] alphabet;
	private char[] digits;

	private Mazeness midlet;
	private GameScene game;

	private Thread thread;
	/**
	 * While true, run keeps repainting. The intro and startLevel clear it, and the menu sets it
	 * again before showing the loading screen.
	 */
	private boolean running;
	/**
	 * Set false by choosing play, so the next paint of screen 5 draws the loading text and
	 * restarts the thread once, then sets it true again.
	 */
	private boolean loaded;
	/**
	 * Paint counter used by the intro (screen 6) and loading (screen 5) steps, and reset to 0 when
	 * loading starts.
	 */
	private int frame;

	private int anchor;

	private int width,height;

	private int frameDelay; // 200
	/**
	 * 6 is the intro, 0 the main menu, 1 options, 2 controls, 3 help, 4 about, and 5 loading.
	 */
	private int screen;
	private int menuIndex;
	/**
	 * Kept equal to 140 + 12 * menuIndex so the cursor sits on the text row, which starts at y 140
	 * with 12-pixel spacing. For example, index 2 gives y 164.
	 */
	private int menuCursorY;

	private int optionsIndex;
	/**
	 * Kept equal to 164 + 12 * optionsIndex, matching the option rows drawn from y 164.
	 */
	private int optionsCursorY;

	private Player music;
	private Player gameMusic;

	// Настройки музыки, звука и вибрации
	private boolean musicOn;
	private boolean soundOn;
	private boolean vibraOn;

	private RecordStore store;
	private String recordStoreName;
	/**
	 * Order music, sound, vibra. saveSettings writes them as records 1, 2 and 3, and loadSettings
	 * reads them back in that order.
	 */
	private boolean[] settingFlags;

	/**
	 * Steps run in a fixed order: images load first, then settings, then the thread starts. That
	 * way the intro sees the stored music flag when it reaches frame 18.
	 */
	public MenuCanvas(Mazeness midlet)
	{
		logoImages = new Image[10];
		digitImages = new Image[10];
		uiImages = new Image[4];
		fontImages = new Image[31];

		optionsCursorY = 164;
		menuCursorY = 140;
		frame = 0;
		anchor = Graphics.TOP|Graphics.LEFT;
		width = 240;
		height = 320;
		menuIndex = 0;
		optionsIndex = 0;
		screen = 6;
		frameDelay = 200;

		recordStoreName = "rec_bool";
		store = null;
		settingFlags = new boolean[3];
		// Defaults used when no stored record exists or reading one fails.
		musicOn = soundOn = vibraOn = true;

		// loaded starts true so screen 5 does nothing until play is chosen.
		running = loaded = true;

		alphabet = new char[]{
				'a','b','c','d','e','f','g','h','i','j',
				'k','l','m','n','o','p','q','r','s','t',
				'u','v','w','x','y','z',':','.','-','*','#',' '
		};
		digits = new char[]{'0','1','2','3','4','5','6','7','8','9'};

		this.midlet = midlet;

		setFullScreenMode(true);
		try
		{
			try
			{
				// Only created here; startLevel prefetches it before passing it to the game.
				gameMusic = Manager.createPlayer(getClass().getResourceAsStream("/l.mid"),"audio/midi");
			}
			catch(Exception ex){}

			try
			{
				music = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"),"audio/midi");
				music.prefetch();
			}
			catch (Exception ex){}

			// Each resource is copied whole into memory because Image.createImage slices images
			// out of a byte array by offset and length.
			int logoByte;
			InputStream stream = getClass().getResourceAsStream("/logo.aga");
			ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
			while((logoByte = stream.read()) != -1)
				imageOutput.write(logoByte);
			stream.close();
			byte[] logoData = imageOutput.toByteArray();

			// Each slice starts where the one before it ended. For example, 0 + 360 = 360 and 360
			// + 119 = 479. Changing one length therefore shifts every later offset in the same
			// block.
			logoImages[0] = Image.createImage(logoData,0,360);
			logoImages[1] = Image.createImage(logoData,360,119);
			logoImages[2] = Image.createImage(logoData,479,120);
			logoImages[3] = Image.createImage(logoData,599,119);
			logoImages[4] = Image.createImage(logoData,718,112);
			logoImages[5] = Image.createImage(logoData,830,116);
			logoImages[6] = Image.createImage(logoData,946,119);
			logoImages[7] = Image.createImage(logoData,1065,119);
			logoImages[8] = Image.createImage(logoData,1184,117);
			logoImages[9] = Image.createImage(logoData,1301,132);
			System.gc();

			int digitByte;
			stream = getClass().getResourceAsStream("/num.aga");
			ByteArrayOutputStream glyphOutput = new ByteArrayOutputStream();
			while((digitByte = stream.read()) != -1)
				glyphOutput.write(digitByte);
			stream.close();
			byte[] digitData = glyphOutput.toByteArray();

			digitImages[0] = Image.createImage(digitData,0,144);
			digitImages[1] = Image.createImage(digitData,144,138);
			digitImages[2] = Image.createImage(digitData,282,141);
			digitImages[3] = Image.createImage(digitData,423,141);
			digitImages[4] = Image.createImage(digitData,564,143);
			digitImages[5] = Image.createImage(digitData,707,142);
			digitImages[6] = Image.createImage(digitData,849,143);
			digitImages[7] = Image.createImage(digitData,992,140);
			digitImages[8] = Image.createImage(digitData,1132,143);
			digitImages[9] = Image.createImage(digitData,1275,141);
			System.gc();

			int menuByte;
			stream = getClass().getResourceAsStream("/m.aga");
			imageOutput = new ByteArrayOutputStream();
			while((menuByte = stream.read()) != -1)
				imageOutput.write(menuByte);
			stream.close();
			byte[] menuData = imageOutput.toByteArray();

			uiImages[0] = Image.createImage(menuData,0,143);
			uiImages[1] = Image.createImage(menuData,143,153);
			uiImages[2] = Image.createImage(menuData,296,163);
			// An exception anywhere in this try ends all later loading, leaving the remaining
			// array slots null.
			uiImages[3] = Image.createImage(menuData,459,3306);
			System.gc();

			int fontByte;
			stream = getClass().getResourceAsStream("/font.aga");
			glyphOutput = new ByteArrayOutputStream();
			while((fontByte = stream.read()) != -1)
				glyphOutput.write(fontByte);
			stream.close();
			byte[] fontData = glyphOutput.toByteArray();

			fontImages[0] = Image.createImage(fontData,0,141);
			fontImages[1] = Image.createImage(fontData,141,141);
			fontImages[2] = Image.createImage(fontData,282,143);
			fontImages[3] = Image.createImage(fontData,425,141);
			fontImages[4] = Image.createImage(fontData,566,143);
			fontImages[5] = Image.createImage(fontData,709,140);
			fontImages[6] = Image.createImage(fontData,849,143);
			fontImages[7] = Image.createImage(fontData,992,123);
			fontImages[8] = Image.createImage(fontData,1115,140);
			fontImages[9] = Image.createImage(fontData,1255,143);
			fontImages[10] = Image.createImage(fontData,1398,142);
			fontImages[11] = Image.createImage(fontData,1540,142);
			fontImages[12] = Image.createImage(fontData,1682,124);
			fontImages[13] = Image.createImage(fontData,1806,140);
			fontImages[14] = Image.createImage(fontData,1946,144);
			fontImages[15] = Image.createImage(fontData,2090,142);
			fontImages[16] = Image.createImage(fontData,2232,141);
			fontImages[17] = Image.createImage(fontData,2373,140);
			fontImages[18] = Image.createImage(fontData,2513,141);
			fontImages[19] = Image.createImage(fontData,2654,140);
			fontImages[20] = Image.createImage(fontData,2794,144);
			fontImages[21] = Image.createImage(fontData,2938,144);
			fontImages[22] = Image.createImage(fontData,3082,143);
			fontImages[23] = Image.createImage(fontData,3225,123);
			fontImages[24] = Image.createImage(fontData,3348,138);
			fontImages[25] = Image.createImage(fontData,3486,141);
			fontImages[26] = Image.createImage(fontData,3627,132);
			fontImages[27] = Image.createImage(fontData,3759,129);
			fontImages[28] = Image.createImage(fontData,3888,137);
			fontImages[29] = Image.createImage(fontData,4025,138);
			fontImages[30] = Image.createImage(fontData,4163,138);
			System.gc();
		}
		catch(Exception ex) {}

		// If this fails, the defaults set above stay in force.
		loadSettings();

		try
		{
			thread = new Thread(this);
			thread.start();
		}
		catch (Exception ex) {}
	}

	/**
	 * Frees the intro images before building the game scene, which reuses the font and digit
	 * images.
	 */
	private void createGame()
	{
		logoImages[9] = logoImages[8] = logoImages[7] = logoImages[6] = logoImages[5] =
		logoImages[4] = logoImages[3] = logoImages[2] = logoImages[1] = logoImages[0] = null;
		logoImages = null;
		splash = null;
		System.gc();
		game = new GameScene(midlet,this,fontImages,digitImages);
	}

	/**
	 * Keys are handled per screen. Up and down move a cursor within bounds, the select keys act on
	 * the current item, and pound or -7 goes back. Screens 5 and 6 ignore keys.
	 */
	public final void keyPressed(int keyCode){
		switch (screen)
		{
			case 0:
				switch (keyCode)
				{
					case KEY_NUM2:
					case -1:
						if (menuIndex > 0)
						{
							// Moves in 12-pixel steps to match the row spacing used by paint.
							menuCursorY -= 12;
							--menuIndex;
							repaint();
							System.gc();
						}
						break;
					case KEY_NUM8:
					case -2:
						if (menuIndex < 4)
						{
							menuCursorY += 12;
							++menuIndex;
							repaint();
							System.gc();
						}
						break;
				}

				switch (keyCode)
				{
					case KEY_NUM5:
					case -6:
					case -5:
					case KEY_STAR:
						switch (menuIndex)
						{
							case 0:
								// Stops the menu music and sets loaded false. The next paint of
								// screen 5 then shows the loading text and restarts the repaint
								// thread.
								screen = 5;
								loaded = false;
								if(music != null)
								{
									try
									{
										music.stop();
									}
									catch(Exception ex){}
								}
								repaint();
								break;

							case 1:
								screen = 1;
								repaint();
								break;

							case 2:
								screen = 2;
								repaint();
								break;

							case 3:
								screen = 3;
								repaint();
								break;

							case 4:
								screen = 4;
								repaint();
								break;
						}
						break;
				}

				switch (keyCode)
				{
					// On the main menu, back leaves this canvas through the midlet after stopping
					// the menu music.
					case KEY_POUND:
					case -7:
						if (music != null)
						{
							try
							{
								music.stop();
							}
							catch (Exception ex){}
						}
						midlet.showMenu();
						break;
				}
				break;

			case 1:
				switch (keyCode)
				{
					case KEY_NUM2:
					case -1:
						if (optionsIndex > 0)
						{
							optionsCursorY -= 12;
							--optionsIndex;
							repaint();
						}
						break;
					case KEY_NUM8:
					case -2:
						if (optionsIndex < 2)
						{
							optionsCursorY += 12;
							++optionsIndex;
							repaint();
						}
						break;
				}

				switch (keyCode)
				{
					case KEY_NUM5:
					case KEY_STAR:
					case -6:
					case -5:
						switch (optionsIndex)
						{
							case 0:
								// Turning music off stops playback. Turning it on only sets the
								// flag; in this class playback starts only at intro frame 18.
								if (musicOn)
								{
									musicOn = false;
									if (music != null)
									{
										try
										{
											music.stop();
										}
										catch (Exception e){}
									}
								}
								else
									musicOn = true;
								break;

							case 1:
								if (soundOn)
									soundOn = false;
								else
									soundOn = true;
								break;

							case 2:
								if (vibraOn)
									vibraOn = false;
								else
									vibraOn = true;
								break;
						}
						// Every toggle repaints and rewrites the whole record store at once.
						repaint();
						saveSettings();
						break;
				}
				break;
		}

		// Checked after the per-screen switch, so KEY_POUND or -7 returns any of
		// screens 1–4 to the main menu with the cursor back on the first item.
		if (screen > 0 && screen < 5)
		{
			switch (keyCode)
			{
				case KEY_POUND:
				case -7:
					screen = 0;
					menuIndex = 0;
					menuCursorY = 140;
					repaint();
					break;
			}
		}
	}

	/**
	 * All text goes through the same loop: each character's alphabet index picks a glyph at x
	 * offset + posX, and posX grows by 6 per matched character. For example, "play" draws p, l, a,
	 * y at x 102, 108, 114 and 120.
	 */
	public final void paint(Graphics graphics)
	{
		switch(screen)
		{
			case 0:
				graphics.drawImage(uiImages[3],0,0,anchor);

				int posX = 0,posY = 140;
				// Five rows from y 140 to 188, in the same order as menuIndex 0 to 4.
				String[] texts = new String[]{"play","options","controls","help","about"};
				for (int i = 0; i < texts.length; i++)
				{
					for (int j = 0; j < texts[i].length(); j++)
					{
						char ch = texts[i].charAt(j);
						for (int k = 0; k < alphabet.length; k++)
						{
							if (ch == alphabet[k])
							{
								if (ch != ' ') graphics.drawImage(fontImages[k],posX + 102,posY,anchor);
								posX += 6;
							}
						}
					}
					posY += 12;
					posX = 0;
				}

				graphics.drawImage(uiImages[0],88,menuCursorY,anchor);

				posX = 0;
				// The '*' and '#' here are glyphs from alphabet, not key input.
				String message = "select*";
				for(int i = 0;i < message.length();i++)
				{
					char ch = message.charAt(i);
					for(int j = 0;j < alphabet.length;j++)
					{
						if(ch == alphabet[j])
						{
							if(ch != ' ') graphics.drawImage(fontImages[j],posX + 2,310,anchor);
							posX += 6;
						}
					}
				}

				posX = 0;
				// Starts at x 207. Five characters at 6 pixels each end at x 237, inside the
				// 240-pixel width.
				message = "quit#";
				for(int i = 0;i < message.length();i++)
				{
					char ch = message.charAt(i);
					for(int j = 0;j < alphabet.length;j++)
					{
						if(ch == alphabet[j])
						{
							if(ch != ' ') graphics.drawImage(fontImages[j],posX + 207,310,anchor);
							posX += 6;
						}
					}
				}
				break;

			case 1:
				graphics.drawImage(uiImages[3],0,0,anchor);

				posX = 0;
				posY = 164;
				texts = new String[]{"music","sound","vibra"};
				for (int i = 0; i < texts.length; i++)
				{
					for (int j = 0; j < texts[i].length(); j++)
					{
						char ch = texts[i].charAt(j);
						for (int k = 0; k < alphabet.length; k++)
						{
							if (ch == alphabet[k])
							{
								if (ch != ' ') graphics.drawImage(fontImages[k],posX + 102,posY,anchor);
								posX += 6;
							}
						}
					}
					posY += 12;
					posX = 0;
				}

				// The mark images sit at x 136 on rows 164, 176 and 188, matching the text rows
				// and optionsCursorY.
				if(musicOn) graphics.drawImage(uiImages[1],136,164,anchor);
				else graphics.drawImage(uiImages[2], 136,164,anchor);

				if(soundOn) graphics.drawImage(uiImages[1],136,176,anchor);
				else graphics.drawImage(uiImages[2],136,176,anchor);

				if(vibraOn) graphics.drawImage(uiImages[1],136,188,anchor);
				else graphics.drawImage(uiImages[2], 136,188,anchor);

				graphics.drawImage(uiImages[0],88,optionsCursorY,anchor);

				posX = 0;
				message = "select*";
				for(int i = 0;i < message.length();i++)
				{
					char ch = message.charAt(i);
					for(int j = 0;j < alphabet.length;j++)
					{
						if(ch == alphabet[j])
						{
							if(ch != ' ') graphics.drawImage(fontImages[j],posX + 2,310,anchor);
							posX += 6;
						}
					}
				}

				posX = 0;
				message = "back#";
				for(int i = 0;i < message.length();i++)
				{
					char ch = message.charAt(i);
					for(int j = 0;j < alphabet.length;j++)
					{
						if(ch == alphabet[j])
						{
							if(ch != ' ') graphics.drawImage(fontImages[j],posX + 207,310,anchor);
							posX += 6;
						}
					}
				}
				break;

			// Labels start at y 134. The first row starts at x 86, and later rows are indented 15
			// pixels so a key digit can sit at x 86 in front of them. For example, "- up" starts
			// at x 101 with digit 2 at x 86.
			case 2:
				graphics.drawImage(uiImages[3],0,0,anchor);

				posX = 0;
				posY = 86;
				int posY2 = 134;
				texts = new String[]{"joystick or:","- up","- down","- right","- left","- menu"};
				for (int i = 0; i < texts.length; i++)
				{
					for (int j = 0; j < texts[i].length(); j++)
					{
						char ch = texts[i].charAt(j);
						for (int k = 0; k < alphabet.length; k++)
						{
							if (ch == alphabet[k])
							{
								if (ch != ' ') graphics.drawImage(fontImages[k],posX + 86,posY2,anchor);
								posX += 6;
							}
						}
					}
					posY2 += 12;
					// строки после первой выводятся с отступом
					posX = 15;
				}

				posX = 0;
				posY2 = 134;
				// The blank first entry lines the digits up with the labels, so row i's digit
				// shares row i's y. A space matches no digit and draws nothing.
				texts = new String[]{" ","2","8","6","4","0"};
				for (int i = 0; i < texts.length; i++)
				{
					for (int j = 0; j < texts[i].length(); j++)
					{
						char ch = texts[i].charAt(j);
						for (int k = 0; k < digits.length; k++)
						{
							if (ch == digits[k])
							{
								if (ch != ' ') graphics.drawImage(digitImages[k],posX + 86,posY2,anchor);
								posX += 6;
							}
						}
					}
					posY2 += 12;
					posX = 0;
				}

				posX = 0;
				message = "back#";
				for(int i = 0;i < message.length();i++)
				{
					char ch = message.charAt(i);
					for(int j = 0;j < alphabet.length;j++)
					{
						if(ch == alphabet[j])
						{
							if(ch != ' ') graphics.drawImage(fontImages[j],posX + 207,310,anchor);
							posX += 6;
						}
					}
				}
				break;

			case 3:
				graphics.drawImage(uiImages[3],0,0,anchor);

				posX = 0;
				posY = 0;
				posY2 = 135;
				// Six lines at x 76, starting at y 135 and 12 pixels apart.
				texts = new String[]{"try to put","red and blue","balls","on yellow","squares","simultaneously"};
				for (int i = 0; i < texts.length; i++)
				{
					for (int j = 0; j < texts[i].length(); j++)
					{
						char ch = texts[i].charAt(j);
						for (int k = 0; k < alphabet.length; k++)
						{
							if (ch == alphabet[k])
							{
								if (ch != ' ') graphics.drawImage(fontImages[k],posX + 76,posY2,anchor);
								posX += 6;
							}
						}
					}
					posY2 += 12;
					posX = 0;
				}

				posX = 0;
				message = "back#";
				for(int i = 0;i < message.length();i++)
				{
					char ch = message.charAt(i);
					for(int j = 0;j < alphabet.length;j++)
					{
						if(ch == alphabet[j])
						{
							if(ch != ' ') graphics.drawImage(fontImages[j],posX + 207,310,anchor);
							posX += 6;
						}
					}
				}
				break;

			case 4:
				graphics.drawImage(uiImages[3],0,0,anchor);

				posX = 0;
				posY = 0;
				posY2 = 135;
				texts = new String[]{"mazeness","version 1.0","j.doe","r.roe","m.moe","example games"};
				for (int i = 0; i < texts.length; i++)
				{
					for (int j = 0; j < texts[i].length(); j++)
					{
						char ch = texts[i].charAt(j);
						for (int k = 0; k < alphabet.length; k++)
						{
							if (ch == alphabet[k])
							{
								if (ch != ' ') graphics.drawImage(fontImages[k],posX + 76,posY2,anchor);
								posX += 6;
							}
						}
					}
					posY2 += 12;
					posX = 0;
				}

				graphics.drawImage(digitImages[2],143,195,anchor);
				graphics.drawImage(digitImages[0],150,195,anchor);
				graphics.drawImage(digitImages[0],157,195,anchor);
				graphics.drawImage(digitImages[5],164,195,anchor);

				// Drawn separately because the alphabet lookup skips digits. The "1" and "0" of
				// the second row at y 147 (135 + 12) are placed here by fixed coordinates.
				graphics.drawImage(digitImages[1],121,147,anchor);
				graphics.drawImage(digitImages[0],131,147,anchor);

				posX = 0;
				message = "back#";
				for(int i = 0;i < message.length();i++)
				{
					char ch = message.charAt(i);
					for(int j = 0;j < alphabet.length;j++)
					{
						if(ch == alphabet[j])
						{
							if(ch != ' ') graphics.drawImage(fontImages[j],posX + 207,310,anchor);
							posX += 6;
						}
					}
				}
				break;

			// The first paint after play draws the loading text and restarts the thread, which
			// ended when the intro stopped. Frame counts up from 0, so startLevel runs on the
			// fifth paint, about four delays later.
			case 5:
				if (!loaded)
				{
					graphics.drawImage(uiImages[3],0,0,anchor);

					posX = 0;
					posY = 0;
					posY2 = 135;
					message = "loading";
					for (int i = 0; i < message.length(); i++)
					{
						char ch = message.charAt(i);
						for (int j = 0; j < alphabet.length; j++)
						{
							if (ch == alphabet[j])
							{
								if (ch != ' ') graphics.drawImage(fontImages[j],posX + 96,164,anchor);
								posX += 6;
							}
						}
					}

					// Must be set before the new thread starts, or its loop would exit at once.
					running = true;
					try
					{
						thread = new Thread(this);
						thread.start();
					}
					catch (Exception ex) {}
					frame = 0;
					loaded = true;
				}
				if (frame == 4)
				{
					startLevel();
				}
				frame++;
				break;

			// Frame 0 clears the screen to a solid colour. Each later frame up to 12 draws one
			// more piece on top without clearing, so the pieces build up. Frame 14 draws the
			// splash, and frames 13 and 15 to 17 draw nothing.
			case 6:
				switch(frame)
				{
					case 0:
						graphics.setColor(0x6ca6d1);
						graphics.fillRect(0,0,width,height);
						graphics.drawImage(logoImages[0],67,137,anchor);
						break;

					case 1:
						graphics.drawImage(logoImages[4],67,185,anchor);
						break;

					case 2:
						graphics.drawImage(logoImages[5],75,186,anchor);
						break;

					case 3:
						graphics.drawImage(logoImages[7],86,185,anchor);
						break;

					case 4:
						graphics.drawImage(logoImages[3],96,186,anchor);
						break;

					case 5:
						graphics.drawImage(logoImages[6],107,186,anchor);
						break;

					case 6:
						graphics.drawImage(logoImages[1],117,186,anchor);
						break;

					case 7:
						graphics.drawImage(logoImages[2],129,186,anchor);
						break;

					case 8:
						graphics.drawImage(logoImages[7],140,185,anchor);
						break;

					case 9:
						graphics.drawImage(logoImages[4],151,185,anchor);
						break;

					case 10:
						graphics.drawImage(logoImages[8],159,186,anchor);
						break;

					case 11:
						graphics.drawImage(logoImages[3],170,186,anchor);
						break;

					case 12:
						graphics.drawImage(logoImages[9],97,167,anchor);
						break;

					case 14:
						try
						{
							// Loaded from a resource here, not in the constructor; a failure just
							// skips this frame's drawing.
							splash = Image.createImage("/splash.aga");
							graphics.drawImage(splash,0,0,anchor);
						}
						catch(Exception ex) {}
						break;

					case 18:
						if (musicOn)
						{
							try
							{
								music.start();
							}
							catch (Exception ex) {}
						}
						// createGame drops the logo images, so screen leaves 6 here and this
						// sequence is not painted again.
						createGame();
						screen = 0;
						// The menu repaints on each key, so the loop ends here with one last
						// repaint that shows the menu.
						running = false;
						repaint();
						break;

					case 19:
						running = false;
						break;
				}
				frame++;
				break;
		}
	}

	/**
	 * Record IDs 1 to 3 each hold one boolean. One 50-byte buffer is reused: getRecord fills it
	 * from offset 0, and reset rewinds the stream to the start, so each readBoolean reads the
	 * first byte of the current record. If the store failed to open, store is null, the exception
	 * is caught and the defaults remain. Records beyond 3 are read but ignored.
	 */
	private void loadSettings()
	{
		try
		{
			store = RecordStore.openRecordStore(recordStoreName,true);
		}
		catch (Exception ex) {}
		try
		{
			byte[] bytes = new byte[50];
			ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
			DataInputStream dataInput = new DataInputStream(byteInput);
			// Record store IDs start at 1, and saveSettings recreates the store each time, so the
			// three records get IDs 1, 2 and 3.
			for (int i = 1; i <= store.getNumRecords();i++)
			{
				store.getRecord(i,bytes,0);
				boolean value = dataInput.readBoolean();
				switch (i)
				{
					case 1:
						if (value) musicOn = true;
						else musicOn = false;
						break;
					case 2:
						if (value) soundOn = true;
						else soundOn = false;
						break;
					case 3:
						if (value) vibraOn = true;
						else vibraOn = false;
						break;
				}
				byteInput.reset();
			}
			byteInput.close();
			dataInput.close();
		}
		catch (Exception ex) {}
		try
		{
			store.closeRecordStore();
		}
		catch (Exception ex) {}
	}

	/**
	 * Requests a full-screen repaint each tick. paint itself advances frame and decides when to
	 * set running false, which ends this loop.
	 */
	public final void run()
	{
		try
		{
			while (running)
			{
				repaint(0,0,width,height);
				Thread.sleep(frameDelay);
			}
		}
		catch (Exception ex){}
	}

	/**
	 * Releases the menu player, prepares the game music and starts the game at level 0 on the
	 * display. Setting screen to 0 means this canvas shows the main menu if shown again, and
	 * clearing running stops the loading thread.
	 */
	private void startLevel()
	{
		try
		{
			if(music != null)
			{
				music.stop();
				music.realize();
				music.deallocate();
				// Set to null so later menu actions that check music for null skip it.
				music = null;
				gameMusic.prefetch();
			}
		}
		catch (Exception ex){}

		// Passes the current vibra and sound flags; toggling them later in options does not reach
		// this running game through this call.
		game.startGame(0,vibraOn,soundOn,gameMusic);
		Mazeness.display.setCurrent(game);
		screen = 0;
		running = false;
	}

	/**
	 * Deletes and recreates the store so the three flags always land in records 1, 2 and 3, in the
	 * order loadSettings expects.
	 */
	private void saveSettings()
	{
		settingFlags[0] = musicOn;
		settingFlags[1] = soundOn;
		settingFlags[2] = vibraOn;
		try
		{
			RecordStore.deleteRecordStore(recordStoreName);
		}
		catch (Exception ex) {}
		try
		{
			store = RecordStore.openRecordStore(recordStoreName,true);
		}
		catch (Exception ex) {}
		try
		{
			ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(arrayOutput);
			for (int i = 0;i < settingFlags.length;i++)
			{
				// writeBoolean writes one byte, and reset empties the buffer, so each record holds
				// exactly that flag's single byte.
				dataOutput.writeBoolean(settingFlags[i]);
				dataOutput.flush();
				byte[] bytes = arrayOutput.toByteArray();
				store.addRecord(bytes,0,bytes.length);
				arrayOutput.reset();
			}
			arrayOutput.close();
			dataOutput.close();
		}
		catch (Exception ex) {}
		try
		{
			store.closeRecordStore();
		}
		catch (Exception ex) {}
	}
}
