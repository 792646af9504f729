/*
 * Runs a two-ball maze game on a full-screen MIDP canvas. loadLevel reads a 15 by 8 grid from a
 * level resource, paints the static background, tiles, walls and HUD into an offscreen image once,
 * and places both balls on their start cells. The thread started by startGame calls repaint every
 * 50 ms, and each paint both advances and draws the game: it copies the offscreen image, steps
 * both balls in the direction keyPressed set, checks walls, holes and goals, then draws the goal
 * markers and balls on top. A ball that lands on a type 0 cell plays a four-frame fall, after
 * which resetLevel puts both balls back on their starts; both balls on their goals load the next
 * level. The constructor must run first, since it creates the images and the offscreen buffer that
 * loadLevel draws into.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * run only requests repaints and reads running, so level and movement state is changed only from
 * keyPressed, keyReleased and paint, and through the loadLevel and resetLevel calls that they and
 * startGame make.
 */
public final class GameScene extends Canvas implements Runnable {

    // =====================
    // Constants
    // =====================
    private static final int COLS = 15;
    /**
     * 15 columns of 16 px span 240 px, the full buffer width, and 8 rows span 128 px, from y 98
     * down to 226.
     */
    private static final int ROWS = 8;
    /**
     * Also the pixel count of one step: paint commits a grid move when a ball's step counter
     * reaches this value, and resetLevel converts cells to pixels with it.
     */
    private static final int TILE_SIZE = 16;

    /**
     * Shared y of the status bar images and the level text drawn by loadLevel, below the 226 px
     * bottom of the maze.
     */
    private static final int HUD_Y = 252;

    private Mazeness midlet;
    /**
     * Shown by key 0; the switch goes through the static Mazeness.display.
     */
    private MenuCanvas menuScreen;

    /**
     * Holds only the level's static picture (background, level number, tiles, walls, HUD text) and
     * is rebuilt by loadLevel; balls and markers are drawn over a fresh copy in each paint, so
     * moving balls leave no trail.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    private Thread gameThread;
    /**
     * Read by run's loop; key 0 clears it and startGame sets it again before starting a new
     * thread.
     */
    private boolean running = true;

    private int screenWidth = 240;
    private int screenHeight = 320;

    /**
     * Game action of the latest key press; keyPressed tests it alongside the raw number codes, so
     * both the direction pad and keys 2, 4, 6 and 8 steer.
     */
    private int gameAction;
    /**
     * Left edge of column 0 in pixels; loadLevel returns cursorX to it after each row, and
     * resetLevel adds it to column times TILE_SIZE.
     */
    private int mapOriginX = 0;

    // =====================
    // Map data
    // [row][col][layer]
    // layer 0 = tile type
    // layer 1 = walls
    // =====================
    private int[][][] cells;

    /**
     * Drawing cursor for loadLevel's two passes over the grid; each pass moves it one tile per
     * cell and per row and puts it back at the origin when done.
     */
    private int cursorX = 0;
    /**
     * 98 px is the top of row 0. The same 18 + 80 appears in loadLevel's resets and in resetLevel,
     * and all of them must stay equal or the balls are drawn off their tiles; row 2, for example,
     * gives 98 + 2 * 16 = 130.
     */
    private int cursorY = 80 + 18;

    // Movement control
    private boolean rightHeld, leftHeld, upHeld, downHeld;
    /**
     * Direction each ball is asked to go; keyPressed sets the same one for both balls, and paint
     * clears it when the ball stops. The held flags above are set alongside and cleared by
     * keyReleased, and paint lets a ball roll on past a tile only while its held flag is still
     * set.
     */
    private boolean p1Right, p1Left, p1Up, p1Down;
    /**
     * Player 2's flags mirror player 1's but are cleared separately, so one ball can stop against
     * a wall while the other keeps going.
     */
    private boolean p2Right, p2Left, p2Up, p2Down;

    // Player positions
    private int player1X, player1Y;
    /**
     * Pixel top-left of each ball. paint moves it by moveAmount during a step, so it runs ahead of
     * the grid cell until the step reaches TILE_SIZE.
     */
    private int player2X, player2Y;

    // Player frames (0–3)
    private int player1Frame = 0;
    /**
     * Index into playersRight and playersLeft. It is 0 while on the grid, and 1 to 3 play in order
     * while the ball sits on a type 0 cell; resetLevel then returns it to 0.
     */
    private int player2Frame = 0;

    // Grid positions
    private int player1Col, player1Row;
    /**
     * Copied from the cells of type 2 (player 1) and type 4 (player 2) that loadLevel finds
     * scanning row by row; resetLevel rebuilds both grid and pixel positions from them.
     */
    private int player1StartCol, player1StartRow;
    private int player2StartCol, player2StartRow;
    /**
     * Cell each ball stands on. It changes only when a step completes, so during a move it still
     * names the cell being left, and paint's wall, goal and hole checks use that cell.
     */
    private int player2Col, player2Row;

    // Pixels moved towards the next tile
    private int player1Step = 0;
    private int player2Step = 0;

    // Level index
    private int currentLevel = 0;

    /**
     * 2 px per frame gives 8 frames per 16 px tile, about 400 ms at the 50 ms loop. The value must
     * divide TILE_SIZE because arrival is tested with == TILE_SIZE.
     */
    private int moveAmount = 2;

