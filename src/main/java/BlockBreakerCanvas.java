/*
 * Runs a brick-breaking game on a 128 by 128 pixel canvas. The constructor starts a thread that
 * repaints about every 75 ms. Each paint first works out which keys were newly pressed, then
 * dispatches on the integer field screen; that branch draws and updates one state and moves to
 * another by assigning screen. Balls, the paddle, items and particles use fixed-point positions
 * with 8 fraction bits, inside a playfield running from x 2304 to 30464 and from y 3078 down, over
 * a grid of 10 by 5 pixel tiles read from the "/l" resource. Images, texts and sounds come from
 * packed resources; text is held as glyph indices drawn by two fonts, and progress is kept in one
 * record of a record store. Nearly all state is in fields shared by every method, so the order of
 * calls within a frame matters.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the platform's full-screen canvas and implements Runnable; the constructor both starts
 * the frame thread and makes the canvas current.
 */
public final class BlockBreakerCanvas extends FullCanvas implements Runnable {

	/**
	 * Static flag set by the intro screen and cleared by the first frame of the menu loader.
	 */
	public static boolean loading;
	public long startTime;
	public long tickStart;
	public long winTime;
	public long timeLeft;
	/**
	 * Score in points; 100 is also the value resetSave restores, and save writes only its low 32
	 * bits.
	 */
	public long score = 100L;
	public long shownScore;
	public long lastTick;
	public boolean allCleared;
	/**
	 * Key bits as produced by keyMask: prevKeys is heldKeys as of the previous paint, pressedKeys
	 * the bits that became held since then, heldKeys the keys down now, and releasedKeys releases
	 * that came before any paint saw the key.
	 */
	public int prevKeys;
	public int pressedKeys;
	public int heldKeys;
	public int releasedKeys;
	/**
	 * Current state number dispatched by updateScreen; the run loop ends when it becomes -1.
	 * Start-up goes 10, 11, 666, 79 and then the menu loader 12.
	 */
	public int screen = 10;
	/**
	 * Screen restored by togglePause(false) and hideNotify, and the one screen 52 moves to when
	 * its sinking animation ends.
	 */
	public int returnScreen;
	public int endType = 0;
	/**
	 * Set to -1 on the menu, pause and continue screens and to 0 once a dialog is answered; menu
	 * entries open a dialog only while it is -1.
	 */
	public int dialogState = -1;
	public int spawnInterval;
	public int itemCount;
	public int extraX;
	public int extraY;
	public int extraFrame;
	public int particleCount;
	public int driftTimer;
	public int menuIndex;
	public int frameCount;
	public int bonusX;
	public int bonusY;
	public int level;
	public int world;
	public int survivalRound;
	public int exitStep;
	public int rightScore;
	public int leftScore;
	/**
	 * Number of balls in play; screen 5 treats 0 with bricks left as a lost ball.
	 */
	public int ballCount;
	/**
	 * Holds one bit for each bit number listed in worldTable; screen 33 tests bit worldTable[i]
	 * for each of five entries. Bit 0 is set at start-up and by resetSave.
	 */
	public int unlockMask;
	public int lives = 10;
	public int challengeType;
	/**
	 * Points paid for a met challenge, computed when the challenge panel is shown and again when
	 * it is checked.
	 */
	public int bonusReward;
	public int itemsSpawned;
	public int dialogReturn;
	public int portraitX;
	public int tipBoxY;
	public int introStep;
	public int levelCount;
	public int lastSeconds;
	public int lastLeftScore;
	public int lastRightScore;
	public int lastLives;
	/**
	 * Popup text last drawn in place of the timer, or -1; screen 5 compares it with popupText to
	 * ask for a redraw when the popup changes.
	 */
	public int lastPopup = -1;
	/**
	 * Frames left for the current popup; item and gift pickups set it to 40.
	 */
	public int popupTimer;
	public int restartCost = 0;
	public int avatarIndex;
	public int defaultAvatar = 0;
	public int tipPage;
	public int tipPageCount;
	/**
	 * Screen entered when a tip sequence ends; it is reset to 5 after use and set to 27 by the
	 * campaign outro.
	 */
	public int afterTipScreen = 5;
	public int bestLevel;
	public int tipsShown;
	public int messageReturn;
	public int survivalBonus;
	public int messageFrames;
	public int animTick;
	public int noticeFrames;
	/**
	 * Lives subtracted when the last ball is lost.
	 */
	public int lifeCost = 1;
	public int noticeText = 271;
	public boolean hidden;
	public boolean playerServed;
	public boolean timerRunning;
	public boolean soundOn = true;
	public boolean gameSaved;
	public boolean endingSeen;
	public boolean forceTip;
	public boolean needRedraw;
	public boolean bounceFlip = true;
	public boolean survival;
	public boolean yesSelected = true;
	public boolean floorActive;
	public boolean timeDirty;
	public boolean worldUnlocked;
	public boolean tileDirty;
	public boolean fuseActive;
	public boolean spawnerActive;
	public boolean tipActive;
	public boolean challengeShown;
	public boolean challengeActive;
	public boolean lifeLost;
	public boolean playing;
	public boolean levelEndDelay;
	public SpriteSheet menuSheet;
	public SpriteSheet headerSheet;
	public SpriteSheet extraSheet;
	public SpriteSheet itemSheet;
	public SpriteSheet giftSheet;
	public SpriteSheet ballSheet;
	public SpriteSheet arrowSheet;
	public SpriteSheet portraitSheet;
	public SpriteSheet hudSheet;
	public SpriteSheet splashSheet;
	public SpriteSheet[] fonts;
	public SpriteSheet[] effectSheets;
	public int leftSoftKey;
	public int rightSoftKey;
	public int popupText = -1;
	public int messageText;
	public byte[] texts;
	public int[] menuTexts = new int[8];
	public int[] pauseTexts = new int[4];
	public int[] tipTexts = new int[10];
	public int[] tipTextsA = new int[2];
	public int[] tipTextsB = new int[2];
	public int[] storyTexts = new int[5];
	public int finalTip;
	public int tipSuffix;
	public int avatarText = -1;
	public int dialogText;
	public boolean dialogCost;
	public int dialogHeight;
	public int[] currentTips = new int[3];
	/**
	 * 256 entries read from "/d" at start-up; sqrt shifts its lookups into this range.
	 */
	public short[] sqrtTable = new short[256];
	public byte[][] extraPairs = new byte[8][2];
	/**
	 * Paddle width in pixels for each of the five size levels, read from "/d"; screen 5 keeps a
	 * held ball within half of it.
	 */
	public byte[] paddleWidths = new byte[5];
	public short[] speedSteps;
	public int[] levelOffsets;
	public long[] bestTimes;
	public boolean[] giftCollected;
	public boolean[] worldFlagsA;
	public boolean[] worldFlagsB;
	public boolean[] itemSeen;
	public int[] itemType;
	public int[] itemX;
	public int[] itemY;
	public SpriteAnimator[] itemSprites;
	public SpriteAnimator[] particles;
	public Random rng;
	public Player paddle;
	public Player rival;
	public Sound[] sounds;
	public Graphics gfx;
	public long introStart;
	public int[] spinnerTimers;
	/**
	 * 128 by 128 background in the 4444 ARGB short format of DirectGraphics, composed by
	 * drawLevelCard. drawField blits it each frame and paints tiles into it, so a changed cell
	 * must be restored from tileBackdrop before it is redrawn.
	 */
	public short[] screenPixels;
	/**
	 * Copy of the background under the tile grid, 10 by 5 pixels per cell, taken on drawField's
	 * first pass; null makes drawField take it again.
	 */
	public short[] tileBackdrop;
	/**
	 * Ring of (column, row, countdown) byte triples; head and tail advance by 3 modulo 256. The
	 * 259 bytes let a triple starting at 253 to 255 write its two following bytes without masking,
	 * and a column of -1 ends a batch.
	 */
	public byte[] pendingBlasts;
	public byte[][] tileCache;
	/**
	 * Tile codes indexed [column][row] relative to gridX and gridY; 0 is empty.
	 */
	public byte[][] tileGrid;
	/**
	 * Second layer for each cell: the item code dropped when the cell breaks, the spawner marker
	 * 21, or codes from 30 upward that updateBomb turns into tiles.
	 */
	public byte[][] tileMeta;
	/**
	 * Hits left for tile code 4, set to 25 when the level loads.
	 */
	public byte[][] tileHits;
	/**
	 * Up to 20 spinner cells hit by a ball, paired with spinnerTimers, in which -1 marks a free
	 * slot.
	 */
	public int[][] spinnerCells;
	public int gridX;
	public int gridY;
	public int gridW;
	public int gridH;
	public int fuseTimer;
	/**
	 * Tiles that must go before the level ends: nonzero codes other than 4, 16 and 17. brickLeft
	 * counts every nonzero code, and drawField recounts both.
	 */
	public int brickCount;
	public int brickLeft;
	public int pendingHead;
	public int pendingTail;
	/**
	 * Frames left before tiles 28 and 29 can act again; drawField counts it down.
	 */
	public int switchCooldown;
	/**
	 * Corner bits of the last tile test: 8 top left, 4 top right, 2 bottom left, 1 bottom right.
	 */
	public byte cornerMask;
	/**
	 * -1 when no blast runs; otherwise the bomb tile code minus 20, where 4 is a row blast and the
	 * other values a growing square.
	 */
	public byte bombKind;
	public byte bombRadius;
	public byte bombY;
	public byte bombX;
	public SpriteSheet tileSheet;
	public SpriteAnimator tileSprite;
	public int brickTotal;
	public int lastBrickLeft;
	/**
	 * True after a lost ball, while ballBaseSpeed climbs back from the minimum.
	 */
	public boolean speedRamp;
	public int rampSpeed;
	/**
	 * Six ball slots held in parallel arrays, with positions and velocities in 1/256 pixel;
	 * ballActive marks the slots in use.
	 */
	public int[] ballX;
	public int[] ballY;
	public int[] ballVelX;
	public int[] ballVelY;
	/**
	 * Ball size in 1/256 pixel: 1536 is normal, 2560 and 2561 are large, and with 2561 reflectBall
	 * leaves the velocity as it is, so tiles do not deflect the ball.
	 */
	public int[] ballSize;
	public int[] ballHalf;
	public int[] ballSpeed;
	public SpriteAnimator[] ballSprites;
	public boolean[] ballFrozen;
	/**
	 * Latched once the ball's bottom passes the paddle's top, so a side contact flips X only once.
	 */
	public boolean[] ballBelow;
	public int[] ballHits;
	public boolean[] ballSplit;
	public boolean[] ballActive;
	/**
	 * Time of the last speed update, or of the first serve; 0 until the ball is first fired.
	 */
	public long rampStart;
	public int loadTarget;
	public int levelToLoad;
	public byte[] resBuf;
	public InputStream resStream;
	public int[] portraitOffsets;
	public int[] giftOffsets;
	/**
	 * Scratch line of glyph indices, not characters, built by the append methods and drawn by
	 * passing -1 as the text number. textLen is its length, and callers reset it to 0 before
	 * building.
	 */
	public byte[] textBuf;
	public int textLen;
	/**
	 * Character for each glyph index, read from "/t"; charIndex searches it linearly.
	 */
	public byte[] charTable;
	public int lineGap;
	/**
	 * Cell coordinates and tile codes under the four corners of the ball being tested, filled by
	 * collideTiles.
	 */
	public int[] cellX;
	public int[] cellY;
	public int[] cellTile;
	/**
	 * Six bytes from "/d": screen 33 reads entries 0 to 4 as unlock bit numbers, and entries world
	 * + 1 choose the default avatar.
	 */
	public byte[] worldTable;
	public int rampStep;
	public int lastSpeed;
	public boolean speedCapped;
	public int speedBonus;
	public byte[] extraDataA;
	public byte[] extraDataB;
	private boolean canContinue;
	private byte[] extraDataC;

	/**
	 * Returns 1 for zero and for positive values and -1 for negative ones, so a zero velocity
	 * counts as positive in normalizeSpeed's slope cap.
	 */
	public final static int sign(int n)
	{
		if( n >= 0 )
			n = 1;
		else
			n = -1;
		return n;
	}

	/**
	 * Reads an unsigned little-endian 16-bit value from the first two bytes, e.g. {0x34, 0x12}
	 * gives 0x1234.
	 */
	public final static int readShort( byte[] buf )
	{
		return (buf[0] & 0xff) | (buf[1] & 0xff) << 8;
	}

	/**
	 * Reads a little-endian 32-bit value from the first four bytes; a top byte of 0x80 or more
	 * gives a negative int.
	 */
	public final static int readInt( byte[] buf )
	{
		return (buf[0] & 0xff) | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16 | (buf[3] & 0xff) << 24;
	}

	/**
	 * Moves menuIndex on the main menu (screen 20) or the pause menu (screen 7) and reports
	 * whether a selection key was pressed. Each screen reads its own key bits, so one method
	 * serves both menus.
	 */
	public final boolean moveSelection( int size )
	{
		// On screen 20, bits 0x101 (codes -1 and 50) step back; on screen 7, bits 0x404 (codes -3
		// and 52) do.
		if( ( pressedKeys & 0x101 ) != 0 && screen == 20 || ( pressedKeys & 0x404 ) != 0 && screen == 7 )
		{
			// playSound stops every sound before it starts one, so the click is held back unless
			// sounds[12] reports a state other than 0.
			if( sounds[12].getState() != 0 )
				playSound( 6, 1 );
			// Without a saved game the Continue entry at index 1 is jumped over: stepping back
			// from 2 lands on 0.
			if( menuIndex == 2 && screen == 20 && !canContinue )
				menuIndex -= 2;
			else
				menuIndex--;
		}
		if( ( pressedKeys & 0x4002 ) != 0 && screen == 20 || ( pressedKeys & 0x1008 ) != 0 && screen == 7 )
		{
			if( sounds[12].getState() != 0 )
				playSound( 6, 1 );
			// The same jump going forward: from 0, with no saved game, the index becomes 2.
			if( menuIndex == 0 && screen == 20 && !canContinue )
				menuIndex += 2;
			else
				menuIndex++;
		}
		// Wraps at both ends; with size 8, stepping back from 0 gives 7 and stepping forward from
		// 7 gives 0.
		if( menuIndex < 0 )
			menuIndex = size - 1;
		if( menuIndex == size )
			menuIndex = 0;
		boolean result;
		// A selection is any bit of 0x180810; keyMask gives 0x800 to codes -5 and 53, 0x80000 to
		// -7 and 0x100000 to -6. On screen 20 the confirm sound is skipped when bit 0x100000 is
		// among them.
		if( ( result = ( pressedKeys & 0x180810 ) != 0 ) && ( screen != 20 || ( pressedKeys & 0x100000 ) == 0 ) && sounds[12].getState() != 0 )
			playSound( 7, 1 );
		return result;
	}

	/**
	 * Draws the soft key labels on the bottom row: the left one at x 1 with anchor 4 and the right
	 * one at x 127 with anchor 8. A label of -1 is not drawn, and paint resets both to -1 each
	 * frame, so a screen shows only the labels it sets.
	 */
	public final void drawSoftKeys()
	{
		if( leftSoftKey >= 0 )
			drawText( 0, 0, 1, 121, leftSoftKey, 4 );
		if( rightSoftKey >= 0 )
			drawText( 0, 0, 127, 121, rightSoftKey, 8 );
	}

	/**
	 * Draws the loading panel with a bar filled to progress*45/100 pixels, so the loader steps 20,
	 * 40, 60, 80 and 100 give 9, 18, 27, 36 and 45.
	 */
	public final void drawProgressBar( int progress )
	{
		drawPanel( 2, 2, 123, 123 );
		drawText( 1, 1, 64, 50, 181, 1 );

		gfx.setColor( -13053185 );
		gfx.drawRect( 40, 60, 48, 7 );

		gfx.setColor( -13053185 );
		gfx.fillRect( 42, 62, progress * 45 / 100, 4 );
	}

	/**
	 * Reports whether the HUD changed since drawTimer last recorded it. In the campaign that is
	 * the units digit of the seconds, the score or the lives; in survival it is either side's
	 * score. The units digit is enough because it changes every second.
	 */
	public final boolean needsTimeRedraw()
	{
		int seconds = (int) timeLeft / 1000;
		int secondOnes = seconds % 10;
		if( !survival )
		{
			if( lastSeconds == secondOnes && shownScore == score && lastLives == lives )
				return false;
		} else if( lastLeftScore == leftScore && lastRightScore == rightScore )
			return false;
		timeDirty = true;
		return true;
	}

	/**
	 * Draws the HUD. upper selects the larger layout used by the results screen; the lower layout
	 * uses the top row of the screen. It records what it drew so that needsTimeRedraw can skip
	 * frames where nothing changed.
	 */
	public final void drawTimer( boolean upper )
	{
		if( needRedraw )
			needRedraw = false;
		// In the campaign, a popup still counting down, or Player.powerActive, takes over the
		// lower line: its text replaces the timer, and lastPopup remembers which text was shown.
		if( !upper && !survival && ( screen == 5 && popupText != -1 && popupTimer != 0 || Player.powerActive ) )
		{
			gfx.setColor( colorFor( world ) );
			gfx.fillRect( 0, 0, 12, 8 );
			drawText( 0, 0, 64, 1, popupText, 1 );
			lastPopup = popupText;
			return;
		}
		lastPopup = -1;
		// Splits timeLeft, in milliseconds, into digits; 125000 gives 125 seconds, so minutes 2,
		// seconds 5, secondTens 0 and secondOnes 5.
		int totalSeconds = (int) timeLeft / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		int minuteTens = minutes / 10 % 10;
		int minuteOnes = minutes % 10;
		int secondTens = seconds / 10 % 10;
		int secondOnes = seconds % 10;
		if( !survival )
		{
			String timeStr = ( new StringBuffer() ).append( minuteTens + minuteOnes ).append( ":" ).append( secondTens ).append( secondOnes ).toString();
			if( upper )
			{
				textLen = 0;
				appendText( 182 );
				appendText( timeStr );
				drawText( 0, 0, 64, 22, -1, 1 );
				drawText( 1, 1, 64, 51, 183, 1 );
				textLen = 0;
				appendNumber( score );
				appendChar( '$' );
				drawText( 1, 1, 64, 64, -1, 1 );
			} else
			{
				textLen = 0;
				appendText( timeStr );
				drawText( 1, 2, 108, 0, -1, 1 );
				textLen = 0;
				appendNumber( score );
				appendChar( '$' );
				drawText( 1, 2, 64, 0, -1, 1 );
				textLen = 0;
				appendNumber( lives );
				drawText( 1, 2, 15, 0, -1, 4 );
			}
			lastSeconds = secondOnes;
			shownScore = score;
			lastLives = lives;
			return;
		}
		// In survival, worlds 0, 1 and 3 draw icons and worlds 4 and up draw both scores as
		// numbers; world 2 draws nothing here.
		if( world != 2 )
		{
			if( world != 4 && world < 5 )
			{
				// The icon sheet is built from offset 105 of "/cs" on first use and then kept.
				if( hudSheet == null )
				{
					loadResource( "/cs", 155 );
					hudSheet = new SpriteSheet( true );
					hudSheet.loadFrom( resBuf, 105 );
					resBuf = null;
				}
				hudSheet.paletteIndex = 1;
				// An icon is drawn for each of the six slots from leftScore upward, stepping 12
				// pixels left from x 93; with leftScore 2 the four icons sit at x 69, 57, 45 and
				// 33.
				for( int i = 0; i < 6; i++ )
					if( leftScore <= i )
						hudSheet.drawFrame( 0, 128 - ( 35 + 12 * i ), 2, 0, null );
			} else
			{
				textLen = 0;
				appendNumber( leftScore );
				appendText( " : " );
				appendNumber( rightScore );
				drawText( 1, 0, 64, 0, -1, 1 );
			}
			lastLeftScore = leftScore;
			lastRightScore = rightScore;
		}
	}