    // Collision resolution flags
    private boolean p1CanRight, p1CanLeft, p1CanUp, p1CanDown;
    /**
     * paint sets these when the walls let a ball start or continue in its direction. While any of
     * the eight is true, keyPressed ignores the direction keys.
     */
    private boolean p2CanRight, p2CanLeft, p2CanUp, p2CanDown;

    // End-of-level detection
    private boolean player1OnGoal = false;
    /**
     * paint recomputes these from tile type 3 (player 1) and type 5 (player 2). They pick which
     * marker image is drawn, and both being true together triggers the next level.
     */
    private boolean player2OnGoal = false;

    // Images
    private Image[] playersRight = new Image[4];
    /**
     * Player 1 is drawn from playersRight and player 2 from playersLeft, each indexed by its own
     * frame.
     */
    private Image[] playersLeft = new Image[4];
    /**
     * Index 0 is the floor and 3 the goal tile. loadLevel draws 1 at a cell's left or right edge
     * and 2 at its top or bottom edge.
     */
    private Image[] tileImages = new Image[4];
    /**
     * Entries 0 and 1 are the off-goal and on-goal markers drawn by paint, 2 and 3 are status bar
     * pieces, and 4 is drawn first at the origin by loadLevel under everything else.
     */
    private Image[] hudElements = new Image[5];
    private Image[] fontSprites = new Image[31];
    /**
     * Replaced by the constructor's argument; loadLevel draws digit d of the level number from
     * digitSprites[d].
     */
    private Image[] digitSprites = new Image[10];

    // Audio
    private Player musicPlayer;

    // Vibrator
    private boolean vibrated = false;
    /**
     * Both are set by startGame. Vibration applies only to falls, and music only to the load that
     * follows a completed level.
     */
    private boolean vibrationEnabled = true;
    private boolean musicEnabled = true;

    // Anchor for Canvas drawing
    private int ANCHOR_TL = Graphics.TOP | Graphics.LEFT;

    /**
     * paint sets this when both balls reach their goals; loadLevel starts the music only when this
     * and musicEnabled are both true, and clears it there.
     */
    private boolean levelCompleted = false;

    // Set once a level has finished loading
    private boolean levelReady = false;

    // Bitmap font charset
    private char[] fontCharset
            = "abcdefghijklmnopqrstuvwxyz:.-*# ".toCharArray();

    // =====================
    // Constructor
    // =====================
    public GameScene(Mazeness midlet,
            MenuCanvas menuScreen,
            Image[] fontSprites,
            Image[] digitSprites) {

        // 8 x 15 cells with 2 layers, the sizes loadLevel's read loops use, so changing ROWS or
        // COLS needs new level files.
        this.cells = new int[ROWS][COLS][2];

        this.midlet = midlet;
        this.menuScreen = menuScreen;

        // Both arrays are kept as the caller passed them, by reference, replacing the empty arrays
        // made at the field declarations.
        this.fontSprites = fontSprites;
        this.digitSprites = digitSprites;

        // Enable full-screen mode
        setFullScreenMode(true);

        // Load player & tile art
        try {
            // Reads the whole resource into memory one byte at a time, so the images can be cut
            // out of one array by offset and length.
            int nRead = 0;
            // getResourceAsStream gives null for a missing resource, so is.read() then throws, and
            // the catch below leaves these image slots null.
            InputStream is = getClass().getResourceAsStream("/g.aga");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((nRead = is.read()) != -1) {
                baos.write(nRead);
            }
            is.close();
            byte imageData[] = baos.toByteArray();
            // Each image is decoded from its own slice of imageData, given as a start offset and a
            // byte length.
            playersRight[0] = Image.createImage(imageData, 0, 240);
            playersRight[1] = Image.createImage(imageData, 240, 198);
            playersRight[2] = Image.createImage(imageData, 438, 142);
            // playersRight[3] and playersLeft[3] are cut from the same slice, so the last fall
            // frame looks the same for both balls.
            playersRight[3] = Image.createImage(imageData, 1618, 107);

            playersLeft[0] = Image.createImage(imageData, 580, 240);
            playersLeft[1] = Image.createImage(imageData, 820, 196);
            playersLeft[2] = Image.createImage(imageData, 1016, 146);
            playersLeft[3] = Image.createImage(imageData, 1618, 107);

            // BG tiles
            tileImages[0] = Image.createImage(imageData, 1162, 136);
            tileImages[1] = Image.createImage(imageData, 1298, 92);
            tileImages[2] = Image.createImage(imageData, 1390, 92);
            tileImages[3] = Image.createImage(imageData, 1482, 136);

            System.gc(); // Request garbage collection
        } catch (Exception e) {
            System.out.println("here cast");
        }
        // load game menu art
        try {
            int nRead = 0;
            // Same whole-file read as above, this time for the markers, the status bar pieces and
            // the background.
            InputStream is = getClass().getResourceAsStream("/gm.aga");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((nRead = is.read()) != -1) {
                baos.write(nRead);
            }
            is.close();
            byte hudData[] = baos.toByteArray();
            hudElements[0] = Image.createImage(hudData, 0, 152);
            hudElements[1] = Image.createImage(hudData, 152, 157);
            hudElements[2] = Image.createImage(hudData, 309, 142);
            hudElements[3] = Image.createImage(hudData, 451, 143);
            // The largest slice; loadLevel draws it at the origin before anything else on each
            // level.
            hudElements[4] = Image.createImage(hudData, 594, 4265);

            System.gc(); // Request garbage collection
        } catch (Exception e) {
            System.out.println("here g_menu");
        }

        // Created after the images and before any loadLevel call, because loadLevel draws only
        // through bufferGraphics; its 240 by 320 size matches screenWidth and screenHeight.
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
    }

    // =====================
    // KeyHandler
    // =====================
    public final void keyPressed(int keyCode) {
        // Stored before the checks below so the direction tests can match either a game action or
        // a raw number key.
        gameAction = getGameAction(keyCode);

        // Key 0 stops the music and the game thread and shows the menu; startGame starts a new one.
        if (keyCode == KEY_NUM0) {
            // run sees this after its current sleep and ends, so no further repaints are requested
            // and the balls stop advancing.
            running = false;
            if (musicPlayer != null) {
                try {
                    musicPlayer.stop();
                } catch (Exception ex) {
                }
            }
            Mazeness.display.setCurrent(menuScreen);
        }

        // Prev level
        if (keyCode == KEY_STAR || keyCode == -6) {
            // Only act once the current level has finished loading
            if (levelReady) {
                // Cleared first; loadLevel sets it again when it finishes, so a level switch is
                // accepted only once a level has fully loaded.
                levelReady = false;

                // Levels run from 0 to 11 and wrap, so from 0 this key goes to 11.
                if (currentLevel > 0) {
                    currentLevel--;
                    loadLevel();
                } else {
                    currentLevel = 11;
                    loadLevel();
                }
            }
        }

        // Next level
        if (keyCode == KEY_POUND || keyCode == -7) {
            if (levelReady) {
                levelReady = false;

                // From 11 this key wraps to 0; for example, 10 goes to 11 and 11 goes to 0.
                if (currentLevel < 11) {
                    currentLevel++;
                    loadLevel();
                } else {
                    currentLevel = 0;
                    loadLevel();
                }
            }
        }

        // Move only if neither player is moving
        if (!p1CanRight && !p1CanLeft && !p1CanUp && !p1CanDown
                && !p2CanRight && !p2CanLeft && !p2CanUp && !p2CanDown) {

            // Input is taken only while every can-flag is false. A can-flag stays true until its
            // step reaches a tile boundary, so a new direction never starts mid-tile. Both players
            // always receive the same direction. A ball stopped by the grid's edge keeps its
            // direction flag, so every flag is dropped before the new direction is set.
            p1Right = p1Left = p1Up = p1Down = p2Right = p2Left = p2Up = p2Down = false;
            if (gameAction == Canvas.RIGHT || keyCode == KEY_NUM6) {
                p1Right = true;
                p2Right = true;
                // The held flag lets paint keep the ball rolling past each tile boundary until
                // keyReleased clears it.
                rightHeld = true;
            }

            if (gameAction == Canvas.LEFT || keyCode == KEY_NUM4) {
                p1Left = true;
                p2Left = true;
                leftHeld = true;
            }

            if (gameAction == Canvas.UP || keyCode == KEY_NUM2) {
                p1Up = true;
                p2Up = true;
                upHeld = true;
            }

            if (gameAction == Canvas.DOWN || keyCode == KEY_NUM8) {
                p1Down = true;
                p2Down = true;
                downHeld = true;
            }
        }
    }

    /**
     * Any release clears all four held flags, not just the released key's, so each moving ball
     * stops at its next tile boundary.
     */
    public final void keyReleased(int keyCode) {
        rightHeld = leftHeld = upHeld = downHeld = false;
    }