	/**
	 * Draws the main menu over the stored background and acts on a selection. One entry is shown
	 * at a time between two arrows that move 3 pixels every 3 frames, and moveSelection changes
	 * the entry and reports the key.
	 */
	public final void drawMainMenu( int size )
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics( gfx );
		directGraphics.drawPixels( screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444 );
		int offset = 0;
		if( frameCount % 6 < 3 )
			offset = 3;
		arrowSheet.transform = 90;
		arrowSheet.drawFrame( 0, 82, 80 - offset, 0, null );
		arrowSheet.transform = 270;
		arrowSheet.drawFrame( 0, 82, 101 + offset, 0, null );
		int shown;
		// With no saved game, an index of 1 shows the text of entry 0.
		if( ( shown = menuIndex ) == 1 && screen == 20 && !canContinue )
		{
			if( menuIndex < 1 )
				shown++;
			else
				shown--;
		}
		// menuTexts[2] is -1, so that entry draws textBuf, which openMainMenu and the loader fill
		// with text 198 followed by 213 or 214, depending on soundOn.
		drawText( 1, 2, 85, 89, menuTexts[shown], 1 );
		if( moveSelection( size ) )
		{
			if( screen == 20 )
			{
				// Bit 0x100000 also counts as a selection in moveSelection but starts nothing on
				// this menu.
				if( ( pressedKeys & 0x100000 ) == 0 )
				{
					noticeFrames = 0;
					switch( menuIndex )
					{
						// New game: wipes the save and writes it again, then goes through screen
						// 34 to the setup screen 21.
						case 0:
							survival = false;
							lives = 10;
							rightSoftKey = 32;
							leftSoftKey = 29;
							menuIndex = 0;
							screen = 34;
							resetSave();
							save();
							break;
						// Continue: reloads the saved fields and loads the saved level.
						case 1:
							gameSaved = true;
							loadSave();
							loadLevel( level );
							break;
						case 2:
							menuIndex = 0;
							screen = 47;
							break;
						case 3:
							screen = 23;
							menuIndex = 0;
							break;
						case 4:
							screen = 24;
							menuIndex = 0;
							break;
						case 5:
							screen = 43;
							break;
						case 6:
							if( dialogState == -1 )
								showDialog( 211, 20, false );
							break;
						case 7:
							openDemoUrl();
							break;
						default:
							break;
					}
				}
				// Clears the keys so the screen entered this frame does not act on the same press.
				pressedKeys = 0;
			} else if( screen == 47 )
			{
				if( ( pressedKeys & 0x110000 ) != 0 )
					openMainMenu();
				if( ( pressedKeys & 0x80810 ) != 0 )
				{
					switch( menuIndex )
					{
						case 0:
							soundOn = !soundOn;
							break;
						case 1:
							openMainMenu();
							break;
						case 2:
							if( dialogState == -1 )
							{
								leftSoftKey = -1;
								showDialog( 268, 47, false );
							}
							break;
						default:
							break;
					}
				}
			}
		}
		frameCount++;
	}

	/**
	 * Asks the platform to open the address in the Demo-URL application property, or a built-in
	 * one, then sets screen to -1 so run() saves and destroys the MIDlet. Errors from
	 * platformRequest are ignored.
	 */
	public final void openDemoUrl()
	{
		String url;
		if( ( url = cMIDlet.instance.getAppProperty( "Demo-URL" ) ) == null )
			url = "http://....";
		try
		{
			cMIDlet.instance.platformRequest( url );
		} catch( Exception e ) {}
		screen = -1;
	}

	/**
	 * Draws the purchase text block; text 237 is followed in textBuf by the Charge application
	 * property, or by 5.99 when that property is absent.
	 */
	public final void drawPurchaseInfo()
	{
		String charge;
		if( ( charge = cMIDlet.instance.getAppProperty( "Charge" ) ) == null )
			charge = "5.99";
		drawText( 1, 1, 64, 7, 227, 1 );
		drawText( 0, 0, 64, 20, 228, 1 );
		drawText( 0, 0, 64, 28, 231, 1 );
		drawText( 1, 1, 64, 37, 232, 1 );
		drawText( 1, 1, 64, 49, 233, 1 );
		drawText( 0, 0, 64, 61, 234, 1 );
		drawText( 1, 1, 64, 70, 235, 1 );
		drawText( 0, 0, 64, 81, 236, 1 );
		textLen = 0;
		appendText( 237 );
		appendText( charge );
		drawText( 0, 1, 64, 93, -1, 1 );
		drawText( 0, 1, 64, 101, 238, 1 );
		drawText( 0, 1, 64, 109, 239, 1 );
	}

	/**
	 * Shows pageCount pages of stored texts starting at firstText, with menuIndex as the page. Bit
	 * 0x100000 goes back, bits 0x80800 go forward, and stepping past either end returns to the
	 * main menu; with 7 pages, going forward from page 6 reaches 7 and leaves.
	 */
	public final void drawHelpPages( int firstText, int pageCount )
	{
		leftSoftKey = 29;
		if( pageCount > 1 )
		{
			if( menuIndex < pageCount - 1 )
				rightSoftKey = 32;
			else
				rightSoftKey = 246;
		}
		headerSheet.paletteIndex = world;
		gfx.setColor( colorFor( world ) );
		gfx.fillRect( 0, 0, 128, 128 );
		drawHeader( 0 );
		drawFrame( 8, 2, 111, 113 );
		if( pressedKeys != 0 )
		{
			if( ( pressedKeys & 0x100000 ) != 0 )
				menuIndex--;
			else if( ( pressedKeys & 0x80800 ) != 0 )
				menuIndex++;
			if( menuIndex == pageCount || menuIndex == -1 )
			{
				menuIndex = gameSaved ? 1 : 0;
				openMainMenu();
				pressedKeys = 0;
				return;
			}
		}
		drawTextBlock( firstText + menuIndex, 64, 60, 0, 0, 3 );
	}

	/**
	 * Opens the yes/no dialog on screen 40 for a stored text. Its height is 12 + 8 per line + 18,
	 * so a two-line text gives 46; the answer goes to returnTo, and withCost adds the restart
	 * price on screen 40.
	 */
	public final void showDialog( int text, int returnTo, boolean withCost )
	{
		int index = text << 1;
		int lines = countLines( texts, textOffset( index ), textOffset( index + 2 ) );
		dialogText = text;
		dialogCost = withCost;
		dialogReturn = returnTo;
		dialogHeight = 12 + lines * 8 + 18;
		yesSelected = false;
		screen = 40;
	}

	/**
	 * Enters the menu loader. menuIndex -20 becomes 0 on the first frame, so screen 12 runs its
	 * steps 0, 20, ..., 100 one per frame and then goes to target.
	 */
	public final void startLoading( int target )
	{
		screen = 12;
		loadTarget = target;
		menuIndex = -20;
	}

	/**
	 * Enters the level loader, which steps like startLoading through screen 13 before play starts
	 * on screen 5.
	 */
	public final void loadLevel( int levelIndex )
	{
		screen = 13;
		levelToLoad = levelIndex;
		menuIndex = -20;
	}

	/**
	 * Fills a new resBuf of the given size from the named resource; callers build SpriteSheets
	 * from offsets into it and then drop resBuf to free memory. Exceptions are swallowed and leave
	 * resBuf as allocated.
	 */
	public final void loadResource( String name, int size )
	{
		resBuf = new byte[size];
		try
		{
			resStream = "".getClass().getResourceAsStream( name );
			resStream.read( resBuf );
			resStream.close();
			resStream = null;
			System.gc();
			return;
		} catch( Exception e )
		{
			return;
		}
	}

	/**
	 * Replaces the portrait sheet with the one for the current world: worlds 0 to 2 come from
	 * "/b1" and later ones from "/b2", with worlds above 4 using entry 4, at the offsets in
	 * portraitOffsets.
	 */
	public final void loadPortraits()
	{
		portraitSheet = null;
		System.gc();
		int index;
		if( ( index = world ) > 4 )
			index = 4;
		if( index <= 2 )
			loadResource( "/b1", 3852 );
		else
			loadResource( "/b2", 2612 );
		portraitSheet = new SpriteSheet( true );
		portraitSheet.loadFrom( resBuf, portraitOffsets[index] );
		resBuf = null;
	}

	/**
	 * The gift frame follows the level within a world: level 12 uses frame 2.
	 */
	public final int giftFrame( int levelIndex )
	{
		return levelIndex % 10;
	}

	/**
	 * Runs one frame: advances animTick modulo 256, sets device light 0 to level 100, stores the
	 * Graphics for the helpers, then updates and draws the current screen. Screens change state by
	 * assigning screen and usually return at once, so the new screen first draws on the next
	 * paint.
	 */
	public final void updateScreen( Graphics graphics )
	{
		animTick = animTick + 1 & 0xff;
		DeviceControl.setLights( 0, 100 );
		gfx = graphics;
		switch( screen )
		{
			// Gameplay. The order matters: ball speeds and HUD state are settled first, the field
			// is drawn, then come the intro panels, paddle input, paddle, items, gift, blast and
			// balls, then particles, and last the checks for a cleared level and a lost ball.
			case 5:
				if( playing )
					frameCount++;
				// Every 129 frames, each free ball gets 64 added to its X velocity.
				if( ++driftTimer > 128 )
				{
					for( int i = 0; i < 6; i++ )
						if( paddle != null && ballActive[i] && i != paddle.heldBall )
							ballVelX[i] += 64;
					driftTimer = 0;
				}
				if( introStep == 1 )
					needRedraw = true;
				else if( introStep == 0 )
					playing = false;
				// Ball speeds are recomputed from ballBaseSpeed when the brick count changed, in
				// survival, and while the speed ramps or was capped on the last call.
				if( survival || lastBrickLeft != brickLeft || speedRamp || speedCapped )
				{
					lastBrickLeft = brickLeft;
					if( brickLeft > brickTotal )
						brickTotal = brickLeft;
					for( int i = 0; i < 6; i++ )
						if( ballActive[i] && i != paddle.heldBall && !ballFrozen[i] )
							ballSpeed[i] = ballBaseSpeed();
				}
				if( introStep == 0 )
				{
					if( world > 4 && !worldUnlocked )
						world = 4;
					rightSoftKey = 32;
				}
				SpriteSheet.graphics = gfx;
				SpriteSheet.directGraphics = DirectUtils.getDirectGraphics( gfx );
				// While a popup counts down, the timer line is left alone except on the popup's
				// first frame (40) and when it runs out.
				timeDirty = needsTimeRedraw();
				if( popupText != -1 && popupTimer != 0 && popupTimer != 40 )
					timeDirty = false;
				// A full draw covers the whole screen, HUD row included; otherwise only the field
				// area is blitted.
				drawField( introStep == 0 || timeDirty || needRedraw || popupText != -1 && popupTimer == 1 );
				// Levels that are multiples of 10 show tips 0 and 1 before play; tipsShown, raised
				// when the tips close, keeps them from coming back.
				if( !survival && level % 10 == 0 && tipsShown < 1 )
				{
					currentTips[0] = tipTexts[0];
					currentTips[1] = tipTexts[1];
					showTip();
					tipActive = true;
				}
				// With a spawner marker in the level, tile 17 is placed every spawnInterval frames
				// during play.
				if( spawnerActive && frameCount % spawnInterval == 0 && playing )
					placeRandomTile( 17 );
				if( fuseActive )
					updateFuse();
				// A popup lasts popupTimer frames; a redraw is requested when the popup being
				// shown changes and when the timer reaches 0.
				if( popupText != -1 && popupTimer != 0 || Player.powerActive )
				{
					if( lastPopup != popupText )
					{
						needRedraw = true;
						if( popupText == -1 || popupTimer == 0 )
							popupText = 215;
					}
					popupTimer--;
					if( popupTimer == 0 )
						needRedraw = true;
				}
				// Before play, introStep 0 shows a panel until a key is pressed, unless a tip is
				// showing.
				if( introStep == 0 && !tipActive )
				{
					drawSoftKeys();
					if( survival )
					{
						// Survival worlds up to 4 skip the panel; higher worlds show a bonus of
						// (survivalRound + 1) * 10000, e.g. 20000 in round 1.
						if( world <= 4 )
						{
							introStep++;
							return;
						}
						survivalBonus = ( survivalRound + 1 ) * 10000;
						challengeActive = false;
						drawPanel( 15, 40, 98, 45 );
						drawText( 1, 0, 64, 50, 247, 1 );
						textLen = 0;
						appendText( 248 );
						appendNumber( survivalBonus );
						appendChar( '$' );
						drawText( 0, 0, 64, 63, -1, 1 );
						fonts[0].frameTable[2] = -1;
						if( pressedKeys != 0 )
						{
							introStep++;
							challengeShown = false;
							return;
						}
					} else if( !challengeShown )
					{
						// Campaign level panel showing level % 10 + 1 and the score.
						challengeActive = false;
						drawPanel( 4, 30, 119, 75 );
						drawText( 1, 1, 64, 40, 35, 1 );
						drawText( 1, 1, 64, 51, 232, 1 );
						textLen = 0;
						appendText( 36 );
						appendNumber( level % 10 + 1 );
						drawText( 1, 1, 64, 62, -1, 1 );
						textLen = 0;
						appendText( 183 );
						appendNumber( score );
						drawText( 0, 0, 64, 84, -1, 1 );
						if( pressedKeys != 0 )
						{
							if( !survival )
							{
								// one time in three a bonus challenge is offered
								if( Math.abs( rng.nextInt() % 3 ) == 1 )
								{
									challengeShown = true;
									challengeActive = true;
									// The challenge type is Math.abs of a remainder by 3, so 0, 1
									// and 2 come up about equally often; the following frames draw
									// its panel.
									challengeType = Math.abs( rng.nextInt() % 3 );
									return;
								}
								introStep++;
								return;
							}
							introStep++;
							return;
						}
					} else
					{
						drawPanel( 4, 30, 119, 75 );
						drawText( 1, 1, 64, 40, 220, 1 );
						// The reward grows with level and world: level 12 in world 1 gives 500 +
						// 100 * 22 = 2700.
						bonusReward = 500 + 100 * ( level + world * 10 );
						int shift = 0;
						switch( challengeType )
						{
							case 0:
								drawText( 0, 0, 64, 56, 216 + challengeType, 1 );
								break;
							case 1:
								drawText( 0, 0, 64, 53, 216 + challengeType, 1 );
								drawText( 0, 0, 64, 61, 216 + challengeType + 1, 1 );
								shift = 3;
								break;
							case 2:
								drawText( 0, 0, 64, 56, 216 + challengeType + 1, 1 );
								break;
							default:
								break;
						}
						drawText( 1, 1, 64, 70 + shift, 221, 1 );
						textLen = 0;
						appendNumber( bonusReward );
						appendChar( '$' );
						drawText( 1, 1, 64, 83 + shift, -1, 1 );
						if( pressedKeys != 0 )
						{
							introStep++;
							challengeShown = false;
						}
					}
					return;
				}
				// introStep 1 shows the start prompt and waits for bit 0x800 or 0x10 to start
				// play.
				if( introStep == 1 )
				{
					needRedraw = true;
					drawText( 0, 0, 64, 98, 37, 1 );
					if( ( pressedKeys & 0x810 ) != 0 )
					{
						playing = true;
						introStep++;
					}
				}
				// run() counts time only after a frame set timerRunning, and it clears the flag on
				// each tick, so the clock stops whenever play stops.
				if( playing )
					timerRunning = true;
				if( timeDirty || needRedraw )
					drawTimer( false );
				// Pending blasts advance once per frame, each time with their sound.
				if( pendingHead != pendingTail )
				{
					processBlasts();
					playSound( 1, 1 );
				}
				// Paddle flag 0x200 is set after a lost ball; while it is clear the paddle takes
				// input, and otherwise the balls are rebuilt in the else branch.
				if( ( paddle.flags & 0x200 ) == 0 )
				{
					// Bits 0x404 move the paddle left and bits 0x1008 move it right while held.
					if( ( heldKeys & 0x404 ) != 0 )
						paddle.move( false );
					else if( ( heldKeys & 0x1008 ) != 0 )
						paddle.move( true );
					// Fire (bit 0x800) starts the speed clock on the first serve and releases a
					// held ball.
					if( ( pressedKeys & 0x800 ) != 0 )
					{
						if( rampStart == 0L )
							rampStart = System.currentTimeMillis();
						paddle.fire();
						if( Player.powerActive )
							Player.firePressed = true;
						if( paddle.heldBall >= 0 )
						{
							paddle.release();
							paddle.heldBall = -1;
							playerServed = true;
						}
					}
				} else
				{
					// Rebuild after a lost ball: every slot is emptied, and one ball is placed at
					// y 28160 (110 px) and held.
					for( int i = 0; i < 6; i++ )
					{
						ballActive[i] = false;
						ballSprites[i] = null;
					}
					addBall( ballCount, 16384, 28160, ballBaseSpeed() / 3, ballBaseSpeed(), 0 );
					paddle.heldBall = ballCount++;
					// In survival worlds 4 and up only flag 0x200 is cleared; otherwise the paddle
					// goes back to flags 1 and size level 2, which also clears 0x200.
					if( survival && ( world == 4 || world > 4 ) )
						paddle.flags &= ~0x200;
					else
					{
						paddle.flags = 1;
						paddle.animState = 2;
						paddle.sizeLevel = 2;
					}
					paddle.posX = 16384;
				}
				// During play menuIndex carries the paddle velocity, which is halved later and
				// passed as the paddle speed for bounces.
				menuIndex = paddle.velocity;
				paddle.update();
				updateItems( true );
				updateGift();
				updateBomb();
				paddle.draw( gfx, false );
				for( int i = 0; i < 6; i++ )
				{
					if( ballActive[i] )
					{
						if( i != paddle.heldBall && !ballFrozen[i] )
						{
							// A free ball moves in two half steps, each followed by a tile test,
							// so at 6 pixels per frame it is checked every 3 pixels.
							updateBallAnim( i );
							moveBall( i );
							collideTiles( i );
							moveBall( i );
							collideTiles( i );
							ballBelow[i] |= ballY[i] + ballHalf[i] > paddle.posY;
							if( hitsPaddle( i, paddle ) )
							{
								bounceFlip = !bounceFlip;
								// A contact where ballY minus the ball size is still below the
								// paddle's top is a side hit: X flips once while the ball is
								// falling.
								if( ballY[i] - ballSize[i] > paddle.posY )
								{
									if( !ballBelow[i] && ballVelY[i] > 0 )
									{
										ballBelow[i] = true;
										ballVelX[i] = -ballVelX[i];
									}
								} else if( ( paddle.flags & 2 ) != 0 && paddle.heldBall < 0 && ( prevKeys & 0x800 ) == 0 )
								{
									// sticky paddle catches the ball
									paddle.heldBall = i;
									// While the ball is held, ballVelX stores its offset from the
									// paddle centre and ballVelY is 0.
									ballVelX[i] = ballX[i] - paddle.posX;
									ballVelY[i] = 0;
								} else
								{
									ballBelow[i] = false;
									// The outgoing X velocity depends on where the ball meets the
									// paddle: offset * 2 * speed / width, so the edge gives the
									// full speed and the centre 0. Offset 1280 on a 5120-wide
									// paddle at speed 1024 gives 512, which bounceOffPaddle then
									// scales by 5/4.
									if( bounceOffPaddle( i, ( ballX[i] - paddle.posX ) * 2 * ballSpeed[i] / paddle.width, menuIndex >> 1, true ) )
									{
										paddle.recoilStarted = true;
										if( i == 0 )
											playerServed = true;
										paddle.jumpOffset = -3;
										paddle.jumpSpeed = 1;
									}
								}
							}
							if( ballSprites[i] != null )
								drawBall( i );
							// The floor item saves one ball: the ball bounces at y 32512 (127 px)
							// and the floor is used up.
							if( floorActive && ballY[i] + ballHalf[i] > 32512 )
							{
								floorActive = false;
								ballVelY[i] = -ballVelY[i];
								ballY[i] = 32512 - ballHalf[i];
							}
							// A ball whose top passes 32768 (128 px) is lost.
							if( ballY[i] - ballHalf[i] > 32768 )
							{
								// In survival, losing ball 0 clears every slot and scores a point
								// for the right side.
								if( survival && i == 0 )
								{
									for( int j = 0; j < 6; j++ )
									{
										ballActive[j] = false;
										ballSprites[j] = null;
									}
									ballCount = 0;
									rightScore++;
								} else
								{
									// When the last ball goes, 1000 points are lost if bricks
									// remain (the score stops at 0) and the loop ends; otherwise
									// the slot is freed and i-- revisits it.
									if( --ballCount <= 0 )
									{
										ballActive[0] = false;
										ballSprites[0] = null;
										if( brickCount > 0 )
											score -= 1000L;
										if( score < 0L )
											score = 0L;
										break;
									}
									ballActive[i] = false;
									ballSprites[i] = null;
									i--;
								}
							}
						} else if( ballFrozen[i] )
						{
							drawBall( i );
						} else
						{
							// A held ball is kept within half the paddle's pixel width of the
							// paddle centre.
							int left = paddle.posX - ( paddleWidths[paddle.sizeLevel] / 2 << 8 );
							int right = paddle.posX + ( paddleWidths[paddle.sizeLevel] / 2 << 8 );
							if( left > ballX[i] )
								ballX[i] = left;
							if( right < ballX[i] )
								ballX[i] = right;
							drawBall( i );
						}
					}
				}
				updateParticles();
				SpriteSheet.graphics = gfx;
				SpriteSheet.directGraphics = DirectUtils.getDirectGraphics( gfx );
				if( floorActive )
				{
					gfx.setColor( -251 );
					gfx.drawLine( 9, 127, 118, 127 );
					gfx.drawLine( 9, 126, 118, 126 );
				}
				// Level cleared, in the campaign: no bricks, falling items, gift or running blast
				// are left.
				if( brickCount == 0 && itemCount == 0 && bonusY == -1 && !survival && bombKind < 0 )
				{
					// Levels 0 to 2 show story or tip texts on clearing, chosen by whether that
					// level's gift was collected; level 3 shows the purchase panel instead of
					// ending.
					if( level == 0 )
					{
						if( giftCollected[0] )
						{
							currentTips[0] = storyTexts[0];
							currentTips[1] = storyTexts[1];
						} else
						{
							currentTips[0] = tipTexts[4];
							currentTips[1] = tipTexts[5];
						}
						showTip();
					} else if( level == 1 )
					{
						if( giftCollected[1] )
						{
							currentTips[0] = tipTexts[2];
							currentTips[1] = 271;
							showTip();
						}
					} else if( level == 2 )
					{
						currentTips[0] = storyTexts[3];
						currentTips[1] = storyTexts[4];
						showTip();
					} else if( level == 3 )
					{
						drawPanel( 2, 2, 123, 123 );
						rightSoftKey = 230;
						leftSoftKey = 229;
						drawSoftKeys();
						drawPurchaseInfo();
						if( ( pressedKeys & 0x80810 ) != 0 )
						{
							level = 2;
							save();
							screen = 20;
							startLoading( 20 );
							return;
						}
						if( ( pressedKeys & 0x100000 ) != 0 )
						{
							level = 2;
							openDemoUrl();
							return;
						}
						break;
					}
					// For levels below 3 the first pass only sets levelEndDelay, so a tip opened
					// here is shown before a later pass ends the level.
					if( level < 3 && !levelEndDelay )
						levelEndDelay = true;
					else
					{
						levelEndDelay = false;
						playSound( 4, 1 );
						if( !lifeLost )
							score += 1000L;
						// End bonus: 1000 points without a lost ball, plus a tenth of the
						// milliseconds left, so 95000 ms adds 950. Screen 53 then runs the outro,
						// with startTime 0 marking its first phase.
						score += timeLeft / 100L;
						endType = 0;
						screen = 53;
						save();
						startTime = 0L;
					}
				}
				// All balls lost with bricks left. In the campaign a life is taken, the speed
				// ramps up again from the minimum, the power state ends, and screen 52 sinks the
				// paddle before returning here. In both modes play stops, and introStep 1 then
				// waits for the start key.
				if( ballCount == 0 && brickCount > 0 && ( paddle.flags & 0x200 ) == 0 )
				{
					playSound( 3, 1 );
					itemCount = 0;
					bonusY = -1;
					if( !survival )
					{
						lives -= lifeCost;
						speedBonus = 0;
						lastSpeed = ballBaseSpeed();
						speedRamp = true;
						rampSpeed = 896;
						rampStart = 0L;
						popupText = -1;
						Player.powerActive = false;
						paddle.sizeLevel = 2;
						lifeLost = true;
						paddle.addFlags( 512 );
						returnScreen = 5;
						screen = 52;
					}
					playing = false;
					introStep = 1;
				}
				// Running out of lives goes to screen 8, which asks whether to continue.
				if( lives == 0 )
				{
					playSound( 3, 1 );
					menuIndex = 0;
					screen = 8;
				}
				if( ( pressedKeys & 0x80000 ) != 0 )
				{
					togglePause( true );
					return;
				}
				break;
			case 7:
				{
					// Pause menu over the still field. Garbage is collected every 10 frames,
					// entries come from pauseTexts with the sound state added to entry 1, and the
					// arrows move 3 pixels every 2 frames.
					if( frameCount % 10 == 0 )
						System.gc();
					leftSoftKey = 29;
					rightSoftKey = 31;
					dialogState = -1;
					drawField( true );
					paddle.draw( gfx, false );
					if( playing )
					{
						for( int i = 0; i < 6; i++ )
							if( ballActive[i] )
								drawBall( i );
					}
					if( survival )
					{
						switch( world )
						{
							case 0:
								drawExtra();
								break;
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
								rival.draw( gfx, true );
								break;
							default:
								break;
						}
					}
					frameCount++;
					textLen = 0;
					appendText( pauseTexts[menuIndex] );
					if( menuIndex == 1 )
						appendText( soundOn ? 213 : 214 );
					drawText( 1, 1, 64, 98, -1, 1 );
					int offset;
					if( frameCount % 4 < 2 )
						offset = 3;
					else
						offset = 0;
					arrowSheet.transform = 8192;
					arrowSheet.drawFrame( 0, 11 + offset, 98, 0, null );
					arrowSheet.transform = 0;
					arrowSheet.drawFrame( 0, 111 - offset, 98, 0, null );
					if( moveSelection( 4 ) )
					{
						// Bit 0x100000 forces the resume entry and also leaves through togglePause
						// below.
						if( ( pressedKeys & 0x100000 ) != 0 )
							menuIndex = 0;
						switch( menuIndex )
						{
							case 0:
								needRedraw = true;
								screen = 5;
								break;
							case 1:
								soundOn = !soundOn;
								break;
							case 2:
								startLoading( 20 );
								break;
							case 3:
								if( dialogState == -1 )
									showDialog( 210, 7, false );
								break;
							default:
								break;
						}
					}
					if( ( pressedKeys & 0x100000 ) != 0 )
					{
						togglePause( false );
						return;
					}
					break;
				}
			// Continue dialog with the restart cost; yes is preselected after showDialog cleared
			// it.
			case 8:
				dialogState = -1;
				showDialog( 38, 8, true );
				yesSelected = true;
				return;
			case 10:
				// First intro frame: loads the level index and ball arrays, reads the first 11653
				// bytes of "/d", and draws the logo from offset 0, centred and 10 pixels high. The
				// stream stays open for screen 11, which reads the rest of the same file.
				if( introStart == 0L )
				{
					introStart = System.currentTimeMillis();
					loading = true;
					SpriteSheet.graphics = gfx;
					SpriteSheet.directGraphics = DirectUtils.getDirectGraphics( gfx );
					gfx.setClip( 0, 0, 128, 128 );
					gfx.setColor( 0 );
					gfx.fillRect( 0, 0, 128, 128 );
					loadLevelIndex();
					initBalls();
					try
					{
						resBuf = new byte[11653];
						resStream = "".getClass().getResourceAsStream( "/d" );
						resStream.read( resBuf );
					} catch( Exception e ) {}
					effectSheets = new SpriteSheet[1];
					effectSheets[0] = new SpriteSheet( true );
					effectSheets[0].loadFrom( resBuf, 0 );
					effectSheets[0].drawFrame( 0, ( 128 - effectSheets[0].getFrameWidth() ) / 2, ( 128 - effectSheets[0].getFrameHeight() ) / 2 - 10, 0, null );
				}
				// The logo stays for 3 seconds.
				if( System.currentTimeMillis() - introStart > 3000L )
				{
					screen = 11;
					return;
				}
				break;
			case 11:
				{
					// Builds the header, the two fonts and the arrow sheet from the intro buffer,
					// then reads the remaining parts of "/d" in file order, so the reads below
					// must keep that order.
					System.gc();
					headerSheet = new SpriteSheet( true );
					headerSheet.loadFrom( resBuf, 2802 );
					fonts = new SpriteSheet[2];
					fonts[0] = new SpriteSheet( false );
					fonts[0].loadFrom( resBuf, 9197 );
					fonts[1] = new SpriteSheet( false );
					fonts[1].loadFrom( resBuf, 10344 );
					arrowSheet = new SpriteSheet( true );
					arrowSheet.loadFrom( resBuf, 11613 );
					giftCollected = new boolean[5];
					worldFlagsA = new boolean[5];
					worldFlagsB = new boolean[5];
					for( int i = 0; i < 5; i++ )
						giftCollected[i] = false;
					sounds = new Sound[14];
					int index = 0;
					try
					{
						// the rest of "/d": sounds, square root table and tables
						for( ; index < 14; index++ )
						{
							// Each sound is preceded by its length as a little-endian 16-bit
							// value.
							int length = ( resStream.read() & 0xff ) + ( ( resStream.read() & 0xff ) << 8 );
							byte[] data = new byte[length];
							resStream.read( data );
							sounds[index] = new Sound( data, 1 );
						}
						sounds[12].setGain( 255 );
						// The square root table is 256 little-endian shorts.
						for( int i = 0; i < 256; i++ )
							sqrtTable[i] = (short) ( ( resStream.read() & 0xff ) + ( ( resStream.read() & 0xff ) << 8 ) );
						for( int i = 0; i < 8; i++ )
							resStream.read( extraPairs[i] );
						resStream.read( paddleWidths );
						resStream.read( extraDataA );
						resStream.read( extraDataB );
						resStream.read( worldTable );
						resStream.read( extraDataC );
						resStream.close();
					} catch( Exception e ) {}
					resBuf = null;
					// "/t" holds 8001 bytes of texts followed by the 59-entry character table.
					resStream = "".getClass().getResourceAsStream( "/t" );
					try
					{
						texts = new byte[8001];
						resStream.read( texts );
						charTable = new byte[59];
						resStream.read( charTable );
						resStream.close();
						resStream = null;
					} catch( Exception e ) {}
					bestTimes = new long[10];
					itemSeen = new boolean[23];
					// Restores the saved fields, sets unlock bit 0 and moves to the sound question
					// on screen 666.
					loadSave();
					unlockMask |= 1;
					portraitX = 99;
					screen = 666;
					startTime = System.currentTimeMillis();
					Math.abs( rng.nextInt() );
					return;
				}
			case 12:
				// Menu loader, one step per frame as set up by startLoading.
				menuIndex += 20;
				drawProgressBar( menuIndex );
				switch( menuIndex )
				{
					case 0:
						// Step 0 frees game resources and rebuilds the menu texts as openMainMenu
						// does, without saving.
						freeResources();
						menuTexts[0] = 0;
						menuTexts[1] = 32;
						textLen = 0;
						appendText( 198 );
						appendText( soundOn ? 213 : 214 );
						menuTexts[2] = -1;
						menuTexts[3] = 2;
						menuTexts[4] = 3;
						menuTexts[5] = 195;
						menuTexts[6] = 200;
						menuTexts[7] = 201;
						pauseTexts[0] = 197;
						pauseTexts[1] = 198;
						pauseTexts[2] = 199;
						pauseTexts[3] = 200;
						break;
					case 20:
						loadResource( "/spl", 16726 );
						splashSheet = new SpriteSheet( true );
						splashSheet.loadFrom( resBuf, 0 );
						resBuf = null;
						break;
					case 40:
						// Composes the splash into screenPixels; drawLevelCard then drops the
						// splash sheet.
						drawLevelCard( -1, false );
						break;
					case 60:
						loadResource( "/mn", 1746 );
						menuSheet = new SpriteSheet( false );
						menuSheet.loadFrom( resBuf, 0 );
						break;
					case 100:
						resBuf = null;
						System.gc();
						menuIndex = gameSaved ? 1 : 0;
						screen = loadTarget;
						break;
					default:
						break;
				}
				// Because loading is cleared just below, sounds[12] plays only on the first loader
				// frame after the intro.
				if( loading )
					playSound( 12, 1 );
				loading = false;
				return;
			case 13:
				// Level loader, one step per frame.
				menuIndex += 20;
				drawProgressBar( menuIndex );
				switch( menuIndex )
				{
					case 0:
						// Step 0 resets per-level state: three minutes on the clock (180000 ms),
						// no items or balls, and bestLevel advanced only for levels 0 to 2.
						freeResources();
						if( levelToLoad < 3 )
							setupTips();
						speedRamp = false;
						speedBonus = 0;
						if( levelToLoad > bestLevel && levelToLoad < 3 )
						{
							bestLevel = levelToLoad;
							save();
						}
						tipsShown = 0;
						Player.powerActive = false;
						popupText = -1;
						itemCount = 0;
						ballCount = 0;
						floorActive = false;
						timeLeft = 180000L;
						lifeLost = false;
						itemsSpawned = 0;
						if( levelToLoad < 3 )
							level = levelToLoad;
						survival = false;
						break;
					case 20:
						// Step 20 reads the two tile layers.
						loadLevelData( levelToLoad );
						break;
					case 40:
						if( survival )
						{
							drawLevelCard( levelToLoad + 1 - 3, false );
							rightScore = 0;
							leftScore = 0;
							break;
						}
						// The level card uses world levelToLoad / 10, so level 12 uses world 1.
						drawLevelCard( levelToLoad / 10, true );
						break;
					case 60:
						// Tile, effect and item sheets come from offsets in "/gm"; resBuf is kept
						// for step 80.
						loadResource( "/gm", 5545 );
						tileSheet = new SpriteSheet( false );
						tileSheet.loadFrom( resBuf, 0 );
						effectSheets = new SpriteSheet[2];
						for( int i = 0; i < 2; i++ )
							effectSheets[i] = new SpriteSheet( false );
						effectSheets[0].loadFrom( resBuf, 1688 );
						effectSheets[0].cacheFrames( 0 );
						effectSheets[1].loadFrom( resBuf, 2028 );
						effectSheets[1].cacheFrames( 0 );
						itemSheet = new SpriteSheet( false );
						itemSheet.loadFrom( resBuf, 2296 );
						itemSheet.cacheFrames( 0 );
						break;
					case 80:
						ballSheet = new SpriteSheet( false );
						ballSheet.loadFrom( resBuf, 3594 );
						ballSheet.cacheFrames( 0 );
						paddle = new Player();
						Player.sheet = new SpriteSheet( false );
						Player.sheet.loadFrom( resBuf, 3856 );
						resBuf = null;
						loadResource( "/g", 1716 );
						giftSheet = new SpriteSheet( false );
						giftSheet.loadFrom( resBuf, giftOffsets[0] );
						resBuf = null;
						break;
					case 100:
						tileSprite = new SpriteAnimator( tileSheet );
						pendingBlasts = new byte[259];
						particles = new SpriteAnimator[30];
						itemType = new int[20];
						itemX = new int[20];
						itemY = new int[20];
						itemSprites = new SpriteAnimator[20];
						introStep = 0;
						frameCount = 0;
						if( survival && rival == null )
						{
							rival = new Player();
							rival.posY = 3584;
							rival.addFlags( 1 );
						}
						bonusY = -1;
						lastLeftScore = -1;
						lastRightScore = -1;
						shownScore = -1L;
						for( int i = 0; i < 6; i++ )
						{
							ballActive[i] = false;
							ballSprites[i] = null;
						}
						// The first ball starts held above the paddle at y 28160, at the base
						// speed.
						addBall( 0, paddle.posX, 28160, ballBaseSpeed() / 3, ballBaseSpeed(), 0 );
						paddle.heldBall = ballCount++;
						// Key state is cleared so a key held through loading does not fire the
						// ball.
						releasedKeys = 0;
						heldKeys = 0;
						pressedKeys = 0;
						prevKeys = 0;
						playSound( 11, 1 );
						menuIndex = 0;
						canContinue = true;
						screen = 5;
						break;
					default:
						break;
				}
				return;
			case 14:
				{
					// Level results. For levels 0 to 3 it shows the gift if it was collected.
					// Confirm loads the next level modulo 3; from level 2 it sets level 3 and
					// returns to screen 5, whose cleared-level branch shows the purchase panel for
					// level 3.
					rightSoftKey = 32;
					drawPanel( 2, 2, 123, 123 );
					drawText( 1, 1, 64, 10, 203, 1 );
					if( !lifeLost )
						drawText( 1, 1, 64, 36, 205, 1 );
					if( level <= 3 )
					{
						if( giftCollected[level] )
						{
							drawText( 1, 1, 64, 78, 206, 1 );
							drawText( 0, 0, 64, 90, 110 + level, 1 );
							SpriteSheet.graphics = gfx;
							giftSheet.drawFrame( giftFrame( level ), 54, 100, 0, null );
						} else
							drawText( 1, 1, 64, 78, 207, 1 );
					}
					drawTimer( true );
					if( ( pressedKeys & 0x80810 ) != 0 )
					{
						if( level + 1 != 3 )
						{
							loadLevel( ( level + 1 ) % 3 );
							return;
						}
						level = 3;
						screen = 5;
						return;
					}
					break;
				}
			case 20:
				dialogState = -1;
				rightSoftKey = 31;
				drawMainMenu( 8 );
				// A notice covers the menu for noticeFrames frames.
				if( noticeFrames > 0 )
				{
					drawText( 1, 0, 64, 54, 252, 1 );
					drawText( 1, 0, 64, 64, noticeText, 1 );
					noticeFrames--;
					return;
				}
				break;
			case 21:
				// Passes through once: resets progress, loads the portrait and moves to screen 51,
				// applying any avatar keys pressed this frame.
				level = 0;
				resetSave();
				loadPortraits();
				screen = 51;
				if( ( pressedKeys & 0x505 ) != 0 )
				{
					// avatarIndex skips 1: left from 2 gives 0 and from 0 gives 6, and right from
					// 0 gives 2 and from 6 gives 0.
					avatarIndex--;
					if( avatarIndex < 0 )
						avatarIndex = 6;
					else if( avatarIndex == 1 )
						avatarIndex = 0;
					else if( avatarIndex == 7 )
						avatarIndex = 6;
				}
				if( ( pressedKeys & 0x500a ) != 0 )
				{
					avatarIndex++;
					if( avatarIndex == 1 )
						avatarIndex = 2;
					else if( avatarIndex == 7 )
						avatarIndex = 0;
				}
				if( ( pressedKeys & 0x100000 ) != 0 )
				{
					playSound( 7, 1 );
					menuIndex = gameSaved ? 1 : 0;
					screen = 20;
					openMainMenu();
					return;
				}
				break;
			case 23:
				drawHelpPages( 255, 1 );
				return;
			case 24:
				drawHelpPages( 256, 7 );
				return;
			case 27:
				// Campaign end screen. For 4 seconds after tickStart the right label is 271 and
				// confirm is ignored.
				winTime = System.currentTimeMillis();
				if( winTime - tickStart > 4000L )
					rightSoftKey = 32;
				else
					rightSoftKey = 271;
				drawField( true );
				allCleared = true;
				// allCleared needs the gifts of levels 0 to 2. Confirm then loads level 3;
				// otherwise it sets level 4 and returns to the menu.
				for( int i = 0; i < 3; i++ )
				{
					if( !giftCollected[i] )
					{
						allCleared = false;
						break;
					}
				}
				if( allCleared )
				{
					drawPanel( 10, 30, 108, 60 );
					drawText( 1, 1, 64, 35, 223, 1 );
					drawText( 0, 0, 64, 55, 224, 1 );
					drawText( 0, 0, 64, 63, 225, 1 );
					drawText( 0, 0, 64, 71, 226, 1 );
				} else
				{
					drawPanel( 5, 20, 118, 90 );
					drawText( 1, 1, 64, 25, 227, 1 );
					drawText( 0, 0, 64, 47, 228, 1 );
					drawText( 0, 0, 64, 55, 231, 1 );
					drawText( 1, 1, 64, 63, 232, 1 );
					drawText( 0, 0, 64, 75, 234, 1 );
					drawText( 1, 1, 64, 84, 235, 1 );
					drawText( 0, 0, 64, 95, 236, 1 );
				}
				if( ( pressedKeys & 0x80810 ) != 0 )
				{
					if( rightSoftKey == 271 )
						return;
					survival = false;
					if( allCleared )
					{
						level = 3;
						loadLevel( level );
					} else
					{
						level = 4;
						screen = 20;
						startLoading( 20 );
					}
					save();
				}
				break;
			case 28:
				rightSoftKey = 32;
				drawField( true );
				drawPanel( 2, 35, 123, 50 );
				drawText( 1, 0, 64, 42, 240, 1 );
				drawText( 1, 0, 64, 55, 241, 1 );
				drawText( 1, 0, 64, 69, avatarText, 1 );
				// World complete: the default avatar comes from worldTable[world + 1]. Confirm
				// advances a world below 3 and sets level to world * 10, then goes to the setup
				// screen 21.
				defaultAvatar = worldTable[world + 1];
				avatarIndex = defaultAvatar;
				if( ( pressedKeys & 0x80810 ) != 0 )
				{
					playSound( 7, 1 );
					if( world < 3 )
					{
						survival = false;
						world++;
						level = world * 10;
					}
					startLoading( 21 );
					save();
					return;
				}
				break;
			case 29:
				// Game over: sinks the paddle, then shows the continue dialog.
				returnScreen = 8;
				screen = 52;
				return;
			case 33:
				{
					// Tip screen. highestWorld is the last of the five worldTable entries whose
					// bit is set in unlockMask, and chapter is the world the level belongs to.
					int chapter = level / 10;
					int highestWorld = 0;
					for( int i = 0; i < 5; i++ )
					{
						byte bit = worldTable[i];
						if( ( unlockMask & 1 << bit ) != 0 )
							highestWorld = i;
					}
					// forceTip shows tips in any case. Otherwise they are passed over when a later
					// world is unlocked and bestLevel is not this level, or, in the highest
					// unlocked world, when bestLevel is past this level.
					if( !forceTip && ( highestWorld > chapter && bestLevel != level || highestWorld == chapter && bestLevel > level ) )
					{
						// tips already seen are skipped
						if( level % 10 != 0 )
						{
							screen = afterTipScreen;
							tipActive = false;
							afterTipScreen = 5;
							tickStart = System.currentTimeMillis();
							tipPage += 2;
							tipsShown++;
							portraitSheet = null;
							return;
						}
						// Levels that are multiples of 10 still show one page, finalTip.
						tipPageCount = 1;
						currentTips[0] = finalTip;
					}
					drawField( true );
					leftSoftKey = 212;
					rightSoftKey = 270;
					drawTip();
					boolean skipAll = false;
					// Keys count only after 10 frames, so a press left over from the previous
					// screen does not skip the tip; bit 0x100000 jumps to the last page.
					if( pressedKeys != 0 && frameCount >= 10 && ( pressedKeys & 0x100000 ) != 0 )
					{
						tipPage = tipPageCount - 1;
						skipAll = true;
					}
					if( pressedKeys != 0 && frameCount >= 10 && ( ( pressedKeys & 0x80000 ) != 0 || ( pressedKeys & 0x800 ) != 0 ) || skipAll )
					{
						tipPage++;
						if( tipPage == tipPageCount )
						{
							tipsShown++;
							tipActive = false;
							// Finishing the tips in the highest unlocked world records this level
							// as bestLevel.
							if( highestWorld == chapter && level > bestLevel )
							{
								bestLevel = level;
								save();
							}
							if( forceTip )
								forceTip = false;
							screen = afterTipScreen;
							// In survival world 2 the tips lead to a message that takes 250000
							// points, or the whole score when it is lower, and then returns to
							// afterTipScreen.
							if( survival && world == 2 )
							{
								screen = 38;
								if( score >= 250000L )
								{
									messageText = 249;
									score -= 250000L;
								} else
								{
									textLen = 0;
									appendText( 250 );
									appendNumber( score );
									appendChar( '!' );
									messageText = -1;
									score = 0L;
								}
								messageReturn = afterTipScreen;
							}
							afterTipScreen = 5;
							tickStart = System.currentTimeMillis();
							portraitSheet = null;
						}
					}
					frameCount++;
					return;
				}
			case 34:
				screen = 21;
				if( ( pressedKeys & 0x100000 ) != 0 )
				{
					menuIndex = 0;
					screen = 20;
					return;
				}
				break;
			case 38:
				{
					// Message panel sized at 5 pixels per glyph: a 12-glyph text gives a 60-pixel
					// panel at x 34.
					int length = textLen;
					rightSoftKey = 32;
					if( messageText != -1 )
					{
						int index = messageText << 1;
						length = textOffset( index + 2 ) - textOffset( index );
					}
					int width = length * 5;
					drawPanel( 64 - width / 2, 50, width, 15 );
					messageFrames++;
					drawText( 0, 0, 64, 55, messageText, 1 );
					if( ( pressedKeys & 0x180810 ) != 0 )
					{
						screen = messageReturn;
						return;
					}
					break;
				}
			case 40:
				{
					rightSoftKey = 31;
					// The dialog is centred vertically on y 64.
					int top = 64 - ( dialogHeight >> 1 );
					// Dialogs opened from the menus draw over the stored background; cost dialogs
					// and those from the pause menu draw over the field and HUD.
					if( !dialogCost && dialogReturn != 7 )
					{
						DirectGraphics directGraphics = DirectUtils.getDirectGraphics( gfx );
						directGraphics.drawPixels( screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444 );
					} else
					{
						drawField( true );
						drawTimer( false );
					}
					drawPanel( 14, top, 100, dialogHeight );
					if( dialogCost && !survival )
					{
						// The restart price is 200000 points, or the whole score when that is
						// lower.
						restartCost = 200000;
						if( restartCost > score )
							restartCost = (int) score;
						textLen = 0;
						appendText( dialogText );
						appendText( 250 );
						appendNumber( restartCost );
						// The line is copied out of textBuf because drawLines rebuilds textBuf
						// when a line starts with code 61.
						byte[] line = new byte[textLen];
						System.arraycopy( textBuf, 0, line, 0, textLen );
						drawLines( line, 0, textLen, 64, top + 6, 0, 1, 1 );
					} else
						drawTextBlock( dialogText, 64, top + 6, 0, 1, 1 );
					// The selected answer uses font 1 with palette 2 and sits 2 pixels higher.
					if( yesSelected )
					{
						drawText( 1, 2, 41, top + dialogHeight - 6 - 9, 27, 4 );
						drawText( 0, 1, 87, top + dialogHeight - 6 - 7, 28, 8 );
					} else
					{
						drawText( 0, 1, 41, top + dialogHeight - 6 - 7, 27, 4 );
						drawText( 1, 2, 87, top + dialogHeight - 6 - 9, 28, 8 );
					}
					// Bits 0x4, 0x8, 0x400 and 0x1000 (codes -3, -4, 52 and 54) switch the answer.
					if( ( pressedKeys & 0x140c ) != 0 )
						yesSelected = !yesSelected;
					if( ( pressedKeys & 0x80810 ) != 0 )
					{
						playSound( 7, 1 );
						// restartCost, set only while a cost dialog draws, is subtracted here and
						// then cleared.
						score -= restartCost;
						restartCost = 0;
						if( yesSelected )
						{
							// Yes: from settings the save is reset and a message shown; from game
							// over the lives refill and the level, or survival entry 3 + world -
							// 1, loads again; from pause or the main menu the purchase screen 54
							// follows; any other origin ends the program.
							if( dialogReturn == 47 )
							{
								resetSave();
								save();
								messageText = 269;
								messageReturn = dialogReturn;
								screen = 38;
							} else if( dialogReturn == 8 )
							{
								lives = 10;
								introStep = 0;
								playing = false;
								save();
								loadLevel( survival ? 3 + world - 1 : level );
							} else if( dialogReturn != 7 && dialogReturn != 20 )
								screen = -1;
							else
								screen = 54;
						} else if( dialogReturn == 20 )
						{
							// No: the main menu returns to itself, game over reloads the menu with
							// full lives, and settings and pause go back to their own screen.
							menuIndex = gameSaved ? 1 : 0;
							screen = 20;
						} else if( dialogReturn != 47 && dialogReturn != 7 && dialogReturn != 20 )
						{
							if( dialogReturn == 8 )
							{
								lives = 10;
								save();
								startLoading( 20 );
							}
						} else
							screen = dialogReturn;
						dialogState = 0;
						return;
					}
					break;
				}
			case 42:
				// Challenge check: type 0 needs no lost ball, type 1 at least 120 seconds left,
				// and type 2 no item dropped; a failed challenge goes straight to the results.
				if( challengeActive )
				{
					bonusReward = 0;
					switch( challengeType )
					{
						case 0:
							if( !lifeLost )
								bonusReward = 500 + 100 * ( level + world * 10 );
							break;
						case 1:
							if( (int) timeLeft / 1000 >= 120 )
								bonusReward = 500 + 100 * ( level + world * 10 );
							break;
						case 2:
							if( itemsSpawned == 0 )
								bonusReward = 500 + 100 * ( level + world * 10 );
							break;
						default:
							break;
					}
					if( bonusReward == 0 )
					{
						screen = 14;
						return;
					}
					rightSoftKey = 32;
					drawField( true );
					drawPanel( 4, 40, 118, 60 );
					drawText( 1, 1, 64, 44, 220, 1 );
					drawText( 1, 1, 64, 55, 202, 1 );
					int shift = 0;
					switch( challengeType )
					{
						case 0:
							drawText( 0, 0, 64, 70, 216 + challengeType, 1 );
							break;
						case 1:
							drawText( 0, 0, 64, 69, 216 + challengeType, 1 );
							drawText( 0, 0, 64, 78, 216 + challengeType + 1, 1 );
							shift = 6;
							break;
						case 2:
							drawText( 0, 0, 64, 70, 216 + challengeType + 1, 1 );
							break;
						default:
							break;
					}
					textLen = 0;
					appendText( 221 );
					appendChar( ' ' );
					appendNumber( bonusReward );
					appendChar( '$' );
					drawText( 0, 0, 64, 84 + shift, -1, 1 );
					// Confirm pays the reward and shows the results.
					if( ( pressedKeys & 0x80810 ) != 0 )
					{
						screen = 14;
						endType = 0;
						startTime = 0L;
						score += bonusReward;
						return;
					}
					break;
				}
				screen = 14;
				endType = 0;
				startTime = 0L;
				return;
			case 43:
				leftSoftKey = 29;
				drawInfoScreen();
				if( ( pressedKeys & 0x110800 ) != 0 )
				{
					openMainMenu();
					return;
				}
				break;
			case 44:
				// The ending is drawn until confirmed; once endingSeen is set, this screen resets
				// world and level and goes straight to the menu.
				if( !endingSeen )
					drawEnding();
				rightSoftKey = 32;
				if( ( pressedKeys & 0x80810 ) == 0 && !endingSeen )
					break;
				world = 0;
				level = 0;
				survival = false;
				screen = 20;
				endingSeen = true;
				save();
				return;
			case 47:
				// Sound toggle entry: flips soundOn, stops playback when sound goes off, and
				// returns to the menu on that entry.
				soundOn = !soundOn;
				if( !soundOn )
					stopSounds();
				openMainMenu();
				menuIndex = 2;
				return;
			case 51:
				{
					leftSoftKey = 29;
					rightSoftKey = 32;
					// Level intro screen with the portrait, avatar name 18 + avatarIndex and world
					// text 105 + world.
					headerSheet.paletteIndex = world;
					gfx.setColor( colorFor( world ) );
					gfx.fillRect( 0, 0, 128, 128 );
					gfx.setColor( -16777216 );
					gfx.fillRect( 5, 2, 116, 115 );
					drawHeader( 3 );
					drawFrame( 6, 2, 115, 115 );
					drawPortrait( 72, 38 );
					gfx.setColor( -1 );
					gfx.drawLine( 11, 26, 117, 26 );
					gfx.drawLine( 11, 104, 117, 104 );
					drawText( 1, 1, 12, 10, 18 + avatarIndex, 4 );
					drawText( 0, 0, 9, 28, 97, 4 );
					drawText( 0, 0, 9, 38, 98, 4 );
					textLen = 0;
					appendText( 100 );
					appendText( 105 + world );
					drawText( 0, 0, 120, 107, -1, 8 );
					if( ( pressedKeys & 0x100000 ) != 0 )
					{
						portraitSheet = null;
						screen = 20;
						openMainMenu();
						return;
					}
					if( ( pressedKeys & 0x80810 ) != 0 )
					{
						portraitSheet = null;
						// Start loads the level; survival uses level entry 3 + world - 1.
						loadLevel( survival ? 3 + world - 1 : level );
						return;
					}
					break;
				}
			case 52:
				{
					// the paddle sinks while sparks fly
					drawField( true );
					paddle.draw( gfx, false );
					drawTimer( false );
					SpriteAnimator spark = new SpriteAnimator( effectSheets[0] );
					// nextInt() % 1280 may be negative, so sparks spread up to 5 px either side of
					// paddle.posX - 512
					spark.setPosition( paddle.posX - 512 + rng.nextInt() % 1280, paddle.posY + rng.nextInt() % 512 );
					addParticle( spark );
					// The paddle drops 1 pixel per frame until y 31744 (124 px), then returnScreen
					// takes over.
					if( paddle.posY < 31744 )
						paddle.posY += 256;
					else
						screen = returnScreen;
					updateParticles();
					return;
				}
			case 53:
				// Outro, phased by startTime: it stays 0 until the tiles are gone, then holds the
				// time the last one went.
				if( startTime < 1000L )
				{
					// clear the remaining tiles one per frame, bottom row first
					boolean done = true;
					// Once a tile is found, done is false and the remaining rows are passed over,
					// so each frame removes only the leftmost tile of the lowest occupied row.
					for( int row = gridH - 1; row >= 0; row-- )
					{
						if( done )
						{
							for( int col = 0; col < gridW; col++ )
							{
								if( tileGrid[col][row] != 0 )
								{
									done = false;
									tileDirty = true;
									tileGrid[col][row] = 0;
									SpriteAnimator spark = new SpriteAnimator( effectSheets[0] );
									spark.setPosition( ( col + gridX ) * 2560 + 2304, ( row + gridY ) * 1280 + 3078 );
									addParticle( spark );
									break;
								}
							}
						}
					}
					if( done )
					{
						// The exit direction is +1 when the paddle is in the right half (x at or
						// past 16384, 64 px) and -1 otherwise.
						if( paddle.posX >= 16384 )
							menuIndex = 1;
						else
							menuIndex = -1;
						exitStep = 0;
						startTime = System.currentTimeMillis();
					}
					drawField( true );
					drawCorner( gfx );
					paddle.draw( gfx, false );
				} else if( System.currentTimeMillis() - startTime < 4000L )
				{
					drawField( true );
					drawCorner( gfx );
					switch( endType )
					{
						case 0:
						case 2:
							drawText( 1, 1, 64, 40, 204, 1 );
							drawText( 1, 1, 64, 55, 203, 1 );
							break;
						case 1:
							drawText( 1, 1, 64, 40, 222, 1 );
							break;
						default:
							break;
					}
					SpriteAnimator spark = new SpriteAnimator( effectSheets[(int) ( System.currentTimeMillis() % 2L )] );
					// Sparks land within 45 pixels of (60, 60), since the remainder of nextInt by
					// 11520 can be negative.
					spark.setPosition( 15360 + rng.nextInt() % 11520, 15360 + rng.nextInt() % 11520 );
					addParticle( spark );
					paddle.velocity = 0;
					paddle.draw( gfx, false );
				} else if( paddle.posX + paddle.width / 2 > 2304 && paddle.posX - paddle.width / 2 < 30464 )
				{
					// the paddle leaves the field
					drawField( true );
					drawCorner( gfx );
					// Steps 0 to 3 move the paddle 6 pixels toward its own side, steps 4 to 9
					// pause, and from step 10 it moves 24 pixels per frame the other way until it
					// is off the field.
					if( exitStep < 4 )
					{
						paddle.posX += menuIndex * 6 * 256;
						paddle.clampPosition();
					} else if( exitStep >= 10 )
						paddle.posX -= menuIndex * 24 * 256;
					exitStep++;
					gfx.setClip( 9, 0, 110, 128 );
					paddle.draw( gfx, false );
				} else
				{
					gfx.setClip( 0, 0, 128, 128 );
					// endType 0 goes to the challenge check; endType 1 shows tips 8 and 9 and then
					// the campaign end screen 27.
					switch( endType )
					{
						case 0:
							screen = 42;
							break;
						case 1:
							currentTips[0] = tipTexts[8];
							currentTips[1] = tipTexts[9];
							afterTipScreen = 27;
							showTip();
							break;
						default:
							break;
					}
				}
				updateParticles();
				// The text is drawn again after the particles so that it stays on top.
				if( endType == 0 )
				{
					drawText( 1, 1, 64, 40, 204, 1 );
					drawText( 1, 1, 64, 55, 203, 1 );
				} else if( endType == 1 )
					drawText( 1, 1, 64, 40, 222, 1 );
				gfx.setClip( 0, 0, 128, 128 );
				drawTimer( false );
				return;
			case 54:
				// Purchase screen: confirm ends the program, and the left soft key opens the demo
				// address.
				drawPanel( 2, 2, 123, 123 );
				rightSoftKey = 200;
				leftSoftKey = 229;
				drawSoftKeys();
				drawPurchaseInfo();
				if( ( pressedKeys & 0x80810 ) != 0 )
					screen = -1;
				if( ( pressedKeys & 0x100000 ) != 0 )
				{
					openDemoUrl();
					return;
				}
				break;
			case 79:
				// Black screen until the clock passes startTime, then the menu loads.
				gfx.setColor( 0 );
				gfx.fillRect( 0, 0, 128, 128 );
				if( System.currentTimeMillis() > startTime )
				{
					startLoading( 20 );
					return;
				}
				break;
			case 81:
				// Message panel for text 95, returning to messageReturn.
				drawPanel( 24, 46, 80, 34 );
				drawTextBlock( 95, 64, 64, 0, 0, 3 );
				if( ( pressedKeys & 0x80810 ) != 0 )
				{
					screen = messageReturn;
					return;
				}
				break;
			case 666:
				// sound on/off question at start-up
				gfx.setClip( 0, 0, 128, 128 );
				gfx.setColor( 0 );
				gfx.fillRect( 0, 0, 128, 128 );
				rightSoftKey = 32;
				drawPanel( 14, 40, 100, 50 );
				// loadSave runs every frame and rereads soundOn, so the toggle below saves at once
				// to survive the next frame's reload.
				loadSave();
				if( soundOn )
				{
					drawText( 1, 2, 64, 54, 253, 1 );
					drawText( 0, 1, 64, 69, 254, 1 );
				} else
				{
					drawText( 0, 1, 64, 54, 253, 1 );
					drawText( 1, 2, 64, 69, 254, 1 );
				}
				// Bits 0x4103 (codes -1, -2, 50 and 56) flip the answer; confirm moves on to
				// screen 79.
				if( ( pressedKeys & 0x4103 ) != 0 )
				{
					soundOn = !soundOn;
					save();
				}
				if( ( pressedKeys & 0x80810 ) != 0 )
				{
					screen = 79;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the references to level and menu resources so garbage collection can reclaim them
	 * before a loader step builds new ones; the paddle's static sheet goes with the paddle.
	 */
	public final void freeResources()
	{
		menuSheet = null;
		effectSheets = null;
		particles = null;
		particleCount = 0;
		giftSheet = null;
		tileSheet = null;
		tileSprite = null;
		spinnerTimers = null;
		tileBackdrop = null;
		pendingBlasts = null;
		tileCache = null;
		tileGrid = null;
		tileHits = null;
		tileMeta = null;
		spinnerCells = null;
		if( paddle != null )
		{
			Player.sheet = null;
			paddle = null;
		}
		rival = null;
		extraSheet = null;
		System.gc();
	}

	/**
	 * With pause true it remembers the screen to return to, using 5 when already paused, and opens
	 * the pause menu on entry 0; with false it goes back to returnScreen.
	 */
	public final void togglePause( boolean pause )
	{
		if( pause )
		{
			if( screen != 7 )
				returnScreen = screen;
			else
				returnScreen = 5;
			screen = 7;
			menuIndex = 0;
			return;
		}
		screen = returnScreen;
	}

	/**
	 * Called when the canvas is hidden: saves, clears the keys and sets hidden from isShown(),
	 * which stops run() painting. A campaign level below 3 with introStep past 0 or a tip showing
	 * switches to the pause menu; otherwise togglePause(false) restores the same screen.
	 */
	public final void hideNotify()
	{
		save();
		releasedKeys = 0;
		heldKeys = 0;
		pressedKeys = 0;
		prevKeys = 0;
		returnScreen = screen;
		// a canvas that setCurrent( this ) keeps current is shown again at once, so its frames go on
		hidden = !isShown();
		if( returnScreen == 5 && level < 3 && ( introStep != 0 || tipActive ) )
		{
			screen = 7;
			return;
		}
		togglePause( false );
	}

	/**
	 * Called when the canvas is shown again: clears the keys and the dialog answer. menuIndex is
	 * kept on screens 53, 12 and 13, where it holds the exit direction or the loader step.
	 */
	public final void showNotify()
	{
		releasedKeys = 0;
		heldKeys = 0;
		pressedKeys = 0;
		prevKeys = 0;
		hidden = false;
		yesSelected = false;
		if( screen != 53 && screen != 12 && screen != 13 )
			menuIndex = 0;
	}

	/**
	 * Composes a background off-screen and copies it into screenPixels. Worlds 0 to 4 get the
	 * world colour and a header row; -1 draws the six 22-pixel splash strips; any other value
	 * draws the border from "/cs" in that world's palette (palette 0 from 5 up), plus the HUD
	 * strip when withHud is set.
	 */
	public final void drawLevelCard( int worldIndex, boolean withHud )
	{
		Image image = Image.createImage( 128, 128 );
		SpriteSheet.graphics = image.getGraphics();
		SpriteSheet.directGraphics = DirectUtils.getDirectGraphics( SpriteSheet.graphics );
		if( worldIndex >= 0 && worldIndex < 5 )
		{
			SpriteSheet.graphics.setColor( colorFor( worldIndex ) );
			SpriteSheet.graphics.fillRect( 0, 0, 128, 128 );
			headerSheet.paletteIndex = worldIndex;
			headerSheet.drawFrame( 0, 9, 12, 0, null );
			headerSheet.drawFrame( 1, 31, 12, 0, null );
			headerSheet.drawFrame( 2, 53, 12, 0, null );
			headerSheet.drawFrame( 3, 75, 12, 0, null );
			headerSheet.drawFrame( 4, 97, 12, 0, null );
			headerSheet.paletteIndex = 0;
		}
		SpriteSheet.graphics.setClip( 0, 0, 128, 128 );
		if( worldIndex == -1 )
		{
			splashSheet.drawFrame( 0, 0, 0, 0, null );
			splashSheet.drawFrame( 1, 0, 22, 0, null );
			splashSheet.drawFrame( 2, 0, 44, 0, null );
			splashSheet.drawFrame( 3, 0, 66, 0, null );
			splashSheet.drawFrame( 4, 0, 88, 0, null );
			splashSheet.drawFrame( 5, 0, 110, 0, null );
			splashSheet = null;
		} else
		{
			loadResource( "/cs", 155 );
			SpriteSheet border = new SpriteSheet( true );
			border.loadFrom( resBuf, 0 );
			if( worldIndex < 5 )
				border.paletteIndex = worldIndex;
			else
				border.paletteIndex = 0;
			// 24 border pieces 5 pixels apart on each side from y 11, then 22 along the top from x
			// 9, and the two corners, the right one drawn with transform 8192.
			for( int i = 0; i < 24; i++ )
			{
				border.drawFrame( 0, 6, 11 + i * 5, 0, null );
				border.drawFrame( 0, 119, 11 + i * 5, 0, null );
			}
			for( int i = 0; i < 22; i++ )
				border.drawFrame( 1, 9 + i * 5, 9, 0, null );
			border.drawFrame( 2, 6, 9, 0, null );
			border.transform = 8192;
			border.drawFrame( 2, 119, 9, 0, null );
			border.transform = 0;
			if( withHud )
			{
				SpriteSheet hud = new SpriteSheet( true );
				hud.loadFrom( resBuf, 105 );
				hud.drawFrame( 0, 2, 1, 0, null );
			}
			resBuf = null;
			arrowSheet.transform = 270;
			arrowSheet.drawFrame( 0, 119, 122, 0, null );
		}
		// keep the finished background as raw pixels
		SpriteSheet.directGraphics.getPixels( screenPixels, 0, 128, 0, 0, 128, 128, 4444 );
		System.gc();
	}

	public final void stopSounds()
	{
		for( int i = 0; i < 14; i++ )
			sounds[i].stop();
	}

	/**
	 * Stops all 14 sounds and plays one, so only one plays at a time; nothing plays while sound is
	 * off.
	 */
	public final void playSound( int index, int loops )
	{
		if( !soundOn )
			return;
		for( int i = 0; i < 14; i++ )
			sounds[i].stop();

		sounds[index].play( loops );
	}

	/**
	 * Adds a one-shot particle unless 29 are already live, so one of the 30 slots stays unused. A
	 * particle whose x minus 5 pixels lies left of the wall is moved to x 3584 (14 px).
	 */
	public final void addParticle( SpriteAnimator particle )
	{
		if( particleCount > 28 )
			return;
		if( particle.posX - 1280 < 2304 )
			particle.posX = 3584;
		particle.oneShot = true;
		particles[particleCount++] = particle;
	}

	/**
	 * Draws live particles and removes finished ones by moving the last one into their slot; i--
	 * then checks the particle that was moved.
	 */
	public final void updateParticles()
	{
		for( int i = 0; i < particleCount; i++ )
		{
			if( particles[i].finished )
			{
				if( --particleCount <= 0 )
					return;
				particles[i] = particles[particleCount];
				particles[particleCount] = null;
				i--;
			} else
				particles[i].draw( 0, 0, 0, true );
		}
	}

	/**
	 * Drops a falling item for a tileMeta code: 0, 21 and codes from 30 up drop nothing, 29 drops
	 * the gift, 20 a random item from 1 to 13, and any other code c gives item c - 1, so 5 gives
	 * item 4. An x below 4096 becomes 2304, and one whose item would reach 30464 becomes 26624.
	 */
	public final void spawnItem( int type, int x, int y )
	{
		if( type != 0 && type < 30 && type != 21 )
		{
			if( x - 1792 < 2304 )
				x = 2304;
			if( x + 3584 >= 30464 )
				x = 26624;
			if( type == 29 )
			{
				bonusX = x;
				bonusY = y;
				return;
			}
			itemSprites[itemCount] = new SpriteAnimator( itemSheet );
			if( type != 20 )
				itemType[itemCount] = type - 1;
			else
				itemType[itemCount] = 1 + ( rng.nextInt() & 0xfff ) % 13;
			itemSprites[itemCount].setSequence( itemType[itemCount] );
			itemX[itemCount] = x;
			itemY[itemCount] = y;
			itemCount++;
			itemsSpawned++;
			return;
		}
	}

	/**
	 * Moves the gift down 2 pixels a frame. Touching the paddle collects it for 1500 points and a
	 * popup; passing the paddle's bottom, or a lost ball, removes it. bonusY of -1 means there is
	 * no gift.
	 */
	public final void updateGift()
	{
		if( bonusY > -1 )
		{
			bonusY += 512;
			if( ( paddle.flags & 0x200 ) == 0 && bonusY < paddle.getBottom() )
			{
				// The frame is selected first so that the width and height below are the gift's.
				SpriteSheet.currentFrame = giftFrame( level );
				int width = giftSheet.getFrameWidth();
				int height = giftSheet.getFrameHeight();
				if( bonusX < paddle.getRight() && bonusX + ( width << 8 ) > paddle.getLeft() && bonusY + ( height << 8 ) > paddle.posY )
				{
					playSound( 7, 1 );
					giftCollected[level] = true;
					bonusY = -1;
					popupText = 110 + level;
					popupTimer = 40;
					score += 1500L;
				}
			} else
				bonusY = -1;
		}
		if( bonusY > -1 )
		{
			SpriteSheet.graphics = gfx;
			giftSheet.drawFrame( giftFrame( level ), bonusX >> 8, bonusY >> 8, 0, null );
		}
	}

	/**
	 * Moves falling items down 2 pixels a frame, removes those more than 10 pixels below the
	 * screen, and applies the ones caught. Removal copies the last item into the slot and checks
	 * that index again.
	 */
	public final void updateItems( boolean active )
	{
		for( int i = 0; i < itemCount; i++ )
		{
			if( itemY[i] - 2560 > 32768 )
			{
				if( --itemCount <= 0 )
					return;
				itemX[i] = itemX[itemCount];
				itemY[i] = itemY[itemCount];
				itemType[i] = itemType[itemCount];
				itemSprites[i] = itemSprites[itemCount];
				itemSprites[itemCount] = null;
				i--;
			} else if( ( paddle.flags & 0x200 ) == 0 && itemHitsPaddle( i, paddle ) )
			{
				playSound( 0, 1 );
				// The first catch of each type shows its description as popup 4 + type.
				if( !itemSeen[itemType[i]] )
				{
					popupText = 4 + itemType[i];
					popupTimer = 40;
					itemSeen[itemType[i]] = true;
				}
				// Every catch is worth 300 points, and item 11 adds 500 more.
				score += 300L;
				switch( itemType[i] )
				{
					case 0:
						lives++;
						break;
					case 1:
						// Items 1 and 2 change each ball's speed by 256 and move speedBonus by one
						// step.
						for( int j = 0; j < 6; j++ )
						{
							if( ballActive[j] )
							{
								ballSpeed[j] += 256;
								normalizeSpeed( j );
							}
						}
						speedBonus++;
						break;
					case 2:
						for( int j = 0; j < 6; j++ )
						{
							if( ballActive[j] )
							{
								ballSpeed[j] -= 256;
								normalizeSpeed( j );
							}
						}
						speedBonus--;
						break;
					case 3:
						paddle.addFlags( 2 );
						break;
					case 4:
						shrinkPaddle( paddle );
						break;
					case 5:
						// Item 5 releases a held ball and adds up to two more.
						if( paddle.heldBall >= 0 )
							paddle.release();
						splitBalls( 2, false );
						break;
					case 6:
						growPaddle( paddle );
						break;
					case 7:
						for( int j = 0; j < 6; j++ )
						{
							if( ballActive[j] )
							{
								// Item 7 makes every ball 2560 in size; item 12 uses 2561, which
								// breaks tiles without bouncing off them.
								ballSize[j] = 2560;
								ballHalf[j] = 1280;
								ballSprites[j].setSequence( 2 );
							}
						}
						break;
					case 8:
						paddle.addFlags( 16 );
						Player.powerActive = true;
						break;
					case 9:
						floorActive = true;
						break;
					case 10:
						paddle.addFlags( 1024 );
						break;
					case 11:
						score += 500L;
						break;
					case 12:
						for( int j = 0; j < 6; j++ )
						{
							if( ballActive[j] )
							{
								ballSize[j] = 2561;
								ballHalf[j] = 1280;
								ballSprites[j].setSequence( 4 );
							}
						}
						break;
					case 13:
						paddle.addFlags( 8 );
						break;
					default:
						break;
				}
				if( itemCount > 0 )
				{
					itemCount--;
					itemX[i] = itemX[itemCount];
					itemY[i] = itemY[itemCount];
					itemType[i] = itemType[itemCount];
					itemSprites[i] = itemSprites[itemCount];
					itemSprites[itemCount] = null;
					i--;
				}
			} else
			{
				itemY[i] += 512;
				if( itemY[i] >> 8 < 128 )
				{
					itemSprites[i].setPosition( itemX[i], itemY[i] );
					itemSprites[i].draw( -1, 0, 0, true );
				}
			}
		}
	}

	/**
	 * Reads record 1 into the fields, in the order save writes them. A first byte other than 1
	 * resets everything through resetSave, and an empty store leaves the fields as they are.
	 * unlockMask and bestLevel are ORed into their current values.
	 */
	public final void loadSave()
	{
		byte[] data = new byte[500];
		try
		{
			RecordStore store;
			if( ( store = RecordStore.openRecordStore( "BlockBreaker", true ) ).getNumRecords() > 0 )
			{
				store.getRecord( 1, data, 0 );
				int pos = 0;
				pos++;
				if( data[0] != 1 )
				{
					store.closeRecordStore();
					resetSave();
					return;
				}
				pos++;
				level = data[1];
				pos++;
				world = data[2];
				pos++;
				soundOn = data[3] != 0;
				pos++;
				survival = data[4] != 0;
				pos++;
				lives = data[5];
				pos++;
				canContinue = data[6] != 0;
				for( int i = 0; i < 4; i++ )
					unlockMask |= ( data[pos++] & 0xff ) << 8 * i;
				score = 0L;
				for( int i = 0; i < 4; i++ )
					score |= ( data[pos++] & 0xff ) << 8 * i;
				for( int i = 0; i <= 13; i++ )
					itemSeen[i] = data[pos++] != 0;
				for( int i = 0; i < 10; i++ )
					bestTimes[i] = 0L;
				for( int i = 0; i < 10; i++ )
				{
					for( int j = 0; j < 4; j++ )
					{
						bestTimes[i] <<= 8;
						bestTimes[i] |= data[pos++] & 0xff;
					}
				}
				for( int i = 0; i < 5; i++ )
					giftCollected[i] = data[pos++] != 0;
				for( int i = 0; i < 5; i++ )
				{
					worldFlagsA[i] = data[pos++] != 0;
					worldFlagsB[i] = data[pos++] != 0;
				}
				gameSaved = data[pos++] != 0;
				endingSeen = data[pos++] != 0;
				for( int i = 0; i < 4; i++ )
					bestLevel |= ( data[pos++] & 0xff ) << 8 * i;
			}
			store.closeRecordStore();
			return;
		} catch( Exception e )
		{
			return;
		}
	}

	/**
	 * Writes the fields as one record, adding it when the store is empty, where it gets record ID
	 * 1, or rewriting record 1 otherwise.
	 */
	public final void save()
	{
		byte[] data = new byte[500];
		int pos = 0;
		// Copies are shifted out byte by byte so that the fields themselves stay unchanged.
		long savedScore = score;
		int mask = unlockMask;
		int best = bestLevel;
		pos++;
		// layout: byte 0 version 1; bytes 1 to 6 level, world, sound, survival, lives,
		// canContinue; 4 bytes unlockMask low byte first; the low 32 bits of score low byte first;
		// 14 item flags; 4 bytes for each of 10 best times; 5 gift flags; 5 pairs of world flags;
		// gameSaved; endingSeen; 4 bytes bestLevel. 90 bytes, read back in the same order
		data[0] = 1;
		try
		{
			RecordStore store = RecordStore.openRecordStore( "BlockBreaker", true );
			pos++;
			data[1] = (byte) level;
			pos++;
			data[2] = (byte) world;
			pos++;
			data[3] = (byte) ( soundOn ? 1 : 0 );
			pos++;
			data[4] = (byte) ( survival ? 1 : 0 );
			pos++;
			data[5] = (byte) lives;
			pos++;
			data[6] = (byte) ( canContinue ? 1 : 0 );
			for( int i = 0; i < 4; i++ )
			{
				data[pos++] = (byte) ( mask & 0xff );
				mask >>= 8;
			}
			for( int i = 0; i < 4; i++ )
			{
				data[pos++] = (byte) ( savedScore & 0xffL );
				savedScore >>= 8;
			}
			for( int i = 0; i <= 13; i++ )
				data[pos++] = (byte) ( itemSeen[i] ? 1 : 0 );
			for( int i = 0; i < 10; i++ )
			{
				long time = bestTimes[i];
				for( int j = 0; j < 4; j++ )
				{
					data[pos++] = (byte) ( time & 0xffL );
					time >>= 8;
				}
			}
			for( int i = 0; i < 5; i++ )
				data[pos++] = (byte) ( giftCollected[i] ? 1 : 0 );
			for( int i = 0; i < 5; i++ )
			{
				data[pos++] = (byte) ( worldFlagsA[i] ? 1 : 0 );
				data[pos++] = (byte) ( worldFlagsB[i] ? 1 : 0 );
			}
			data[pos++] = (byte) ( gameSaved ? 1 : 0 );
			data[pos++] = (byte) ( endingSeen ? 1 : 0 );
			for( int i = 0; i < 4; i++ )
			{
				data[pos++] = (byte) ( best & 0xff );
				best >>= 8;
			}
			if( store.getNumRecords() == 0 )
				store.addRecord( data, 0, pos );
			else
				store.setRecord( 1, data, 0, pos );
			store.closeRecordStore();
			return;
		} catch( Exception e )
		{
			return;
		}
	}

	/**
	 * Deletes the store and restores the starting values: level 0, world 0, 10 lives, score 100,
	 * only unlock bit 0, and no items, gifts or world flags.
	 */
	public final void resetSave()
	{
		try
		{
			RecordStore.deleteRecordStore( "BlockBreaker" );
			canContinue = false;
			level = 0;
			world = 0;
			lives = 10;
			avatarIndex = 0;
			unlockMask = 0;
			unlockMask |= 1;
			score = 100L;
			menuIndex = 0;
			for( int i = 0; i <= 13; i++ )
				itemSeen[i] = false;
			for( int i = 0; i < 5; i++ )
				giftCollected[i] = false;
			for( int i = 0; i < 5; i++ )
			{
				worldFlagsA[i] = false;
				worldFlagsB[i] = false;
			}
			gameSaved = false;
			endingSeen = false;
			bestLevel = 0;
			return;
		} catch( Exception e )
		{
			return;
		}
	}

	// integer square root via the lookup table, scaled by the magnitude of the value
	public final int sqrt( int value )
	{
		// Relative to the band 16384 to 65535, which uses value >> 8 unscaled, each band shifts 2k
		// more bits and scales the entry by 2 to the k, since the root of 4^k x is 2^k times the
		// root of x. For 1000000 the index is 1000000 >> 12 = 244 and the entry is shifted left by
		// 2; negative values give 0.
		if( value >= 65536 )
		{
			if( value >= 16777216 )
			{
				if( value >= 268435456 )
				{
					if( value >= 1073741824 )
						return sqrtTable[value >> 24] << 8;
					return sqrtTable[value >> 22] << 7;
				}
				if( value >= 67108864 )
					return sqrtTable[value >> 20] << 6;
				return sqrtTable[value >> 18] << 5;
			}
			if( value >= 1048576 )
			{
				if( value >= 4194304 )
					return sqrtTable[value >> 16] << 4;
				return sqrtTable[value >> 14] << 3;
			}
			if( value >= 262144 )
				return sqrtTable[value >> 12] << 2;
			return sqrtTable[value >> 10] << 1;
		}
		if( value >= 256 )
		{
			if( value >= 4096 )
			{
				if( value >= 16384 )
					return sqrtTable[value >> 8];
				return sqrtTable[value >> 6] >> 1;
			}
			if( value >= 1024 )
				return sqrtTable[value >> 4] >> 2;
			return sqrtTable[value >> 2] >> 3;
		}
		if( value >= 0 )
			return sqrtTable[value] >> 4;
		return 0;
	}

	/**
	 * Adds up to count balls copied from the first active one while fewer than six are in play.
	 * Each new ball goes upward with the source's X velocity plus an offset: with a base speed of
	 * 1024 the offset is 1024 minus a value from 0 to 2047, so -1023 to 1024. split marks the new
	 * balls so they cannot trigger tiles 28 and 29.
	 */
	public final void splitBalls( int count, boolean split )
	{
		int source = -1;
		for( int i = 0; i < 6; i++ )
		{
			if( ballActive[i] )
			{
				source = i;
				break;
			}
		}
		if( source < 0 )
			return;
		for( int i = 0; i < 6; i++ )
		{
			if( !ballActive[i] )
			{
				if( ballCount >= 6 || count <= 0 )
					return;
				addBall( i, ballX[source], ballY[source], ballVelX[source] + ( ballBaseSpeed() - ( rng.nextInt() & 0xfff ) % ( ballBaseSpeed() * 2 ) ),
						-Math.abs( ballVelY[source] ), ballSpeed[source] );
				ballSize[i] = ballSize[source];
				ballHalf[i] = ballHalf[source];
				ballSplit[i] = split;
				ballCount++;
				count--;
			}
		}
	}

	/**
	 * Raises the size level up to 4 and sets the flag for the new size: 64 for level 1, 1 for 2,
	 * 128 for 3 and 256 for 4.
	 */
	public final void growPaddle( Player player )
	{
		if( player.sizeLevel < 4 )
			player.sizeLevel++;
		switch( player.sizeLevel )
		{
			case 1:
				player.addFlags( 64 );
				return;
			case 2:
				player.addFlags( 1 );
				return;
			case 3:
				player.addFlags( 128 );
				return;
			case 4:
				player.addFlags( 256 );
				break;
			default:
				break;
		}
	}

	/**
	 * Lowers the size level down to 0 and sets the flag for the new size, with 32 at level 0.
	 */
	public final void shrinkPaddle( Player player )
	{
		if( player.sizeLevel > 0 )
			player.sizeLevel--;
		switch( player.sizeLevel )
		{
			case 0:
				player.addFlags( 32 );
				break;
			case 1:
				player.addFlags( 64 );
				return;
			case 2:
				player.addFlags( 1 );
				return;
			case 3:
				player.addFlags( 128 );
				return;
			default:
				break;
		}
	}

	/**
	 * With playerServed set the paddle grows and the rival shrinks; otherwise the reverse.
	 */
	public final void swapPaddles()
	{
		if( playerServed )
		{
			growPaddle( paddle );
			shrinkPaddle( rival );
			return;
		}
		growPaddle( rival );
		shrinkPaddle( paddle );
	}

	// the text file starts with a table of 16-bit offsets
	public final int textOffset( int index )
	{
		// The entry at index and index + 1, little endian, plus 558 gives a byte position in
		// texts; text n starts at textOffset(2n) and ends where text n + 1 starts.
		return 558 + ( texts[index] & 0xff ) + ( ( texts[index + 1] & 0xff ) << 8 );
	}

	/**
	 * A text is empty when its offset equals the next text's offset.
	 */
	public final boolean isEmptyText( int text )
	{
		int index = text << 1;
		if( texts[index] == texts[index + 2] && texts[index + 1] == texts[index + 3] )
			return true;
		return false;
	}

	/**
	 * Maps a character to its glyph index; a newline becomes 59, the line break code read by
	 * countLines and drawLines, and characters missing from the table become 0.
	 */
	public final byte charIndex( char c )
	{
		if( c == '\n' )
			return 59;
		for( byte i = 0; i < charTable.length; i++ )
			if( c == charTable[i] )
				return i;
		return 0;
	}

	/**
	 * Appends a stored text's glyph bytes to textBuf at textLen.
	 */
	public final void appendText( int text )
	{
		int index = text << 1;
		int start = textOffset( index );
		int length = textOffset( index + 2 ) - start;
		System.arraycopy( texts, start, textBuf, textLen, length );
		textLen += length;
	}

	/**
	 * Appends the decimal digits of number as glyphs.
	 */
	public final void appendNumber( long number )
	{
		appendText( Long.toString( number ) );
	}

	public final void appendText( String text )
	{
		for( int i = 0; i < text.length(); i++ )
			textBuf[textLen++] = charIndex( text.charAt( i ) );
	}

	public final void appendChar( char c )
	{
		textBuf[textLen++] = charIndex( c );
	}

	/**
	 * Draws stored text number text, or textBuf when text is -1, with the given font and palette;
	 * the static SpriteSheet Graphics is pointed at this frame first.
	 */
	public final void drawText( int font, int palette, int x, int y, int text, int anchor )
	{
		SpriteSheet.graphics = gfx;
		SpriteSheet.directGraphics = DirectUtils.getDirectGraphics( gfx );
		fonts[font].paletteIndex = palette;
		if( font >= 2 )
			return;
		fonts[font].transform = 0;
		if( text != -1 )
		{
			int index = text << 1;
			int start = textOffset( index );
			int end = textOffset( index + 2 );
			fonts[font].drawText( texts, start, end, x, y, anchor );
			return;
		}
		fonts[font].drawText( textBuf, 0, textLen, x, y, anchor );
	}

	// turns the space before a word that overflows maxWidth into a line break
	public final void wrapText( byte[] text, int start, int end, int font, int maxWidth )
	{
		int lineEnd;
		// Words end at a 0 byte. Each pass measures from the line start to the end of the next
		// word, and when that reaches maxWidth the separator before the word becomes 59 and the
		// next line starts after it. A single word wider than maxWidth is left unbroken.
		for( int lineStart = start; lineStart < end; lineStart = lineEnd, lineStart++ )
		{
			lineEnd = lineStart;
			int wordEnd;
			do
			{
				for( wordEnd = lineEnd + 1; wordEnd < end && text[wordEnd] != 0; wordEnd++ ) {}
				fonts[font].measureText( text, lineStart, wordEnd );
				if( SpriteSheet.textWidth >= maxWidth )
				{
					if( lineEnd != lineStart )
						text[lineEnd] = 59;
					break;
				}
				lineEnd = wordEnd;
			} while( wordEnd < end );
		}
	}

	/**
	 * There is one more line than there are 59 bytes: a text with two breaks has 3 lines.
	 */
	public final int countLines( byte[] text, int start, int end )
	{
		int lines = 1;
		for( int i = start; i < end; i++ )
			if( text[i] == 59 )
				lines++;
		return lines;
	}

	/**
	 * Draws text line by line, 9 pixels per line for font 0 and 11 for font 1. Anchor bit 2
	 * centres the block: 3 lines of font 0 start 13 pixels higher, and the bit is cleared before
	 * the lines are drawn.
	 */
	public final void drawLines( byte[] text, int start, int end, int x, int y, int font, int palette, int anchor )
	{
		int lineHeight = font == 0 ? 9 : 11;
		if( ( anchor & 2 ) != 0 )
		{
			y -= countLines( text, start, end ) * lineHeight >> 1;
			anchor &= ~2;
		}
		int lineEnd;
		for( int lineStart = start; lineStart < end; lineStart = lineEnd, lineStart++ )
		{
			int first = lineStart;
			for( lineEnd = lineStart; lineEnd < end && text[lineEnd] != 59; lineEnd++ ) {}
			SpriteSheet.graphics = gfx;
			SpriteSheet.directGraphics = DirectUtils.getDirectGraphics( gfx );
			fonts[font].paletteIndex = palette;
			fonts[font].transform = 0;
			// a line starting with code 61 shows the version
			if( text[first] == 61 )
			{
				textLen = 0;
				appendText( 209 );
				appendText( cMIDlet.instance.getAppProperty( "MIDlet-Version" ) );
				fonts[font].drawText( textBuf, 0, textLen, x, y, anchor );
			} else
				fonts[font].drawText( text, first, lineEnd, x, y, anchor );
			y += lineHeight;
			// A line that begins with a break byte is blank and advances lineGap less.
			if( text[first] == 59 )
				y -= lineGap;
		}
	}

	public final void drawTextBlock( int text, int x, int y, int font, int palette, int anchor )
	{
		int index = text << 1;
		int start = textOffset( index );
		int end = textOffset( index + 2 );
		drawLines( texts, start, end, x, y, font, palette, anchor );
	}

	/**
	 * Info screen: a title, two text blocks and the score followed by " $".
	 */
	public final void drawInfoScreen()
	{
		drawMenuBackground();
		drawText( 0, 0, 64, 40, 190, 1 );
		drawTextBlock( 191, 64, 55, 0, 1, 1 );
		drawTextBlock( 192, 64, 73, 0, 1, 1 );
		textLen = 0;
		appendNumber( score );
		appendText( " $" );
		drawText( 1, 2, 64, 112, -1, 1 );
		frameCount++;
	}

	/**
	 * Menu background: a fill, two top frames, and side pieces every 10 pixels down from y 38.
	 */
	public final void drawMenuBackground()
	{
		gfx.setColor( -1118533 );
		gfx.fillRect( 0, 0, 128, 128 );
		menuSheet.drawFrame( 0, 0, 0, 0, null );
		menuSheet.drawFrame( 1, 64, 0, 0, null );
		for( int i = 0; i < 15; i++ )
		{
			menuSheet.drawFrame( 2, 0, 38 + i * 10, 0, null );
			menuSheet.drawFrame( 2, 125, 38 + i * 10, 0, null );
		}
		SpriteSheet.graphics.setColor( 0 );
		SpriteSheet.graphics.drawLine( 1, 127, 128, 127 );
	}

	/**
	 * Sets up tables and buffers, starts the frame thread and makes the canvas current.
	 * portraitOffsets and giftOffsets are byte offsets into "/b1", "/b2" and "/g".
	 */
	public BlockBreakerCanvas()
	{
		speedSteps = new short[]{ 8, 7, 7, 6, 6 };
		rng = new Random();
		introStart = 0L;
		screenPixels = new short[16384];
		resStream = null;
		portraitOffsets = new int[]{ 0, 1236, 2542, 0, 1308 };
		giftOffsets = new int[]{ 0, 597, 830, 1264, 1458 };
		textBuf = new byte[1024];
		textLen = 0;
		charTable = null;
		lineGap = 0;
		cellX = new int[4];
		cellY = new int[4];
		cellTile = new int[4];
		worldTable = new byte[6];
		rampStep = 0;
		lastSpeed = 0;
		speedCapped = false;
		speedBonus = 0;
		extraDataA = new byte[50];
		extraDataB = new byte[10];
		canContinue = false;
		extraDataC = new byte[65];
		// The thread starts before setCurrent; run() paints only while hidden is false, which it
		// is from construction.
		new Thread( this ).start();
		Display.getDisplay( cMIDlet.instance ).setCurrent( this );
	}

	/**
	 * Key events only set bits in heldKeys; paint turns them into pressedKeys once per frame.
	 */
	public final void keyPressed( int keyCode )
	{
		heldKeys |= keyMask( keyCode );
	}

	public final void keyRepeated( int keyCode )
	{
		heldKeys |= keyMask( keyCode );
	}

	/**
	 * A key that a frame has already seen is cleared at once. One pressed and released between
	 * frames goes to releasedKeys, so the next frame still sees it as pressed and clearReleased
	 * drops it afterwards. Any release also clears Player.firePressed.
	 */
	public final void keyReleased( int keyCode )
	{
		Player.firePressed = false;
		if( ( prevKeys & keyMask( keyCode ) ) != 0 )
		{
			heldKeys &= ~keyMask( keyCode );
			return;
		}
		releasedKeys |= keyMask( keyCode );
	}

	/**
	 * Maps key codes to bits, and unknown codes give 0. Codes -5 and 53 share 0x800; 48 to 57, 35
	 * and 42 are the standard Canvas codes for the digits, # and *.
	 */
	private int keyMask( int keyCode )
	{
		switch( keyCode )
		{
			case -11:
				return 64;
			case -10:
				return 32;
			case -7:
				return 524288;
			case -6:
				return 1048576;
			case -5:
				return 2048;
			case -4:
				return 8;
			case -3:
				return 4;
			case -2:
				return 2;
			case -1:
				return 1;
			case 35:
				return 262144;
			case 42:
				return 131072;
			case 48:
				return 65536;
			case 49:
				return 128;
			case 50:
				return 256;
			case 51:
				return 512;
			case 52:
				return 1024;
			case 53:
				return 2048;
			case 54:
				return 4096;
			case 55:
				return 8192;
			case 56:
				return 16384;
			case 57:
				return 32768;
			default:
				return 0;
		}
	}

	/**
	 * pressedKeys holds the bits held now but not at the previous paint: prevKeys 0x800 and
	 * heldKeys 0x804 give 0x4.
	 */
	private void updateKeys()
	{
		pressedKeys = ~prevKeys & heldKeys;
		prevKeys = heldKeys;
	}

	/**
	 * Drops releases that came between frames, after the frame that saw those keys.
	 */
	private void clearReleased()
	{
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	/**
	 * Reads the "/l" header: a 16-bit level count, then a 32-bit offset per level, both little
	 * endian; loadLevelData skips this header to find a level.
	 */
	public final void loadLevelIndex()
	{
		try
		{
			InputStream stream = "".getClass().getResourceAsStream( "/l" );
			byte[] shortBuf = new byte[2];
			stream.read( shortBuf );
			levelCount = readShort( shortBuf );
			levelOffsets = new int[levelCount];
			byte[] intBuf = new byte[4];
			for( int i = 0; i < levelCount; i++ )
			{
				stream.read( intBuf );
				levelOffsets[i] = readInt( intBuf );
			}
			stream.close();
			return;
		} catch( Exception e )
		{
			return;
		}
	}

	/**
	 * Makes the canvas current again if it was hidden, then repaints.
	 */
	public final void refresh()
	{
		if( hidden )
		{
			hidden = false;
			Display.getDisplay( cMIDlet.instance ).setCurrent( this );
		}
		repaint();
	}

	public final void suspendPainting()
	{
		hidden = true;
	}

	/**
	 * Frame loop: takes elapsed time off timeLeft when the last frame ran the clock, paints
	 * synchronously while shown, and waits out 75 ms per frame. When screen becomes -1 it saves
	 * and destroys the MIDlet.
	 */
	public final void run()
	{
		while( screen != -1 )
		{
			Thread.yield();
			long now = System.currentTimeMillis();
			long frameStart = System.currentTimeMillis();
			if( timerRunning )
			{
				int elapsed = (int) ( now - lastTick );
				// The first timed tick counts 0 ms.
				if( lastTick == 0L )
				{
					elapsed = 0;
					lastTick = System.currentTimeMillis();
				}
				timeLeft -= elapsed;
				if( timeLeft < 0L )
					timeLeft = 0L;
				timerRunning = false;
			}
			lastTick = now;
			if( !hidden )
			{
				repaint();
				serviceRepaints();
			}
			// about 13 frames per second
			while( System.currentTimeMillis() - frameStart < 75L )
				Thread.yield();
		}
		shutdown();
		cMIDlet.instance.destroyApp( true );
	}

	public final void shutdown()
	{
		save();
	}

	/**
	 * Runs one frame: updates key edges, resets both soft key labels, runs the screen, and draws
	 * the labels except on screen 5, which draws its own. Releases are applied last, so this frame
	 * still saw them as presses.
	 */
	public final void paint( Graphics graphics )
	{
		updateKeys();
		if( hidden )
			return;
		leftSoftKey = -1;
		rightSoftKey = -1;
		updateScreen( graphics );
		if( screen != 5 )
			drawSoftKeys();
		clearReleased();
	}

	/**
	 * Loads one level from "/l": a header with the grid origin and size in cells, then the tile
	 * layer and the meta layer, each gridW * gridH bytes stored row by row. brickCount is set to 1
	 * so the level does not count as cleared before drawField counts it, and tileBackdrop is
	 * dropped so that drawField rebuilds it.
	 */
	public final void loadLevelData( int index )
	{
		for( int i = 0; i < 4; i++ )
		{
			Player.rightYs[i] = -1;
			Player.leftYs[i] = -1;
		}
		spawnInterval = 100;
		spawnerActive = false;
		brickCount = 1;
		bombKind = -1;
		fuseActive = false;
		tileBackdrop = null;
		brickTotal = 0;
		System.gc();
		if( spinnerCells == null || spinnerTimers == null )
		{
			spinnerCells = new int[20][2];
			spinnerTimers = new int[20];
		}
		for( int i = 0; i < 20; i++ )
			spinnerTimers[i] = -1;
		try
		{
			InputStream stream = "".getClass().getResourceAsStream( "/l" );
			// Skips the 2-byte count and the 4-byte offsets, then the level's own offset.
			stream.skip( 2 + levelCount * 4 + levelOffsets[index] );
			byte[] header = new byte[5];
			stream.read( header );
			gridX = header[0] & 0xff;
			gridY = header[1] & 0xff;
			gridW = header[2] & 0xff;
			gridH = header[3] & 0xff;
			byte[] layer = new byte[gridW * gridH];
			stream.read( layer );
			tileGrid = new byte[gridW][gridH];
			tileHits = new byte[gridW][gridH];
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					tileGrid[col][row] = layer[col + row * gridW];
					if( tileGrid[col][row] != 0 )
						brickTotal++;
					// Tile 4 takes 25 hits.
					if( tileGrid[col][row] == 4 )
						tileHits[col][row] = 25;
				}
			}
			stream.read( layer );
			tileMeta = new byte[gridW][gridH];
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					tileMeta[col][row] = layer[col + row * gridW];
					if( tileMeta[col][row] != 0 )
						brickTotal++;
					// Each spawner marker (meta 21) shortens the spawn interval by 10 frames while
					// it is above 20: three markers give 70.
					if( tileMeta[col][row] == 21 )
					{
						spawnerActive = true;
						if( spawnInterval > 20 )
							spawnInterval -= 10;
					}
				}
			}
			stream.close();
		} catch( Exception e ) {}
		System.gc();
	}

	/**
	 * Queues every nonzero tile other than 4 in the square of the given radius around an absolute
	 * cell; returns true when any new blast was queued.
	 */
	public final boolean blastArea( int col, int row, int radius )
	{
		boolean queued = false;
		int localCol = col - gridX;
		int localRow = row - gridY;
		for( int dy = -radius; dy <= radius; dy++ )
		{
			for( int dx = -radius; dx <= radius; dx++ )
			{
				if( localCol + dx >= 0 && localCol + dx < gridW && localRow + dy >= 0 && localRow + dy < gridH && tileGrid[localCol + dx][localRow + dy] != 0
						&& tileGrid[localCol + dx][localRow + dy] != 4 )
					queued |= queueBlast( localCol + dx + gridX, localRow + dy + gridY );
			}
		}
		return queued;
	}

	// pending blasts are kept as (column, row, countdown) triples in a ring buffer
	public final boolean queueBlast( int col, int row )
	{
		// A new cell is checked against the triples between head and tail, scanning across the
		// wrap when tail is behind head, and a duplicate is not queued. Markers with column -1
		// skip the check.
		if( col != -1 && this.pendingHead != pendingTail )
		{
			if( this.pendingHead < pendingTail )
			{
				for( int pos = this.pendingHead; pos < pendingTail; pos += 3 )
					if( pendingBlasts[pos] == col && pendingBlasts[pos + 1] == row )
						return false;
			} else
			{
				for( int pos = this.pendingHead; pos <= 255 + pendingTail; pos += 3 )
					if( pendingBlasts[pos & 0xff] == col && pendingBlasts[pos + 1 & 0xff] == row )
						return false;
			}
		}
		// Countdown 3 marks a fresh entry for processBlasts.
		pendingBlasts[pendingTail] = (byte) col;
		pendingBlasts[pendingTail + 1] = (byte) row;
		pendingBlasts[pendingTail + 2] = 3;
		pendingTail = pendingTail + 3 & 0xff;
		return true;
	}

	/**
	 * Works through the batch from pendingHead up to the next -1 marker. A fresh entry clears its
	 * cell for 150 points, drops its item and a spark, starts a bomb for codes 20 to 22 and 24,
	 * and for code 3 queues its neighbours. The head then moves past the marker, and a new marker
	 * closes any chained entries for the next frame.
	 */
	public final void processBlasts()
	{
		int pos = this.pendingHead;
		boolean chained = false;
		for( ; pendingBlasts[pos] != -1; pos = pos + 3 & 0xff )
		{
			if( pendingBlasts[pos + 2] == 3 )
			{
				byte col = pendingBlasts[pos];
				byte row = pendingBlasts[pos + 1];
				// Each tile 3 found in the 3 by 3 block, the cell itself included, calls
				// blastArea(col, row, 1).
				if( tileGrid[col - gridX][row - gridY] == 3 )
				{
					for( int dy = -1; dy <= 1; dy++ )
					{
						for( int dx = -1; dx <= 1; dx++ )
						{
							if( col + dx - gridX >= 0 && col + dx - gridX < gridW && row + dy - gridY >= 0 && row + dy - gridY < gridH
									&& tileGrid[col + dx - gridX][row + dy - gridY] == 3 )
								chained |= blastArea( col, row, 1 );
						}
					}
				}
				if( tileGrid[col - gridX][row - gridY] == 20 || tileGrid[col - gridX][row - gridY] == 21 || tileGrid[col - gridX][row - gridY] == 22
						|| tileGrid[col - gridX][row - gridY] == 24 )
				{
					bombKind = (byte) ( tileGrid[col - gridX][row - gridY] - 20 );
					bombX = (byte) ( col - gridX );
					bombY = (byte) ( row - gridY );
					bombRadius = 1;
				}
				tileGrid[col - gridX][row - gridY] = 0;
				tileDirty = true;
				spawnItem( tileMeta[col - gridX][row - gridY], col * 2560 + 2304 + 1792, ( row + 1 ) * 1280 + 3078 );
				SpriteAnimator spark = new SpriteAnimator( effectSheets[0] );
				spark.setPosition( col * 2560 + 2304, row * 1280 + 3078 );
				addParticle( spark );
				score += 150L;
			}
			// The countdown drops on every visit.
			pendingBlasts[pos + 2]--;
		}
		this.pendingHead = pos + 3 & 0xff;
		if( chained )
			queueBlast( -1, -1 );
	}

	/**
	 * Tile at absolute cell coordinates, or 0 outside the grid.
	 */
	public final byte tileAt( int col, int row )
	{
		int localCol = col - gridX;
		int localRow = row - gridY;
		if( localCol >= 0 && localCol < gridW && localRow >= 0 && localRow < gridH )
			return tileGrid[localCol][localRow];
		return 0;
	}

	/**
	 * Applies one ball corner's hit to the tile at an absolute cell and returns the value added to
	 * ballHits: 1 when a plain tile breaks, 2 when a tough tile wears, 4 for tile 4 and for a
	 * blocked one-sided tile, and 0 otherwise. side is the quadrant of the corner's previous
	 * position in the cell, and fromSplit stops split balls from triggering tiles 28 and 29.
	 */
	public final int hitTile( int col, int row, boolean strong, int side, boolean fromSplit )
	{
		// a breaking hit comes from a strong ball, from ballSize[0] being at least 2560, or while
		// Player.cooldown runs; otherwise tougher tiles only wear down
		int breaks = !strong && ballSize[0] < 2560 && Player.cooldown <= 0 ? 0 : 1;
		int result = 0;
		switch( tileGrid[col - gridX][row - gridY] )
		{
			// Tile 6 earns 600 points and then scores as a plain tile, 900 in all.
			case 6:
				score += 600L;
				// falls through
			case 1:
			case 9:
			case 16:
			case 17:
				{
					// Tile 16 moves: a new 16 is placed elsewhere. Tiles 16 and 17 score 15.
					if( tileGrid[col - gridX][row - gridY] == 16 )
					{
						placeRandomTile( 16 );
						score += 15L;
					} else if( tileGrid[col - gridX][row - gridY] == 17 )
						score += 15L;
					else
						score += 300L;
					spawnItem( tileMeta[col - gridX][row - gridY], col * 2560 + 2304 + 1792, ( row + 1 ) * 1280 + 3078 );
					tileGrid[col - gridX][row - gridY] = 0;
					tileMeta[col - gridX][row - gridY] = 0;
					tileDirty = true;
					SpriteAnimator spark = new SpriteAnimator( effectSheets[1] );
					spark.setPosition( col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640 );
					addParticle( spark );
					result++;
					playSound( 13, 1 );
					break;
				}
			case 2:
			case 11:
			case 23:
				if( breaks != 0 )
				{
					spawnItem( tileMeta[col - gridX][row - gridY], col * 2560 + 2304 + 1792, ( row + 1 ) * 1280 + 3078 );
					SpriteAnimator spark = new SpriteAnimator( effectSheets[1] );
					spark.setPosition( col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640 );
					addParticle( spark );
					if( tileGrid[col - gridX][row - gridY] == 2 )
						score += 600L;
					else
						score += 900L;
					tileGrid[col - gridX][row - gridY] = 0;
					tileMeta[col - gridX][row - gridY] = 0;
					playSound( 13, 1 );
				} else
				{
					// Without breaking power, tile 23 wears to 11, and tiles 2 and 11 wear to 6,
					// which the next hit breaks.
					if( tileGrid[col - gridX][row - gridY] == 23 )
						tileGrid[col - gridX][row - gridY] = 11;
					else
						tileGrid[col - gridX][row - gridY] = 6;
					result += 2;
					playSound( 8, 1 );
				}
				tileDirty = true;
				break;
			case 3:
				{
					// An explosive is queued and then closed with a marker, so the next frame
					// processes it.
					queueBlast( col, row );
					queueBlast( -1, -1 );
					return 1;
				}
			case 4:
				{
					SpriteAnimator flash = new SpriteAnimator( tileSheet );
					flash.setSequence( 6 );
					flash.setPosition( col * 2560 + 2304, row * 1280 + 3078 );
					addParticle( flash );
					// Tile 4 breaks when its hits run out or on a breaking hit; in survival only a
					// breaking hit works.
					tileHits[col - gridX][row - gridY]--;
					if( breaks == 0 && ( tileHits[col - gridX][row - gridY] > 0 || survival ) )
						playSound( 9, 1 );
					else
					{
						spawnItem( tileMeta[col - gridX][row - gridY], col * 2560 + 2304 + 1792, ( row + 1 ) * 1280 + 3078 );
						tileMeta[col - gridX][row - gridY] = 0;
						SpriteAnimator spark = new SpriteAnimator( effectSheets[1] );
						spark.setPosition( col * 2560 + 2304, row * 1280 + 3078 + 640 );
						addParticle( spark );
						tileGrid[col - gridX][row - gridY] = 0;
						tileDirty = true;
						score += 900L;
						playSound( 13, 1 );
					}
					return 4;
				}
			case 12:
			case 13:
			case 14:
			case 15:
				{
					// one-sided tiles only break when hit from their open side
					if( breaks == 0 && ( tileGrid[col - gridX][row - gridY] != 12 || ( side & 1 ) != 0 )
							&& ( tileGrid[col - gridX][row - gridY] != 13 || ( side & 1 ) == 0 )
							&& ( tileGrid[col - gridX][row - gridY] != 14 || side >= 2 ) && ( tileGrid[col - gridX][row - gridY] != 15 || side <= 1 ) )
					{
						// Blocked cases: tile 12 opens only to a corner left of the cell centre,
						// 13 to one right of it, 14 to one above and 15 to one below, as quadrant
						// reports them in side.
						result += 4;
						playSound( 8, 1 );
						break;
					}
					spawnItem( tileMeta[col - gridX][row - gridY], col * 2560 + 2304 + 1792, ( row + 1 ) * 1280 + 3078 );
					SpriteAnimator spark = new SpriteAnimator( effectSheets[1] );
					spark.setPosition( col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640 );
					addParticle( spark );
					tileGrid[col - gridX][row - gridY] = 0;
					tileMeta[col - gridX][row - gridY] = 0;
					tileDirty = true;
					score += 750L;
					playSound( 13, 1 );
					break;
				}
			case 18:
				// A hit lights fuse tile 18 as 19; drawField starts the fuse once no 18 is left.
				tileGrid[col - gridX][row - gridY] = 19;
				tileDirty = true;
				playSound( 8, 1 );
				break;
			case 20:
			case 21:
			case 22:
			case 24:
				{
					// Bomb tiles start updateBomb from this cell, with kind equal to the code
					// minus 20.
					bombKind = (byte) ( tileGrid[col - gridX][row - gridY] - 20 );
					bombX = (byte) ( col - gridX );
					bombY = (byte) ( row - gridY );
					bombRadius = 1;
					spawnItem( tileMeta[col - gridX][row - gridY], col * 2560 + 2304 + 1792, ( row + 1 ) * 1280 + 3078 );
					SpriteAnimator spark = new SpriteAnimator( effectSheets[1] );
					spark.setPosition( col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640 );
					addParticle( spark );
					tileGrid[col - gridX][row - gridY] = 0;
					tileMeta[col - gridX][row - gridY] = 0;
					tileDirty = true;
					playSound( 13, 1 );
					break;
				}
			case 25:
			case 26:
			case 27:
				// A spinner tile registers its cell once, in a free timer slot; a cell already
				// registered is ignored, and when all 20 slots are taken the hit does nothing.
				for( int i = 0; i < 20; i++ )
				{
					if( spinnerTimers[i] >= 0 && spinnerCells[i][0] == col - gridX && spinnerCells[i][1] == row - gridY )
						return 0;
				}
				for( int i = 0; i < 20; i++ )
				{
					if( spinnerTimers[i] < 0 )
					{
						spinnerTimers[i] = 0;
						spinnerCells[i][0] = col - gridX;
						spinnerCells[i][1] = row - gridY;
						return 0;
					}
				}
				break;
			case 28:
				// Tiles 28 and 29 act at most once per 10 frames of switchCooldown.
				if( switchCooldown == 0 && !fromSplit )
				{
					splitBalls( 3, true );
					switchCooldown = 10;
				}
				break;
			case 29:
				if( switchCooldown == 0 && !fromSplit )
				{
					swapPaddles();
					switchCooldown = 10;
				}
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Advances a running blast by one step per frame and ends it once the radius exceeds both grid
	 * dimensions.
	 */
	public final void updateBomb()
	{
		if( bombKind < 0 )
			return;
		if( sounds[2].getState() != 0 )
			playSound( 2, 1 );
		if( bombKind == 4 )
		{
			// horizontal blast spreading two cells per frame
			if( bombX - bombRadius >= 0 )
				tileGrid[bombX - bombRadius][bombY] = 0;
			if( bombX - bombRadius - 1 >= 0 )
				tileGrid[bombX - bombRadius - 1][bombY] = 0;
			if( bombX + bombRadius < gridW )
				tileGrid[bombX + bombRadius][bombY] = 0;
			if( bombX + bombRadius + 1 < gridW )
				tileGrid[bombX + bombRadius + 1][bombY] = 0;
			tileDirty = true;
			bombRadius += 2;
		} else
		{
			// tiles hidden in the meta layer appear as the blast passes
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					if( Math.abs( bombX - col ) <= bombRadius && Math.abs( bombY - row ) <= bombRadius )
					{
						// Meta codes from 30 + 10 * kind reveal a tile by their last digit: 0 to 8
						// give tiles 1, 2, 23, 3, 12, 13, 14, 15 and empty. With kind 1, meta 43
						// gives tile 3.
						if( tileMeta[col][row] >= 30 + 10 * bombKind && tileMeta[col][row] < 30 + 10 * ( bombKind + 1 ) )
						{
							switch( tileMeta[col][row] - ( 30 + 10 * bombKind ) )
							{
								case 0:
									tileGrid[col][row] = 1;
									break;
								case 1:
									tileGrid[col][row] = 2;
									break;
								case 2:
									tileGrid[col][row] = 23;
									break;
								case 3:
									tileGrid[col][row] = 3;
									break;
								case 4:
									tileGrid[col][row] = 12;
									break;
								case 5:
									tileGrid[col][row] = 13;
									break;
								case 6:
									tileGrid[col][row] = 14;
									break;
								case 7:
									tileGrid[col][row] = 15;
									break;
								case 8:
									tileGrid[col][row] = 0;
									break;
								default:
									break;
							}
							tileMeta[col][row] = 0;
							tileDirty = true;
						} else if( tileMeta[col][row] >= 60 + 10 * bombKind && tileMeta[col][row] < 60 + 10 * ( bombKind + 1 ) )
						{
							// Codes from 60 + 10 * kind give tile 9 carrying item meta 14, 13, 8
							// or 6.
							switch( tileMeta[col][row] - ( 60 + 10 * bombKind ) )
							{
								case 0:
									tileGrid[col][row] = 9;
									tileMeta[col][row] = 14;
									break;
								case 1:
									tileGrid[col][row] = 9;
									tileMeta[col][row] = 13;
									break;
								case 2:
									tileGrid[col][row] = 9;
									tileMeta[col][row] = 8;
									break;
								case 3:
									tileGrid[col][row] = 9;
									tileMeta[col][row] = 6;
									break;
								default:
									break;
							}
							tileDirty = true;
						}
					}
				}
			}
			bombRadius++;
		}
		if( bombRadius > gridW && bombRadius > gridH )
			bombKind = -1;
	}

	/**
	 * Returns 0 for top left, 1 for top right, 2 for bottom left and 3 for bottom right of the
	 * centre; points on a centre line count as top or left.
	 */
	public final int quadrant( int x, int y, int centerX, int centerY )
	{
		int result = 0;
		if( y > centerY )
			result += 2;
		if( x > centerX )
			result++;
		return result;
	}

	// tests the four corners of the ball against the tile grid
	public final boolean collideTiles( int ball )
	{
		int[] sides = new int[4];
		// Corner positions are taken relative to the field origin (2304, 3078), with the top and
		// left edges 1 pixel (256) in; a cell is 2560 by 1280.
		int left = ballX[ball] - ballHalf[ball] - 2304;
		int top = ballY[ball] - ballHalf[ball] - 3078;
		// Only a ball that overlaps the grid's bounding box is tested.
		if( ( left + ballSize[ball] ) / 2560 >= gridX && ( left + 256 ) / 2560 < gridX + gridW && ( top + 256 + ballSize[ball] ) / 1280 >= gridY
				&& top / 1280 < gridY + gridH )
		{
			cellX[0] = ( left + 256 ) / 2560;
			cellY[0] = ( top + 256 ) / 1280;
			cellTile[0] = tileAt( cellX[0], cellY[0] );
			// Each corner that lies in a nonzero tile sets its bit in cornerMask, and its side
			// value is the quadrant of that corner before the last move.
			cornerMask = (byte) ( cellTile[0] != 0 ? 8 : 0 );
			if( cellTile[0] != 0 )
				sides[0] = quadrant( left - ballVelX[ball] + 256, top - ballVelY[ball] + 256, cellX[0] * 2560 + 1280, cellY[0] * 1280 + 640 );
			cellX[1] = ( left + ballSize[ball] ) / 2560;
			cellY[1] = ( top + 256 ) / 1280;
			cellTile[1] = tileAt( cellX[1], cellY[1] );
			cornerMask |= ( cellTile[1] != 0 ? 4 : 0 );
			if( cellTile[1] != 0 )
				sides[1] = quadrant( left - ballVelX[ball] + ballSize[ball], top - ballVelY[ball] + 256, cellX[1] * 2560 + 1280, cellY[1] * 1280 + 640 );
			cellX[2] = ( left + 256 ) / 2560;
			cellY[2] = ( top + ballSize[ball] ) / 1280;
			cellTile[2] = tileAt( cellX[2], cellY[2] );
			cornerMask |= ( cellTile[2] != 0 ? 2 : 0 );
			if( cellTile[2] != 0 )
				sides[2] = quadrant( left - ballVelX[ball] + 256, top - ballVelY[ball] + ballSize[ball], cellX[2] * 2560 + 1280, cellY[2] * 1280 + 640 );
			cellX[3] = ( left + ballSize[ball] ) / 2560;
			cellY[3] = ( top + ballSize[ball] ) / 1280;
			cellTile[3] = tileAt( cellX[3], cellY[3] );
			cornerMask |= ( cellTile[3] != 0 ? 1 : 0 );
			if( cellTile[3] != 0 )
				sides[3] = quadrant( left - ballVelX[ball] + ballSize[ball], top - ballVelY[ball] + ballSize[ball], cellX[3] * 2560 + 1280, cellY[3] * 1280 + 640 );
			if( cornerMask == 0 )
				return false;
			if( cornerMask == 15 && ballSize[ball] != 2561 )
			{
				// fully inside tiles: step back along the velocity and retry
				int length = sqrt( ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball] );
				// stepX and stepY are the velocity scaled to a length of 256, one pixel; a ball of
				// size 2561 skips this step back.
				int stepX = ( ballVelX[ball] << 8 ) / length;
				int stepY = ( ballVelY[ball] << 8 ) / length;
				ballX[ball] -= stepX;
				ballY[ball] -= stepY;
				collideTiles( ball );
				return true;
			}
			// Each distinct cell is hit once, even when two corners share it.
			if( cellTile[0] > 0 )
				ballHits[ball] += hitTile( cellX[0], cellY[0], ballSize[ball] >= 2560, sides[0], ballSplit[ball] );
			if( cellTile[1] > 0 && ( cellX[0] != cellX[1] || cellY[0] != cellY[1] ) )
				ballHits[ball] += hitTile( cellX[1], cellY[1], ballSize[ball] >= 2560, sides[1], ballSplit[ball] );
			if( cellTile[2] > 0 && ( cellX[0] != cellX[2] || cellY[0] != cellY[2] ) )
				ballHits[ball] += hitTile( cellX[2], cellY[2], ballSize[ball] >= 2560, sides[2], ballSplit[ball] );
			if( cellTile[3] > 0 && ( cellX[1] != cellX[3] || cellY[1] != cellY[3] ) && ( cellX[2] != cellX[3] || cellY[2] != cellY[3] ) )
				ballHits[ball] += hitTile( cellX[3], cellY[3], ballSize[ball] >= 2560, sides[3], ballSplit[ball] );
			// The bounce uses the same corner mask and cell size.
			reflectBall( ball, cornerMask, 2560, 1280 );
			return true;
		}
		return false;
	}

	/**
	 * Writes tile into the first empty cell, in row order, inside a square that grows from a
	 * random centre. Nothing is placed if no empty cell lies within min(gridW, gridH) - 1 cells of
	 * that centre.
	 */
	public final void placeRandomTile( int tile )
	{
		int centerCol = Math.abs( rng.nextInt() % gridW );
		int centerRow = Math.abs( rng.nextInt() % gridH );
		for( int radius = 0; radius < Math.min( gridH, gridW ); radius++ )
		{
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					if( Math.abs( centerCol - col ) <= radius && Math.abs( centerRow - row ) <= radius && tileGrid[col][row] == 0 )
					{
						tileGrid[col][row] = (byte) tile;
						tileDirty = true;
						return;
					}
				}
			}
		}
	}

	/**
	 * Draws the background with its tiles painted in. A full draw blits all 128 by 128 pixels;
	 * otherwise only the area at (6, 9), 116 by 119, from array offset 1158 = 9 * 128 + 6. Because
	 * tiles live in screenPixels itself, a frame costs one blit plus the cells that changed.
	 */
	public final void drawField( boolean full )
	{
		int fuseCount = 0;
		int fuseSourceCount = 0;
		if( switchCooldown > 0 )
			switchCooldown--;
		SpriteSheet.graphics = gfx;
		SpriteSheet.directGraphics = DirectUtils.getDirectGraphics( SpriteSheet.graphics );
		if( full )
			SpriteSheet.directGraphics.drawPixels( screenPixels, false, 0, 128, 0, 0, 128, 128, 0, 4444 );
		else
			SpriteSheet.directGraphics.drawPixels( screenPixels, false, 1158, 128, 6, 9, 116, 119, 0, 4444 );
		// Pixel origin of the grid: 10 pixels per column from x 9 and 5 per row from y 12.
		int originX = gridX * 10 + 9;
		int originY = gridY * 5 + 12;
		if( tileBackdrop == null )
		{
			// first frame: remember the background under the grid and draw all tiles into it
			tileBackdrop = new short[gridW * 10 * ( gridH * 5 )];
			tileCache = new byte[gridW][gridH];
			brickCount = 0;
			brickLeft = 0;
			brickTotal = 0;
			for( int y = 0; y < 5 * gridH; y++ )
				for( int x = 0; x < 10 * gridW; x++ )
					tileBackdrop[y * 10 * gridW + x] = screenPixels[( y + originY ) * 128 + ( x + originX )];
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					int tile;
					// Tiles 4, 16 and 17 do not count toward clearing the level.
					if( ( tile = tileGrid[col][row] & 0xff ) > 0 && tile != 4 && tile != 17 && tile != 16 )
					{
						brickCount++;
						brickLeft++;
						brickTotal++;
					}
					int sprite;
					if( ( sprite = tileSpriteIndex( tile ) ) > 0 )
					{
						tileSprite.setSequence( sprite - 1 );
						tileSprite.drawToBuffer( screenPixels, -col * 10 - originX, -row * 5 - originY, 128, 128 );
					}
					tileCache[col][row] = (byte) sprite;
				}
			}
			tileDirty = false;
		} else if( tileDirty )
		{
			// Later passes recount and repaint only cells whose code differs from tileCache: an
			// emptied cell is restored from tileBackdrop, sprite 6 is drawn over restored
			// background, and other sprites over the previous tile.
			brickCount = 0;
			brickLeft = 0;
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					int tile = tileGrid[col][row] & 0xff;
					int cached = tileCache[col][row] & 0xff;
					if( tile > 0 )
					{
						brickLeft++;
						if( tile != 4 && tile != 17 && tile != 16 )
							brickCount++;
					}
					if( tile == 19 )
						fuseCount++;
					else if( tile == 18 )
						fuseSourceCount++;
					if( tile != cached )
					{
						tileCache[col][row] = (byte) tile;
						if( tile == 0 )
						{
							int stride = gridW * 10;
							for( int x = col * 10; x < col * 10 + 10; x++ )
								for( int y = row * 5; y < row * 5 + 5; y++ )
									screenPixels[originX + x + ( originY + y ) * 128] = tileBackdrop[x + y * stride];
						} else
						{
							int sprite;
							if( ( sprite = tileSpriteIndex( tile ) ) == 6 )
							{
								int stride = gridW * 10;
								for( int x = col * 10; x < col * 10 + 10; x++ )
									for( int y = row * 5; y < row * 5 + 5; y++ )
										screenPixels[originX + x + ( originY + y ) * 128] = tileBackdrop[x + y * stride];
							}
							tileSprite.setSequence( sprite - 1 );
							tileSprite.drawToBuffer( screenPixels, -col * 10 - originX, -row * 5 - originY, 128, 128 );
						}
					}
				}
			}
			tileDirty = false;
		}
		// The fuse starts when lit tiles (19) exist and no unlit 18 remains.
		if( fuseCount > 0 && fuseSourceCount == 0 )
			fuseActive = true;
	}

	/**
	 * Counts fuse frames: frame 1 flashes every lit tile, and from frame 18 all lit tiles burn for
	 * 300 points each, dropping their items.
	 */
	public final void updateFuse()
	{
		fuseTimer++;
		if( fuseTimer == 1 )
		{
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					if( tileGrid[col][row] == 19 )
					{
						SpriteAnimator flash = new SpriteAnimator( tileSheet );
						flash.setSequence( 22 );
						flash.setPosition( ( col + gridX ) * 2560 + 2304, ( row + gridY ) * 1280 + 3078 );
						addParticle( flash );
					}
				}
			}
		} else if( fuseTimer >= 18 )
		{
			for( int row = 0; row < gridH; row++ )
			{
				for( int col = 0; col < gridW; col++ )
				{
					if( tileGrid[col][row] == 19 )
					{
						spawnItem( tileMeta[col][row], ( col + gridX ) * 2560 + 2304 + 1792, ( row + gridY + 1 ) * 1280 + 3078 );
						tileGrid[col][row] = 0;
						tileMeta[col][row] = 0;
						tileDirty = true;
						SpriteAnimator spark = new SpriteAnimator( effectSheets[0] );
						spark.setPosition( ( col + gridX ) * 2560 + 2304, ( row + gridY ) * 1280 + 3078 );
						addParticle( spark );
						score += 300L;
						playSound( 1, 1 );
					}
				}
			}
			fuseActive = false;
			fuseTimer = 0;
		}
	}

	public final void initBalls()
	{
		ballX = new int[6];
		ballY = new int[6];
		ballVelX = new int[6];
		ballVelY = new int[6];
		ballSize = new int[6];
		ballHalf = new int[6];
		ballSpeed = new int[6];
		ballHits = new int[6];
		ballSprites = new SpriteAnimator[6];
		ballFrozen = new boolean[6];
		ballBelow = new boolean[6];
		ballSplit = new boolean[6];
		ballActive = new boolean[6];
		for( int i = 0; i < 6; i++ )
			ballActive[i] = false;
	}

	/**
	 * Fills a ball slot with size 1536 (6 px) and speed 1536 in survival or 896 + 5 * level
	 * otherwise (956 at level 12), or with speed when it is nonzero; a moving ball is scaled to
	 * that speed. ballCount is left to the caller.
	 */
	public final void addBall( int ball, int x, int y, int velX, int velY, int speed )
	{
		ballX[ball] = x;
		ballY[ball] = y;
		ballVelX[ball] = velX;
		ballVelY[ball] = velY;
		ballSize[ball] = 1536;
		ballHalf[ball] = ballSize[ball] / 2;
		if( survival )
			ballSpeed[ball] = 1536;
		else
			ballSpeed[ball] = 896 + 5 * level;
		if( speed != 0 )
			ballSpeed[ball] = speed;
		ballSplit[ball] = false;
		if( ballVelX[ball] != 0 || ballVelY[ball] != 0 )
			normalizeSpeed( ball );
		ballSprites[ball] = new SpriteAnimator( ballSheet );
		ballActive[ball] = true;
		ballFrozen[ball] = false;
	}

	// scales the velocity to the ball's speed and limits the slope
	public final void normalizeSpeed( int ball )
	{
		// Speed is at least 512, and a zero Y velocity becomes 896.
		if( ballSpeed[ball] < 512 )
			ballSpeed[ball] = 512;
		if( ballVelY[ball] == 0 )
			ballVelY[ball] = 896;
		// The slope |vx / vy| is capped at 4: vx 4000 with vy 500 becomes 2000.
		if( Math.abs( ( ballVelX[ball] << 8 ) / ballVelY[ball] ) > 1024 )
			ballVelX[ball] = sign( ballVelX[ball] ) * ( Math.abs( ballVelY[ball] ) * 1024 >> 8 );
		int length = sqrt( ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball] );
		if( ballSize[ball] != 2560 && ballSize[ball] != 2561 )
		{
			// The velocity is rescaled to ballSpeed, or to ballSpeed + 256 for large balls: vx 600
			// and vy 800 at speed 1024 become about 614 and 819.
			ballVelX[ball] = ballSpeed[ball] * ballVelX[ball] / length;
			ballVelY[ball] = ballSpeed[ball] * ballVelY[ball] / length;
			return;
		}
		ballVelX[ball] = ( ballSpeed[ball] + 256 ) * ballVelX[ball] / length;
		ballVelY[ball] = ( ballSpeed[ball] + 256 ) * ballVelY[ball] / length;
	}

	/**
	 * Bounces only a ball moving toward the paddle's side, downward when upward is set and upward
	 * otherwise. X velocity becomes velX * 5 / 4, Y reverses, and speed rises by 12 + level / 2
	 * (22 at level 20) before renormalising. Returns whether it bounced.
	 */
	public final boolean bounceOffPaddle( int ball, int velX, int paddleSpeed, boolean upward )
	{
		if( ballVelY[ball] < 0 && upward )
			return false;
		if( ballVelY[ball] > 0 && !upward )
			return false;
		ballVelX[ball] = velX * 5 / 4;
		ballVelY[ball] = -ballVelY[ball];
		ballSpeed[ball] += 12 + level / 2;
		normalizeSpeed( ball );
		return true;
	}

	// corners: bit 8 top left, 4 top right, 2 bottom left, 1 bottom right
	public final void reflectBall( int ball, int corners, int cellWidth, int cellHeight )
	{
		if( ballSize[ball] == 2561 )
			return;
		// direction is 1 for right and down, 4 for right and up, 2 for left and down, and 8 for
		// left and up; zero components count as left or up.
		byte direction;
		if( ballVelX[ball] > 0 )
			direction = (byte) ( ballVelY[ball] > 0 ? 1 : 4 );
		else
			direction = (byte) ( ballVelY[ball] > 0 ? 2 : 8 );
		// Coordinates are made relative to the field origin so that positions modulo the cell size
		// fall within a cell; they are restored at the end.
		ballX[ball] -= 2304;
		ballY[ball] -= 3078;
		ballHits[ball] = 0;
		ballSpeed[ball] += 12 + level / 2;
		switch( corners )
		{
			// A single corner moving into it compares the ball's offsets within the cell to choose
			// the axis to flip, and moving along it flips the other axis. Two corners on one side
			// flip the component across that side when moving toward it and the other component
			// otherwise; opposite corners or three corners flip both.
			case 1:
				switch( direction )
				{
					case 1:
						if( ballLeft( ball ) % cellWidth >= ballTop( ball ) % cellHeight )
						{
							ballVelX[ball] = -ballVelX[ball];
							break;
						}
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 2:
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 4:
						ballVelX[ball] = -ballVelX[ball];
						break;
					default:
						break;
				}
				break;
			case 2:
				switch( direction )
				{
					case 1:
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 2:
						if( ballRight( ball ) % cellWidth >= ballTop( ball ) % cellHeight )
						{
							ballVelX[ball] = -ballVelX[ball];
							break;
						}
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 8:
						ballVelX[ball] = -ballVelX[ball];
						break;
					default:
						break;
				}
				break;
			case 3:
				switch( direction )
				{
					case 1:
					case 2:
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 4:
					case 8:
						ballVelX[ball] = -ballVelX[ball];
						break;
					default:
						break;
				}
				break;
			case 4:
				switch( direction )
				{
					case 1:
						ballVelX[ball] = -ballVelX[ball];
						break;
					case 4:
						if( ballLeft( ball ) % cellWidth >= ballBottom( ball ) % cellHeight )
						{
							ballVelX[ball] = -ballVelX[ball];
							break;
						}
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 8:
						ballVelY[ball] = -ballVelY[ball];
						break;
					default:
						break;
				}
				break;
			case 5:
				switch( direction )
				{
					case 1:
					case 4:
						ballVelX[ball] = -ballVelX[ball];
						break;
					case 2:
					case 8:
						ballVelY[ball] = -ballVelY[ball];
						break;
					default:
						break;
				}
				break;
			case 6:
			case 7:
			case 9:
			case 11:
			case 13:
			case 14:
				ballVelX[ball] = -ballVelX[ball];
				ballVelY[ball] = -ballVelY[ball];
				break;
			case 8:
				switch( direction )
				{
					case 2:
						ballVelX[ball] = -ballVelX[ball];
						break;
					case 4:
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 8:
						if( ballRight( ball ) % cellWidth >= ballBottom( ball ) % cellHeight )
						{
							ballVelX[ball] = -ballVelX[ball];
							break;
						}
						ballVelY[ball] = -ballVelY[ball];
						break;
					default:
						break;
				}
				break;
			case 10:
				switch( direction )
				{
					case 1:
					case 4:
						ballVelY[ball] = -ballVelY[ball];
						break;
					case 2:
					case 8:
						ballVelX[ball] = -ballVelX[ball];
						break;
					default:
						break;
				}
				break;
			case 12:
				switch( direction )
				{
					case 1:
					case 2:
						ballVelX[ball] = -ballVelX[ball];
						break;
					case 4:
					case 8:
						ballVelY[ball] = -ballVelY[ball];
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		normalizeSpeed( ball );
		ballX[ball] += 2304;
		ballY[ball] += 3078;
	}

	public final int ballLeft( int ball )
	{
		return ballX[ball] - ballHalf[ball];
	}

	public final int ballRight( int ball )
	{
		return ballX[ball] + ballHalf[ball];
	}

	public final int ballTop( int ball )
	{
		return ballY[ball] - ballHalf[ball];
	}

	public final int ballBottom( int ball )
	{
		return ballY[ball] + ballHalf[ball];
	}

	/**
	 * Overlap test in which touching edges count. Sticky flag 2 raises the paddle's top by 3
	 * pixels, and each contact plays sound 10.
	 */
	public final boolean hitsPaddle( int ball, Player player )
	{
		int top = player.posY;
		if( ( player.flags & 2 ) != 0 )
			top -= 768;
		int maxLeft = Math.max( ballLeft( ball ), player.getLeft() );
		int maxTop = Math.max( ballTop( ball ), top );
		int minRight = Math.min( ballRight( ball ), player.getRight() );
		int minBottom = Math.min( ballBottom( ball ), player.getBottom() );
		if( maxLeft > minRight )
			return false;
		if( maxTop > minBottom )
			return false;
		playSound( 10, 1 );
		return true;
	}

	public final void drawBall( int ball )
	{
		ballSprites[ball].setPosition( ballX[ball], ballY[ball] );
		ballSprites[ball].draw( 0, 0, 0, true );
	}

	/**
	 * Chooses the animation: plain 0 or split 5, large 2 or 4, while neither the cooldown nor the
	 * power runs; otherwise 3 while fire is held and 1 when it is not.
	 */
	public final void updateBallAnim( int ball )
	{
		if( Player.cooldown <= 0 && !Player.powerActive )
		{
			Player.powerActive = false;
			if( ballSize[ball] != 2560 && ballSize[ball] != 2561 )
			{
				if( ballSplit[ball] )
				{
					ballSprites[ball].setSequence( 5 );
					return;
				}
				ballSprites[ball].setSequence( 0 );
				return;
			}
			if( ballSize[ball] == 2560 )
			{
				ballSprites[ball].setSequence( 2 );
				return;
			}
			ballSprites[ball].setSequence( 4 );
			return;
		}
		if( Player.firePressed )
		{
			ballSprites[ball].setSequence( 3 );
			return;
		}
		ballSprites[ball].setSequence( 1 );
	}

	/**
	 * Moves a ball by half its velocity (screen 5 calls it twice per frame) and bounces it off the
	 * left, right and top walls with a speed increase; there is no bottom wall. A zero component
	 * is set to 10 and the move is skipped for that call.
	 */
	public final void moveBall( int ball )
	{
		if( ballVelY[ball] == 0 )
		{
			ballVelY[ball] = 10;
			return;
		}
		if( ballVelX[ball] == 0 )
		{
			ballVelX[ball] = 10;
			return;
		}
		// 1536 is the top speed, 6 px per frame; a running Player.cooldown pins it to 1024, 4 px
		if( ballSpeed[ball] > 1536 )
			ballSpeed[ball] = 1536;
		if( Player.cooldown > 0 )
			ballSpeed[ball] = 1024;
		// Inside the field sign() of the coordinate is 1, so this adds half the velocity.
		ballX[ball] += sign( ballX[ball] ) * ballVelX[ball] / 2;
		ballY[ball] += sign( ballY[ball] ) * ballVelY[ball] / 2;
		if( ballX[ball] - ballHalf[ball] <= 2304 )
		{
			ballX[ball] = 2304 + ballHalf[ball];
			ballVelX[ball] = -ballVelX[ball];
			ballSpeed[ball] += 12 + level / 2;
			normalizeSpeed( ball );
		}
		if( ballX[ball] + ballHalf[ball] >= 30464 )
		{
			ballX[ball] = 30464 - ballHalf[ball];
			ballVelX[ball] = -ballVelX[ball];
			ballSpeed[ball] += 12 + level / 2;
			normalizeSpeed( ball );
		}
		if( ballY[ball] - ballHalf[ball] <= 3078 )
		{
			ballY[ball] = 3078 + ballHalf[ball];
			ballVelY[ball] = -ballVelY[ball];
			ballSpeed[ball] += 12 + level / 2;
			normalizeSpeed( ball );
		}
	}

	/**
	 * Tests the item box against the paddle's top 3 pixels (768); edges that only touch do not
	 * count.
	 */
	public final boolean itemHitsPaddle( int item, Player player )
	{
		int maxLeft = Math.max( itemX[item], player.getLeft() );
		int maxTop = Math.max( itemY[item], player.posY );
		int minRight = Math.min( itemX[item] + ( itemSprites[item].getFrameWidth() << 8 ), player.getRight() );
		int minBottom = Math.min( itemY[item] + ( itemSprites[item].getFrameHeight() << 8 ), player.posY + 768 );
		if( maxLeft >= minRight )
			return false;
		if( maxTop >= minBottom )
			return false;
		return true;
	}

	/**
	 * Slides the portrait in from x 99 by 10 pixels a frame to 70 (99, 89, 79, 70) while the box
	 * moves down 2 pixels a frame; the text appears once the portrait arrives, wrapped at 108
	 * pixels.
	 */
	public final void drawTip()
	{
		if( portraitX > 70 )
		{
			portraitX -= 10;
			tipBoxY += 2;
			if( portraitX < 70 )
				portraitX = 70;
		}
		drawPortrait( portraitX, 62 );
		drawPanel( 5, tipBoxY, 118, 45 );
		if( portraitX <= 70 )
		{
			textLen = 0;
			appendText( currentTips[tipPage] );
			if( tipSuffix > 0 )
				appendText( tipSuffix );
			wrapText( textBuf, 0, textLen, 0, 108 );
			drawLines( textBuf, 0, textLen, 12, 9, 0, 1, 0 );
		}
	}

	/**
	 * Starts a tip sequence on screen 33, with one page when the second text is empty and two
	 * otherwise; frameCount 0 starts the 10-frame key guard.
	 */
	public final void showTip()
	{
		if( isEmptyText( currentTips[1] ) )
			tipPageCount = 1;
		else
			tipPageCount = 2;
		frameCount = 0;
		tipPage = 0;
		portraitX = 99;
		tipBoxY = 1;
		loadPortraits();
		screen = 33;
		tipSuffix = -1;
	}

	/**
	 * Patches the lower right corner with the world 0 colour and a three-line edge.
	 */
	public final void drawCorner( Graphics graphics )
	{
		graphics.setColor( colorFor( 0 ) );
		graphics.fillRect( 119, 122, 9, 6 );
		graphics.setColor( 15084777 );
		graphics.drawLine( 119, 122, 119, 128 );
		graphics.setColor( 16777215 );
		graphics.drawLine( 120, 122, 120, 128 );
		graphics.setColor( 16557820 );
		graphics.drawLine( 121, 122, 121, 128 );
	}

	/**
	 * Ending screen: a title, a text block and the final score.
	 */
	public final void drawEnding()
	{
		drawMenuBackground();
		drawText( 1, 1, 64, 60, 188, 1 );
		textLen = 0;
		appendText( 189 );
		drawLines( textBuf, 0, textLen, 64, 80, 0, 1, 1 );
		textLen = 0;
		appendNumber( score );
		appendText( " $" );
		drawText( 1, 2, 64, 105, -1, 1 );
	}

	/**
	 * Sets the text numbers for the world, two apart per world: world 1 has tips 42 to 51,
	 * tipTextsA 60 and 61, tipTextsB 70 and 71, story 80 to 84 and finalTip 264.
	 */
	public final void setupTips()
	{
		int offset = world << 1;
		tipTexts[0] = 40 + offset;
		tipTexts[1] = 40 + offset + 1;
		tipTexts[2] = 40 + offset + 2;
		tipTexts[3] = 40 + offset + 3;
		tipTexts[4] = 40 + offset + 4;
		tipTexts[5] = 40 + offset + 5;
		tipTexts[6] = 40 + offset + 6;
		tipTexts[7] = 40 + offset + 7;
		tipTexts[8] = 40 + offset + 8;
		tipTexts[9] = 40 + offset + 9;
		tipTextsA[0] = 58 + offset;
		tipTextsA[1] = 58 + offset + 1;
		tipTextsB[0] = 68 + offset;
		tipTextsB[1] = 68 + offset + 1;
		storyTexts[0] = 78 + offset;
		storyTexts[1] = 78 + offset + 1;
		storyTexts[2] = 78 + offset + 2;
		storyTexts[3] = 78 + offset + 3;
		storyTexts[4] = 78 + offset + 4;
		finalTip = 263 + world;
		avatarText = 18 + worldTable[world + 1];
	}

	/**
	 * Five header frames 22 pixels apart from x 9, drawn with palette 0.
	 */
	public final void drawHeader( int y )
	{
		headerSheet.paletteIndex = 0;
		headerSheet.drawFrame( 0, 9, y, 0, null );
		headerSheet.drawFrame( 1, 31, y, 0, null );
		headerSheet.drawFrame( 2, 53, y, 0, null );
		headerSheet.drawFrame( 3, 75, y, 0, null );
		headerSheet.drawFrame( 4, 97, y, 0, null );
	}

	/**
	 * Filled panel with drawFrame's border.
	 */
	public final void drawPanel( int x, int y, int width, int height )
	{
		gfx.setColor( 16394631 );
		gfx.fillRect( x, y, width, height );
		drawFrame( x, y, width, height );
	}

	/**
	 * Three outlines, the first 2 pixels outside the rectangle and the last on its edge.
	 */
	public final void drawFrame( int x, int y, int width, int height )
	{
		gfx.setColor( 15084777 );
		gfx.drawRect( x - 2, y - 2, width + 4, height + 4 );
		gfx.setColor( 16777215 );
		gfx.drawRect( x - 1, y - 1, width + 2, height + 2 );
		gfx.setColor( 16557820 );
		gfx.drawRect( x, y, width, height );
	}

	/**
	 * Portrait frame 0 with a 46 by 56 outline and a 44 by 54 one inside it.
	 */
	public final void drawPortrait( int x, int y )
	{
		portraitSheet.drawFrame( 0, x, y, 0, null );
		gfx.setColor( -1 );
		gfx.drawRect( x - 2, y - 2, 46, 56 );
		gfx.setColor( -16777216 );
		gfx.drawRect( x - 1, y - 1, 44, 54 );
	}

	/**
	 * Returns to the main menu, on Continue when a game is saved, rebuilds the menu texts, logs
	 * the sound state to the console and saves.
	 */
	public final void openMainMenu()
	{
		menuIndex = gameSaved ? 1 : 0;
		screen = 20;
		menuTexts[0] = 0;
		menuTexts[1] = 32;
		textLen = 0;
		appendText( 198 );
		appendText( soundOn ? 213 : 214 );
		System.out.println( new StringBuffer().append( "sound " ).append( soundOn ).toString() );
		menuTexts[2] = -1;
		menuTexts[3] = 2;
		menuTexts[4] = 3;
		menuTexts[5] = 195;
		menuTexts[6] = 200;
		menuTexts[7] = 201;
		pauseTexts[0] = 197;
		pauseTexts[1] = 198;
		pauseTexts[2] = 199;
		pauseTexts[3] = 200;
		save();
	}

	/**
	 * Draws the extra sprite at its field position 1 pixel up, then resets its transform.
	 */
	public final void drawExtra()
	{
		extraSheet.drawFrame( extraFrame, extraX + 2304 >> 8, extraY + 3078 - 256 >> 8, 0, null );
		extraSheet.transform = 0;
	}

	/**
	 * Sprite number for a tile code, with 0 meaning none: bombs 20 to 22 and 24 use 10, 23 uses 2,
	 * spinners 25 to 27 use 20 to 22, 28 and 29 use 9, and other codes use themselves. drawField
	 * passes the number minus 1 as the sequence.
	 */
	public final int tileSpriteIndex( int tile )
	{
		if( tile != 20 && tile != 21 && tile != 22 && tile != 24 )
		{
			if( tile == 23 )
				return 2;
			if( tile != 25 && tile != 26 && tile != 27 )
			{
				if( tile != 28 && tile != 29 )
					return tile;
				return 9;
			}
			return tile - 5;
		}
		return 10;
	}

	// the ball gets faster as bricks are cleared
	public final int ballBaseSpeed()
	{
		// In the campaign without a spawner, speed climbs from minSpeed toward 1536 as bricks go,
		// with cleared bricks weighted: with 50 in all, 30 left and minSpeed 896, left becomes 30
		// - 16 = 14 and speed 1536 - 640 * 14 / 50 = 1357.
		int minSpeed = 896 + 5 * level;
		if( !survival && !spawnerActive )
		{
			int left;
			if( ( left = this.brickLeft ) != brickTotal )
				left = this.brickLeft - ( brickTotal - this.brickLeft ) * 4 / 5;
			int speed;
			if( ( speed = 1536 - ( 1536 - minSpeed ) * left / brickTotal ) > 1536 )
				speed = 1536;
			// Outside a ramp, each call may raise the speed by at most (1536 - minSpeed) /
			// brickTotal, 12 in that example, and speedCapped records when the cap applied.
			if( speed - lastSpeed > ( 1536 - minSpeed ) / brickTotal && !speedRamp )
			{
				speed = lastSpeed + ( 1536 - minSpeed ) / brickTotal;
				speedCapped = true;
			}
			// rampStep spreads the gap above minSpeed over the 25 seconds of a ramp.
			rampStep = ( speed - minSpeed ) / 25;
			if( !speedRamp )
			{
				// Within 500 ms of the last update the previous speed is reused.
				if( System.currentTimeMillis() - rampStart <= 500L && rampStart != 0L )
				{
					if( lastSpeed < minSpeed )
						lastSpeed = minSpeed;
					return lastSpeed;
				}
				rampStart = System.currentTimeMillis();
				// Each speedBonus step adds 256, and the result stays between minSpeed and 1536.
				if( speedBonus != 0 )
				{
					if( ( speed += speedBonus * 256 ) < minSpeed )
						speed = minSpeed;
					if( speed > 1536 )
						speed = 1536;
				}
				lastSpeed = speed;
				return speed;
			}
			// after a lost ball the speed climbs back over 25 seconds
			if( rampStart == 0L )
				return minSpeed;
			int seconds = 1;
			if( rampStart != 0L )
				seconds = (int) ( ( System.currentTimeMillis() - rampStart ) / 1000L );
			// During a ramp the speed is minSpeed plus rampStep per second; after 25 seconds the
			// ramp ends and normal updates resume.
			if( seconds <= 25 )
			{
				rampSpeed = rampStep * seconds + 896 + 5 * level;
				lastSpeed = rampSpeed;
			} else
			{
				speedRamp = false;
				rampStart = System.currentTimeMillis();
			}
			return rampSpeed;
		}
		// Survival and spawner levels run at 1536, adjusted by speedBonus.
		int speed = 1536;
		if( speedBonus != 0 )
		{
			if( ( speed = 1536 + speedBonus * 256 ) < minSpeed )
				speed = minSpeed;
			if( speed > 1536 )
				speed = 1536;
		}
		return speed;
	}

	/**
	 * World 0 has its own colour; every other world shares one.
	 */
	public final int colorFor( int worldIndex )
	{
		switch( worldIndex )
		{
			case 0:
				return 16394631;
			case 1:
				return 9711921;
			case 2:
				return 9711921;
			case 3:
				return 9711921;
			case 4:
				return 9711921;
			default:
				return 9711921;
		}
	}
}