    // =====================
    // Rendering
    // =====================
    public final void paint(Graphics g) {
        // The offscreen background goes first; movement is then updated, and the markers and balls
        // are drawn over it, so each frame shows this paint's new positions.
        g.drawImage(buffer,
                0,
                0,
                ANCHOR_TL);

        // ===== PLAYER MOVEMENT =====
        if (cells[player1Row][player1Col][0] > 0) { // is Grid position
            // Move Left
            if (p1Left && player1Col > 0) {
                // Every movement below, player 2's included, runs only while player 1 stands on a
                // cell of type above 0. Left is blocked by this cell's left-wall codes 2, 5, 7 and
                // 9, or by the left neighbour's right-wall codes 1, 6, 8 and 9; loadLevel draws
                // walls from the same codes, so the two must change together. The col > 0 guard
                // keeps col - 1 in range.
                if (cells[player1Row][player1Col][1] != 2
                        && cells[player1Row][player1Col][1] != 5
                        && cells[player1Row][player1Col][1] != 7
                        && cells[player1Row][player1Col][1] != 9
                        && cells[player1Row][player1Col - 1][1] != 1
                        && cells[player1Row][player1Col - 1][1] != 6
                        && cells[player1Row][player1Col - 1][1] != 8
                        && cells[player1Row][player1Col - 1][1] != 9) {
                    // The test reads only the current cell and its neighbour, which stay fixed
                    // until the step completes, so a move that starts always finishes its tile.
                    p1CanLeft = true;
                } else {
                    p1CanLeft = false;
                }

                if (p1CanLeft) {
                    player1X -= moveAmount;
                    player1Step += moveAmount;

                    // player1Step is shared by all four directions and counts 2, 4 … 14, then 16
                    // commits the grid change. The == TILE_SIZE test only works because moveAmount
                    // divides TILE_SIZE.
                    if (player1Step == TILE_SIZE) { // reached new grid
                        // The column changes only here, at 16 px, so mid-step the ball still
                        // counts as standing on the old cell; from col 5, for example, eight
                        // paints of 2 px reach col 4.
                        player1Col--;
                        player1Step = 0;

                        // If the key is still held, the can-flag stays true and the next paint
                        // starts another tile; otherwise both flags drop and keyPressed accepts
                        // input again.
                        if (!leftHeld) {
                            p1Left = false;
                            p1CanLeft = false;
                        }
                    }
                } else {
                    // Blocked: the request is dropped and the step cleared, and since the can-flag
                    // is already false, keyPressed takes a new direction.
                    p1Left = false;
                    player1Step = 0;
                }
            }
            // Move Left
            if (p2Left && player2Col > 0) {
                // Player 2 follows the same rules on its own cell and step counter and moves only
                // if its own path is open, so the two balls can drift apart.
                if (cells[player2Row][player2Col][1] != 2
                        && cells[player2Row][player2Col][1] != 5
                        && cells[player2Row][player2Col][1] != 7
                        && cells[player2Row][player2Col][1] != 9
                        && cells[player2Row][player2Col - 1][1] != 1
                        && cells[player2Row][player2Col - 1][1] != 6
                        && cells[player2Row][player2Col - 1][1] != 8
                        && cells[player2Row][player2Col - 1][1] != 9) {
                    p2CanLeft = true;
                } else {
                    p2CanLeft = false;
                }

                if (p2CanLeft) {
                    player2X -= moveAmount;
                    player2Step += moveAmount;

                    if (player2Step == TILE_SIZE) { // reached new grid
                        player2Col--;
                        player2Step = 0;
                        if (!leftHeld) {
                            p2Left = false;
                            p2CanLeft = false;
                        }
                    }
                } else {
                    p2Left = false;
                    player2Step = 0;
                }
            }
            // Move Right
            if (p1Right && player1Col < COLS - 1) {
                // Right is blocked by this cell's codes 1, 6, 8 and 9, or by the right neighbour's
                // 2, 5, 7 and 9, mirroring the left test; col < COLS - 1 keeps col + 1 in range.
                if (cells[player1Row][player1Col][1] != 1
                        && cells[player1Row][player1Col][1] != 6
                        && cells[player1Row][player1Col][1] != 8
                        && cells[player1Row][player1Col][1] != 9
                        && cells[player1Row][player1Col + 1][1] != 2
                        && cells[player1Row][player1Col + 1][1] != 5
                        && cells[player1Row][player1Col + 1][1] != 7
                        && cells[player1Row][player1Col + 1][1] != 9) {
                    p1CanRight = true;
                } else {
                    p1CanRight = false;
                }

                if (p1CanRight) {
                    player1X += moveAmount;
                    player1Step += moveAmount;

                    if (player1Step == TILE_SIZE) { // reached new grid
                        // Example: from col 3, eight paints of 2 px add 16 to player1X and commit
                        // col 4.
                        player1Col++;
                        player1Step = 0;
                        if (!rightHeld) {
                            p1Right = false;
                            p1CanRight = false;
                        }
                    }
                } else {
                    p1Right = false;
                    player1Step = 0;
                }
            }
            // Move Right
            if (p2Right && player2Col < COLS - 1) {
                if (cells[player2Row][player2Col][1] != 1
                        && cells[player2Row][player2Col][1] != 6
                        && cells[player2Row][player2Col][1] != 8
                        && cells[player2Row][player2Col][1] != 9
                        && cells[player2Row][player2Col + 1][1] != 2
                        && cells[player2Row][player2Col + 1][1] != 5
                        && cells[player2Row][player2Col + 1][1] != 7
                        && cells[player2Row][player2Col + 1][1] != 9) {
                    p2CanRight = true;
                } else {
                    p2CanRight = false;
                }

                if (p2CanRight) {
                    player2X += moveAmount;
                    player2Step += moveAmount;

                    if (player2Step == TILE_SIZE) { // reached new grid
                        player2Col++;
                        player2Step = 0;
                        if (!rightHeld) {
                            p2Right = false;
                            p2CanRight = false;
                        }
                    }
                } else {
                    p2Right = false;
                    player2Step = 0;
                }
            }
            // Move Up
            if (p1Up && player1Row > 0) {
                // Up is blocked by this cell's top-wall codes 3, 6, 7 and 10, or by the upper
                // cell's bottom codes 4, 5, 8 and 10; row > 0 keeps row - 1 in range.
                if (cells[player1Row][player1Col][1] != 3
                        && cells[player1Row][player1Col][1] != 6
                        && cells[player1Row][player1Col][1] != 7
                        && cells[player1Row][player1Col][1] != 10
                        && cells[player1Row - 1][player1Col][1] != 4
                        && cells[player1Row - 1][player1Col][1] != 5
                        && cells[player1Row - 1][player1Col][1] != 8
                        && cells[player1Row - 1][player1Col][1] != 10) {
                    p1CanUp = true;
                } else {
                    p1CanUp = false;
                }

                if (p1CanUp) {
                    player1Y -= moveAmount;
                    player1Step += moveAmount;

                    // Rows count down going up, since row 0 is drawn at the top, at y 98.
                    if (player1Step == TILE_SIZE) { // reached new grid
                        player1Row--;
                        player1Step = 0;
                        if (!upHeld) {
                            p1Up = false;
                            p1CanUp = false;
                        }
                    }
                } else {
                    p1Up = false;
                    player1Step = 0;
                }
            }
            // Move Up
            if (p2Up && player2Row > 0) {
                if (cells[player2Row][player2Col][1] != 3
                        && cells[player2Row][player2Col][1] != 6
                        && cells[player2Row][player2Col][1] != 7
                        && cells[player2Row][player2Col][1] != 10
                        && cells[player2Row - 1][player2Col][1] != 4
                        && cells[player2Row - 1][player2Col][1] != 5
                        && cells[player2Row - 1][player2Col][1] != 8
                        && cells[player2Row - 1][player2Col][1] != 10) {
                    p2CanUp = true;
                } else {
                    p2CanUp = false;
                }

                if (p2CanUp) {
                    player2Y -= moveAmount;
                    player2Step += moveAmount;

                    if (player2Step == TILE_SIZE) { // reached new grid
                        player2Row--;
                        player2Step = 0;
                        if (!upHeld) {
                            p2Up = false;
                            p2CanUp = false;
                        }
                    }
                } else {
                    p2Up = false;
                    player2Step = 0;
                }
            }
            // Move Down
            if (p1Down && player1Row < ROWS - 1) {
                // Down is blocked by this cell's bottom codes 4, 5, 8 and 10, or by the lower
                // cell's top codes 3, 6, 7 and 10; row < ROWS - 1 keeps row + 1 in range.
                if (cells[player1Row][player1Col][1] != 4
                        && cells[player1Row][player1Col][1] != 8
                        && cells[player1Row][player1Col][1] != 5
                        && cells[player1Row][player1Col][1] != 10
                        && cells[player1Row + 1][player1Col][1] != 3
                        && cells[player1Row + 1][player1Col][1] != 6
                        && cells[player1Row + 1][player1Col][1] != 7
                        && cells[player1Row + 1][player1Col][1] != 10) {
                    p1CanDown = true;
                } else {
                    p1CanDown = false;
                }

                if (p1CanDown) {
                    player1Y += moveAmount;
                    player1Step += moveAmount;

                    if (player1Step == TILE_SIZE) { // reached new grid
                        player1Row++;
                        player1Step = 0;
                        if (!downHeld) {
                            p1Down = false;
                            p1CanDown = false;
                        }
                    }
                } else {
                    p1Down = false;
                    player1Step = 0;
                }
            }
            // Move Down
            if (p2Down && player2Row < ROWS - 1) {
                if (cells[player2Row][player2Col][1] != 4
                        && cells[player2Row][player2Col][1] != 8
                        && cells[player2Row][player2Col][1] != 5
                        && cells[player2Row][player2Col][1] != 10
                        && cells[player2Row + 1][player2Col][1] != 3
                        && cells[player2Row + 1][player2Col][1] != 6
                        && cells[player2Row + 1][player2Col][1] != 7
                        && cells[player2Row + 1][player2Col][1] != 10) {
                    p2CanDown = true;
                } else {
                    p2CanDown = false;
                }

                if (p2CanDown) {
                    player2Y += moveAmount;
                    player2Step += moveAmount;

                    if (player2Step == TILE_SIZE) { // reached new grid
                        player2Row++;
                        player2Step = 0;
                        if (!downHeld) {
                            p2Down = false;
                            p2CanDown = false;
                        }
                    }
                } else {
                    p2Down = false;
                    player2Step = 0;
                }
            }
            // END

            // End-of-level detection
            if (cells[player1Row][player1Col][0] == 3) {
                // Checked after this paint's move, so a ball counts as on its goal from the paint
                // that commits the step onto it.
                player1OnGoal = true;
            } else {
                player1OnGoal = false;
            }
        }

        // Type 5 marks player 2's goal; this test runs on every paint, whatever player 1 stands
        // on.
        if (cells[player2Row][player2Col][0] == 5) {
            player2OnGoal = true;
        } else {
            player2OnGoal = false;
        }
        // END

        // Falling off the grid
        if (cells[player1Row][player1Col][0] == 0) {
            // A ball on a type 0 cell advances one fall frame per paint: 0 to 1 with the
            // vibration, 1 to 2, 2 to 3, and on the next paint resetLevel runs. That is four
            // paints, about 200 ms at the 50 ms loop.
            switch (player1Frame) {
                case 0:
                    player1Frame = 1;

                    // Vibrate
                    if (vibrationEnabled && !vibrated) {
                        // vibrated is cleared in resetLevel, so each fall vibrates once even when
                        // both players fall together.
                        try {
                            // vibrate takes milliseconds; the catch stops a failing call from
                            // ending the paint.
                            Mazeness.display.vibrate(250);
                            vibrated = true;
                        } catch (Exception ex) {
                        }
                    }
                    break;
                case 1:
                    player1Frame = 2;
                    break;
                case 2:
                    player1Frame = 3;
                    break;
                case 3:
                    // resetLevel restores both balls and every flag, since moves are shared, so
                    // player 2 restarts even if only player 1 fell.
                    resetLevel();
                    break;
            }
        }
        // When both balls fall together, player 1's branch has already reset both at frame 3, so
        // this test then sees player 2 back on its start cell and does nothing.
        if (cells[player2Row][player2Col][0] == 0) {
            switch (player2Frame) {
                case 0:
                    player2Frame = 1;

                    // Vibrate
                    if (vibrationEnabled && !vibrated) {
                        try {
                            Mazeness.display.vibrate(250);
                            vibrated = true;
                        } catch (Exception ex) {
                        }
                    }
                    break;
                case 1:
                    player2Frame = 2;
                    break;
                case 2:
                    player2Frame = 3;
                    break;
                case 3:
                    resetLevel();
                    break;
            }
        }
        // END

        // Check ON PAD
        if (!player1OnGoal) {
            // Markers are drawn to the screen rather than the buffer, so they follow this paint's
            // goal flags; player 1's sits at x 57 and player 2's at x 171.
            g.drawImage(hudElements[0],
                    57,
                    76,
                    ANCHOR_TL);
        } else {
            g.drawImage(hudElements[1],
                    57,
                    76,
                    ANCHOR_TL);
        }

        if (!player2OnGoal) {
            g.drawImage(hudElements[0],
                    171,
                    76,
                    ANCHOR_TL);
        } else {
            g.drawImage(hudElements[1],
                    171,
                    76,
                    ANCHOR_TL);
        }
        // END

        // Draw players
        g.drawImage(playersRight[player1Frame],
                player1X,
                player1Y,
                ANCHOR_TL);

        // Balls are drawn last, over the markers and background, at their pixel positions, which
        // lie between cells during a step.
        g.drawImage(playersLeft[player2Frame],
                player2X,
                player2Y,
                ANCHOR_TL);

        // END
        // Level completed and move to the next level
        if (player1OnGoal && player2OnGoal) {
            // Completion wraps from level 11 back to 0. levelCompleted tells loadLevel to start the
            // music only after a completed level.
            if (currentLevel < 11) {
                currentLevel++;
            } else {
                currentLevel = 0;
            }
            // Play music
            levelCompleted = true;
            // loadLevel rebuilds the buffer and calls resetLevel, so both goal flags are false on
            // the next paint and this branch runs once per completion.
            loadLevel();
        }
        // END
    }

    // =====================
    // Public launch method
    // =====================
    public final void startGame(int levelIndex,
            boolean vibrate,
            boolean sound,
            Player musicPlayer) {

        // levelIndex is expected to be 0 to 11; any other value matches no case in loadLevel's
        // switch, so no level number or listed level file is used.
        currentLevel = levelIndex;
        this.vibrationEnabled = vibrate;
        this.musicEnabled = sound;
        // Kept so loadLevel can start it after each completed level and key 0 can stop it.
        this.musicPlayer = musicPlayer;
        loadLevel();
        // Set after loadLevel, so cells and the buffer are filled before the loop begins
        // repainting.
        running = true;
        try {
            // Each call creates a fresh thread running this object's run.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception e) {
        }
    }

    // =====================
    // Load level binary map
    // =====================
    private void loadLevel() {
        // Load Level & bg
        bufferGraphics.drawImage(hudElements[4],
                0,
                0,
                ANCHOR_TL);

        // The buffer is built in a fixed order: background, level number, floor and goal tiles
        // (recording the start cells), resetLevel, walls, then status bar and text. Later layers
        // cover earlier ones, and resetLevel sees the new starts.
        String levelFile = "";

        // Level index n shows n + 1: one digit at x 116 for indices 0 to 8, and two digits 7 px
        // apart at x 113 and 120 for 9 to 11. Index 10, for example, loads /m_11.aga and draws the
        // digits 1 and 1.
        switch (currentLevel) {
            case 0:
                levelFile = "/m_1.aga";
                bufferGraphics.drawImage(this.digitSprites[1],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 1:
                levelFile = "/m_2.aga";
                bufferGraphics.drawImage(this.digitSprites[2],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 2:
                levelFile = "/m_3.aga";
                bufferGraphics.drawImage(this.digitSprites[3],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 3:
                levelFile = "/m_4.aga";
                bufferGraphics.drawImage(this.digitSprites[4],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 4:
                levelFile = "/m_5.aga";
                bufferGraphics.drawImage(this.digitSprites[5],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 5:
                levelFile = "/m_6.aga";
                bufferGraphics.drawImage(this.digitSprites[6],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 6:
                levelFile = "/m_7.aga";
                bufferGraphics.drawImage(this.digitSprites[7],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 7:
                levelFile = "/m_8.aga";
                bufferGraphics.drawImage(this.digitSprites[8],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 8:
                levelFile = "/m_9.aga";
                bufferGraphics.drawImage(this.digitSprites[9],
                        116,
                        240,
                        ANCHOR_TL);
                break;
            case 9:
                levelFile = "/m_10.aga";
                bufferGraphics.drawImage(this.digitSprites[1],
                        113,
                        240,
                        ANCHOR_TL);
                bufferGraphics.drawImage(this.digitSprites[0],
                        120,
                        240,
                        ANCHOR_TL);
                break;
            case 10:
                levelFile = "/m_11.aga";
                bufferGraphics.drawImage(this.digitSprites[1],
                        113,
                        240,
                        ANCHOR_TL);
                bufferGraphics.drawImage(this.digitSprites[1],
                        120,
                        240,
                        ANCHOR_TL);
                break;
            case 11:
                levelFile = "/m_12.aga";
                bufferGraphics.drawImage(this.digitSprites[1],
                        113,
                        240,
                        ANCHOR_TL);
                bufferGraphics.drawImage(this.digitSprites[2],
                        120,
                        240,
                        ANCHOR_TL);
                break;
        }

        try {
            int n = 0;
            // The file holds ROWS * COLS * 2 = 240 bytes in row, column, layer order: bytes 0 and
            // 1 are row 0, col 0, layers 0 and 1; bytes 2 and 3 are row 0, col 1; and so on.
            InputStream is = getClass().getResourceAsStream(levelFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((n = is.read()) != -1) {
                baos.write(n);
            }
            is.close();
            byte levelData[] = baos.toByteArray();

            int numIndex = 0;
            for (int i = 0; i < ROWS; i++) {
                for (int j = 0; j < COLS; j++) {
                    for (int k = 0; k < 2; k++) {
                        // Java bytes are signed, so a byte above 127 reads as negative and counts
                        // as off-grid in the > 0 tests. A file shorter than 240 bytes throws into
                        // the catch, leaving the remaining cells from the previous level.
                        cells[i][j][k] = levelData[numIndex];
                        numIndex++;
                    }
                }
            }

            System.gc(); // Request garbage collection
        } catch (Exception e) {
            System.out.println("Error reading binary file");
        }

        // Draw Backgrounds
        // Map block wall
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Any type above 0 gets a floor tile; types 3 and 5 also get tileImages[3], while
                // the start types 2 and 4 get plain floor.
                if (cells[r][c][0] > 0) { // true on grid
                    bufferGraphics.drawImage(tileImages[0],
                            cursorX,
                            cursorY,
                            ANCHOR_TL);

                    // If a map has several type 2 cells, the last one in row order becomes player
                    // 1's start; with none, the previous level's start values stay.
                    if (cells[r][c][0] == 2) {
                        player1X = cursorX;
                        player1Y = cursorY;

                        player1Col = c;
                        player1Row = r;
                        player1StartCol = c;
                        player1StartRow = r;
                    }

                    if (cells[r][c][0] == 4) {
                        player2X = cursorX;
                        player2Y = cursorY;

                        player2Col = c;
                        player2Row = r;
                        player2StartCol = c;
                        player2StartRow = r;
                    }

                    if (cells[r][c][0] == 3) {
                        bufferGraphics.drawImage(tileImages[3],
                                cursorX,
                                cursorY,
                                ANCHOR_TL);
                    }

                    if (cells[r][c][0] == 5) {
                        bufferGraphics.drawImage(tileImages[3],
                                cursorX,
                                cursorY,
                                ANCHOR_TL);
                    }
                }
                // One tile right per cell; at the end of each row the cursor drops one tile and
                // returns to column 0, so cell (r, c) is drawn at x c * 16, y 98 + r * 16.
                cursorX += TILE_SIZE;
            }
            cursorY += TILE_SIZE;
            cursorX = mapOriginX;
        }
        // Back to row 0's top for the wall pass; the cursors are reset nowhere else.
        cursorY = 18 + 80;
        // Nothing of the previous level's moves or falls carries over to this one.
        resetLevel();

        // Map wall
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (cells[r][c][0] > 0) { // true on grid
                    // Walls go in a second pass, after all floor and goal tiles, so no later tile
                    // is drawn over them. Codes 1 to 4 are single walls (right, left, top, bottom)
                    // and 5 to 10 are pairs: 5 bottom and left, 6 top and right, 7 top and left, 8
                    // bottom and right, 9 left and right, 10 top and bottom. Other values draw
                    // nothing.
                    switch (cells[r][c][1]) {
                        case 1:
                            // x + 15 is the cell's rightmost pixel column, the side the right-move
                            // test treats as closed for code 1.
                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX + 15,
                                    cursorY + 1,
                                    ANCHOR_TL);
                            break;
                        case 2:
                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX,
                                    cursorY + 1,
                                    ANCHOR_TL);
                            break;
                        case 3:
                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY,
                                    ANCHOR_TL);
                            break;
                        case 4:
                            // y + 15 is the cell's bottom pixel row, the side the down-move test
                            // treats as closed for code 4.
                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY + 15,
                                    ANCHOR_TL);
                            break;
                        case 5:
                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY + 15,
                                    ANCHOR_TL);

                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX,
                                    cursorY + 1,
                                    ANCHOR_TL);
                            break;
                        case 6:
                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY,
                                    ANCHOR_TL);

                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX + 15,
                                    cursorY + 1,
                                    ANCHOR_TL);
                            break;
                        case 7:
                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY,
                                    ANCHOR_TL);

                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX,
                                    cursorY + 1,
                                    ANCHOR_TL);
                            break;
                        case 8:
                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY + 15,
                                    ANCHOR_TL);

                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX + 15,
                                    cursorY + 1,
                                    ANCHOR_TL);
                            break;
                        case 9:
                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX,
                                    cursorY + 1,
                                    ANCHOR_TL);

                            bufferGraphics.drawImage(tileImages[1],
                                    cursorX + 15,
                                    cursorY + 1,
                                    ANCHOR_TL);
                            break;
                        case 10:
                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY + 15,
                                    ANCHOR_TL);

                            bufferGraphics.drawImage(tileImages[2],
                                    cursorX + 1,
                                    cursorY,
                                    ANCHOR_TL);
                            break;
                    }
                }
                cursorX += TILE_SIZE;
            }
            cursorY += TILE_SIZE;
            cursorX = mapOriginX;
        }
        cursorY = 18 + 80;

        // Draw Status bar and level text
        bufferGraphics.drawImage(hudElements[2],
                86,
                HUD_Y,
                ANCHOR_TL);

        // hudElements[2] at x 86 and this piece at x 150 share HUD_Y and are drawn before the
        // text, so the glyphs land on top of them.
        bufferGraphics.drawImage(hudElements[3],
                150,
                HUD_Y,
                ANCHOR_TL);

        // One glyph per character, 6 px apart from x 94: each character's index in fontCharset
        // picks its sprite, a space only advances, and a character missing from the charset
        // neither draws nor advances. For example, '*' is index 29 at x 94, 'l' is index 11 at x
        // 106, and '#' is index 30 at x 142.
        String displayText = "* level #";
        int startX = 94;

        for (int textIndex = 0; textIndex < displayText.length(); textIndex++) {
            char textChar = displayText.charAt(textIndex);

            for (int i = 0; i < fontCharset.length; i++) {
                if (textChar == fontCharset[i]) {
                    // The space is index 31 and is never drawn, so sprites are needed only for
                    // indices 0 to 30.
                    if (textChar != ' ') { // if not space
                        bufferGraphics.drawImage(fontSprites[i], startX, HUD_Y, ANCHOR_TL);
                    }
                    startX += 6;
                }
            }
        }

        // If startGame passed no player, musicPlayer.start() throws, and the catch below absorbs
        // it.
        if (musicEnabled && levelCompleted) {
            levelCompleted = false;
            try {
                musicPlayer.start();
            } catch (Exception e) {
            }
        }

        // Set last, after every draw and the resetLevel call, so keyPressed's level keys act only
        // on a complete level.
        levelReady = true;
    }

    /**
     * Puts both balls back on their start cells and clears every direction, hold, can, goal and
     * vibration flag. loadLevel calls it after reading the starts, and paint calls it when a fall
     * ends, so a fall by either ball restarts both.
     */
    private void resetLevel() {
        // Set to start position
        player1Col = player1StartCol;
        player1Row = player1StartRow;
        // Pixels are rebuilt from the cell: col 3 gives x 3 * 16 + 0 = 48 and row 2 gives y 2 * 16
        // + 98 = 130, the same spot where loadLevel's cursor drew that cell.
        player1X = player1StartCol * TILE_SIZE + mapOriginX;
        player1Y = player1StartRow * TILE_SIZE + (18 + 80);
        player1Frame = 0;
        // Step 0 puts the next move at the start of a tile, matching the pixel reset above.
        player1Step = 0;

        player2Col = player2StartCol;
        player2Row = player2StartRow;
        player2X = player2StartCol * TILE_SIZE + mapOriginX;
        player2Y = player2StartRow * TILE_SIZE + (18 + 80);
        player2Frame = 0;
        player2Step = 0;

        // Reset flags
        vibrated = false;
        // Held flags are cleared too, so a key kept down through a fall does not keep the ball
        // rolling; the ball waits for a new press.
        rightHeld = false;
        leftHeld = false;
        upHeld = false;
        downHeld = false;
        // Reset movement
        p1Up = false;
        p1Down = false;
        p1Left = false;
        p1Right = false;
        p2Up = false;
        p2Down = false;
        p2Left = false;
        p2Right = false;
        // Reset collision
        p1CanRight = false;
        p1CanLeft = false;
        p1CanUp = false;
        p1CanDown = false;
        p2CanRight = false;
        p2CanLeft = false;
        p2CanUp = false;
        p2CanDown = false;
        // Reset goal
        player1OnGoal = false;
        player2OnGoal = false;
    }

    // =====================
    // Game loop
    // =====================
    public final void run() {
        // Only requests repaints. The game advances inside paint on each one, so its speed follows
        // how often paint actually runs.
        try {
            while (running) {
                repaint(0, 0, screenWidth, screenHeight);
                // An interrupt during the sleep throws into the catch and ends the loop, just as
                // running = false does.
                Thread.sleep(50); // ~20 FPS
            }
        } catch (Exception e) {
        }
    }
}
