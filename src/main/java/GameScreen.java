/*
 * Runs one level-based board game as a frame loop: nextState advances a mode state machine once
 * per pass (opening wipe, play, item slide, result build, result animation, key prompt), while
 * paint draws whichever sprite containers the current mode selects. During play each frame ticks
 * the special-item timer, steps the moving pieces across a 4 by 4 grid of cells, applies the
 * player's key and animates cells that were worked to completion. Cell, piece and slot state live
 * in parallel arrays shared by all these methods, and initLevel rebuilds them and the containers
 * before each level. The loop ends on a confirmed quit from the exit dialog or when the game is
 * over, recording the score unless the player quit.
 */
import ui.tilemap.Container;
import ui.tilemap.Game;
import ui.tilemap.GameCanvas;
import ui.tilemap.Sprite;
import ui.tilemap.TileMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Game
{
	int tickCounter;
	/**
	 * Outcome code: initLevel sets 5, a confirmed exit dialog sets 6, a cleared level sets 0, and
	 * a lost game or the last level sets 2; nextState ends the game on 2 and skips recording the
	 * score on 6.
	 */
	int phase;
	int score;
	int currentLevel;
	
	Stage data;
	Container gridGroup;
	Container boardGroup;
	Container cursorGroup;
	Container resultGroup;
	Sprite[][] cellSprites;
	Sprite[][] cellFlags;
	Sprite[][] cellOverlays;
	Sprite[][] cellIcons;
	Sprite cursorBox;
	Sprite cursorHighlight;
	Sprite cursorMark;
	Sprite cursorPiece;
	Sprite moveMarker;
	Sprite selectionSprite;
	Sprite titleSprite;
	Sprite spareSprite;
	Sprite[] pieceSprites;
	Sprite[] timerDigits;
	Sprite[] scoreDigits;
	Sprite[] slotSprites;
	Sprite[] slotIcons;
	Sprite[] rowSelectors;
	boolean running;
	/**
	 * Sub-state of play input: 0 moves the cursor, 1 completes a FIRE press on the next frame, 3
	 * and 4 open and then close the selected cell on two following frames; while it is not 0,
	 * running is false so no key is read.
	 */
	int inputMode;
	int selectedColumn;
	int selectedRow;
	/**
	 * Per-cell work level raised by FIRE: 0, 40, 50, 60, then 71, after which animateCells counts
	 * it up to 76 to play and then hide the flag.
	 */
	int[][] cellStates;
	/**
	 * True while a stopped piece claims that [column][row] cell; a piece only stops on a cell that
	 * is not already claimed.
	 */
	boolean[][] occupied;
	/**
	 * Piece column plus one: 1 to 4 are board columns, while 0 and 5 are the turning points past
	 * the left and right edge.
	 */
	int[] pieceTypes;
	/**
	 * Piece motion state: 0 and 4 rest facing left and right, 1 to 3 and 5 to 7 are follow-up
	 * steps of a left or right move, 8 is stopped on a cell, and 9 and 10 are the two halves of a
	 * reveal.
	 */
	int[] pieceStates;
	/**
	 * Frames left before the piece acts again; movePieces only acts on a piece when this reaches
	 * 0.
	 */
	int[] pieceTimers;
	/**
	 * Columns a piece still walks before it tries to stop on a cell.
	 */
	int[] pieceCounters;
	int stepSize;
	int[][] cellTypes;
	int cursorX;
	int cursorY;
	/**
	 * Cell type (4 to 7) of the special item being carried or timed, or -1; 5 freezes the pieces,
	 * 6 and 7 block input, and 4 ends the level when its timer runs out.
	 */
	int pendingAction;
	/**
	 * Frame state read by both nextState and paint: 0 idle, 1 and 2 the opening wipe, 3 play, 4
	 * item slide, 5 building the result view, 6 result animation, 7 waiting for a key.
	 */
	int mode;
	/**
	 * canAct calls left before pieces switch from acting every other frame to every frame.
	 */
	int waitFrames;
	int titleX;
	int counterX;
	int titleY;
	int counterY;
	String message;
	int minCounter;
	int maxCounter;
	int pieceCount;
	/**
	 * Pieces per board row: piece i belongs to row i / cellsPerColumn, so a value of 2 puts pieces
	 * 0 and 1 on row 0 and pieces 2 and 3 on row 1.
	 */
	int cellsPerColumn;
	int frameDelay;
	int spareCounter;
	boolean fastMode;
	boolean finished;
	/**
	 * Icon frame per cell type 0 to 7, shown while the cell is unopened; tileFrames holds the
	 * frame shown once it is opened or collected.
	 */
	static final int iconFrames[] = { 5, 5, 5, 5, 5, 8, 8, 8 };
	static final int tileFrames[] = { 3, 4, 2, 9, 10, 12, 13, 14 };
	static final int levelThresholds[] = { 0, 3, 7, 12, 15, 19 };
	/**
	 * Points for opening a cell of type 0 to 3; types 4 to 7 start a timed item instead.
	 */
	static final int bonusScores[] = { 500, 1000, 100, 200 };
	/**
	 * Score added on each of the six result frames of a cleared level, chosen by level % 12; level
	 * 0 adds 20 six times for 120.
	 */
	static final int timerSteps[] = { 20, 40, 60, 120, 140, 160, 180, 360, 380, 400, 420, 440 };
	int lowThreshold;
	int midThreshold;
	int highThreshold;
	int maxThreshold;
	/**
	 * Countdown reused per mode: wipe steps in mode 2, the special-item timer in mode 3, result
	 * frames in mode 6, and a rising blink counter in mode 7.
	 */
	int stepCountdown;
	int barHeight;
	int totalSlots;
	/**
	 * Slots filled by opening type 0 or 1 cells; reaching totalSlots sets finished and clears the
	 * level.
	 */
	int collectedCount;
	private ui.tilemap.MenuScreen dialog;
	private TileMap dialogLayer;

	/**
	 * Draws the containers at offset (4, -2), giving a 120 pixel wide play area between two 4
	 * pixel borders, then overlays mode-specific graphics.
	 */
	protected void paint(Graphics g)
	{
		switch(mode)
		{
		case 2:
		case 3:
		case 4:
		case 5:
			gridGroup.paintChildren(g, 4, -2);
			boardGroup.paintChildren(g, 4, -2);
			break;
		case 6:
		case 7:
			resultGroup.paintChildren(g, 4, -2);
			break;
		}
		clipToScreen(g);
		switch(mode)
		{
		case 2:
			// Opening wipe: eleven bars 12 pixels apart cover the 132 pixel height and thin as
			// barHeight drops from 16 to 2, uncovering the board.
			for(int i = 0; i < 11; i++)
			{
				g.fillRect(4, -2 + i * 12, 120, barHeight);
			}
			break;
		case 7:
			g.setColor(255, 255, 255);
			// Centers the message within the 120 pixel area that starts at x = 4.
			titleX = 4 + (120 - g.getFont().stringWidth(message)) / 2;
			g.drawString(message, titleX, titleY, Graphics.TOP | Graphics.LEFT);
			// The prompt blinks, drawn only while the rising stepCountdown is a multiple of 3.
			if(stepCountdown % 3 == 0)
			{
				counterX = 124 - g.getFont().stringWidth(MenuScreen.strings[28]) - 2;
				g.drawString(MenuScreen.strings[28], counterX, counterY, Graphics.TOP | Graphics.LEFT);
			}
			// Black is set for the borders; mode 7 then falls through into the border drawing
			// shared with modes 3 to 5.
			g.setColor(0, 0, 0);
		case 3:
		case 4:
		case 5:
			g.fillRect(0, -2, 4, 132);
			g.fillRect(124, -2, 4, 132);
			break;
		}
	}

	/**
	 * Runs every level and result screen, one mode step per pass, and returns null once the game
	 * ends or the player quits.
	 */
	protected Game nextState() throws Exception
	{
		int action;
		// runs frame after frame until a case leaves the game block
		while(true)
		{
		game:
			{
				switch(mode)
				{
				default:
				case 0:
					break;
				case 1:
					// Starting the wipe at 8 gives eight thinning frames before play begins.
					mode = 2;
					stepCountdown = 8;
					barHeight = 12;
					break;
				case 2:
					if(stepCountdown > 0)
					{
						barHeight = stepCountdown * 2;
						stepCountdown--;
					} else
					{
						mode = 3;
						setTitle(MenuScreen.strings[10], "");
						MenuScreen.sounds[1].play(0);
					}
					break;
				case 3:
					// action stays -1 while running is false, so handleKey only finishes a pending
					// FIRE or STAR step and ignores the keypad.
					action = -1;
					if(running)
						switch(keyCode)
						{
						case GameCanvas.KEY_SOFTKEY1:
							// Mode 0 keeps paint from drawing the board while the exit dialog is
							// shown; mode 3 is restored if the player does not confirm.
							mode = 0;
							if(dialog == null)dialog = Screens.createWidget(Screens.MenuIds.EXIT, null, null);
							dialog.setLayer(dialogLayer);
							if(dialog.select() == 1)
							{
								phase = 6;
								break game;
							}
							mode = 3;
							break;

						case Canvas.KEY_STAR:
							action = Canvas.KEY_STAR;
							break;

						case Canvas.KEY_NUM0:
						case Canvas.KEY_NUM1:
						case Canvas.KEY_NUM3:
						case Canvas.KEY_NUM7:
						case Canvas.KEY_NUM9:
							break;

						case Canvas.KEY_NUM2:
							action = Canvas.UP;
							break;

						case Canvas.KEY_NUM4:
							action = Canvas.LEFT;
							break;

						case Canvas.KEY_NUM5:
							action = Canvas.FIRE;
							break;

						case Canvas.KEY_NUM6:
							action = Canvas.RIGHT;
							break;

						case Canvas.KEY_NUM8:
							action = Canvas.DOWN;
							break;

						// Other keys fall back to the canvas game action, so arrow keys work like
						// 2, 4, 6 and 8.
						default:
							action = gameAction;
							break;
						}
					// canAct is tested before anything updates, so a loss or finish caused during
					// the previous frame moves straight to mode 5.
					if(canAct())
					{
						tickTimer();
						movePieces();
						handleKey(action);
						animateCells();
					} else
					{
						mode = 5;
					}
					break;

				case 4:
					// Play is paused while the picked tile slides to the top, but canAct still
					// runs the speed-up countdown and the loss check.
					if(canAct())
						slidePickedItem();
					else
						mode = 5;
					break;

				case 5:
					// A fresh container holds only what the result screen shows, starting with the
					// cursor group.
					resultGroup = new Container();
					resultGroup.addChild(cursorGroup);
					if(!finished)
					{
						phase = 2;
						cursorBox.setVisible(true);
						cursorMark.setVisible(false);
						cursorHighlight.setVisible(false);
						cursorPiece.setVisible(false);
						resultGroup.addChild(cellSprites[selectedColumn][selectedRow]);
						for(int i = 0; i < pieceCount; i++)
							if(pieceTypes[i] - 1 == selectedColumn && i / cellsPerColumn == selectedRow)
								if(pieceSprites[i].getAnimation() == data.spriteMo)
								{
									resultGroup.addChild(pieceSprites[i]);
									break;
								}

						MenuScreen.sounds[2].play(1);
					} else
					if(collectedCount == totalSlots)
					{
						// All slots filled: the level is cleared, and the slots and score stay on
						// screen for the bonus count.
						phase = 0;
						for(int i = 0; i < slotSprites.length; i++)
						{
							resultGroup.addChild(slotSprites[i]);
							resultGroup.addChild(slotIcons[i]);
						}

						for(int i = 0; i < scoreDigits.length; i++)
							resultGroup.addChild(scoreDigits[i]);

						MenuScreen.sounds[5].play(1);
					} else
					{
						// Finished without all slots means the type 4 item timer ran out; the game
						// is lost and a marker animates on the selected cell.
						phase = 2;
						moveMarker = new Sprite(data.spriteBu);
						moveMarker.setPosition(12 + 24 * selectedColumn, 18 + 30 * selectedRow + 3);
						resultGroup.insertChild(moveMarker, 0);
						MenuScreen.sounds[3].play(1);
					}
					setTitle("", "");
					// Six result frames follow in mode 6.
					stepCountdown = 6;
					mode = 6;
					break;

				case 6:
					if(stepCountdown > 0)
					{
						stepCountdown--;
						if(finished)
						{
							// Each of the six frames adds the level bonus, refreshes the score and
							// toggles every slot, so six toggles leave the slots as they started.
							if(collectedCount == totalSlots)
							{
								score += timerSteps[currentLevel % 12];
								showDigits(scoreDigits, score);
								for(int i = 0; i < slotSprites.length; i++)
								{
									slotSprites[i].setVisible(!slotSprites[i].isVisible());
									slotIcons[i].setVisible(!slotIcons[i].isVisible());
								}

							} else
							if(stepCountdown % 2 == 0)
								moveMarker.nextFrame();
						} else
						{
							// On a loss by capture the cursor box blinks instead.
							cursorBox.setVisible(!cursorBox.isVisible());
						}
					} else
					{
						// After the last result frame, a cleared level advances currentLevel while
						// a lost game keeps its level and shows its own message.
						mode = 7;
						if(phase != 2)
						{
							++currentLevel;
							// When currentLevel wraps past the last level, the game ends through
							// phase 2 instead of starting another level.
							if(currentLevel % data.levelCells.length > 0)
								message = MenuScreen.strings[25];
							else
							{
								phase = 2;
								message = MenuScreen.strings[26];
							}
						} else
						{
							message = MenuScreen.strings[27];
						}
					}
					break;
				case 7:
					// Counting up here drives the blinking prompt in paint.
					stepCountdown++;
					if(keyCode != 0)
					{
						if(phase != 2)
						{
							resultGroup = null;
							// Any key starts the next level through the wipe; the level index
							// wraps by the length of data.levelCells.
							initLevel(currentLevel % data.levelCells.length);
							mode = 1;
						} else
						{
							mode = 0;
							break game;
						}
					}
					break;
				}
				resetKeys();
				tick(300L);
				continue;
			}
			// Reached only through break game, from a confirmed exit or from a key on the final
			// message.
			dialog = null;
			// A quit through the dialog skips the sound and the score record; both paths store
			// currentLevel through ScoreEntry.setCurrent.
			if(phase != 6)
			{
				MenuScreen.sounds[0].play(0);
				ScoreEntry.recordScore(score, currentLevel % 12 + 1, true);
			}
			ScoreEntry.setCurrent(currentLevel, 0);
			return null;
		}
	}

	public GameScreen(Stage data, TileMap dialogLayer, int level, int score)
	{
		tickCounter = 0;
		this.data = data;
		phase = 5;
		mode = 1;
		currentLevel = level;
		this.dialogLayer = dialogLayer;
		this.score = score;
		// titleY centers one line of the default font in the 132 pixel area starting at -2, and
		// counterY puts the prompt 5 pixels above the bottom.
		titleY = -2 + (132 - Font.getDefaultFont().getHeight()) / 2;
		counterY = 130 - Font.getDefaultFont().getHeight() - 5;
		if(counterX < 0)
			counterX = 0;
		initLevel(level);
	}

	/**
	 * Rebuilds all per-level state and must run before the first frame of every level; existing
	 * sprites are reused with their animation reset, while containers and per-piece arrays are
	 * made new.
	 */
	private void initLevel(int level)
	{
		phase = 5;
		running = true;
		inputMode = 0;
		selectedColumn = 0;
		selectedRow = 0;
		pendingAction = -1;
		finished = false;
		stepCountdown = 0;
		collectedCount = 0;
		frameDelay = 1;
		waitFrames = 300;
		// Each row of data.levelSettings configures a level: counter range, piece count, pieces per
		// row, speed flag, the four step thresholds and the slot count. Levels past 12 reuse the rows.
		minCounter = data.levelSettings[level % 12][0];
		maxCounter = data.levelSettings[level % 12][1];
		pieceCount = data.levelSettings[level % 12][2];
		cellsPerColumn = data.levelSettings[level % 12][3];
		if(data.levelSettings[level % 12][4] == 1)
			fastMode = false;
		else
			fastMode = true;
		lowThreshold = data.levelSettings[level % 12][5];
		midThreshold = data.levelSettings[level % 12][6];
		highThreshold = data.levelSettings[level % 12][7];
		maxThreshold = data.levelSettings[level % 12][8];
		totalSlots = data.levelSettings[level % 12][9];
		if(boardGroup != null)
			boardGroup = null;
		boardGroup = new Container();
		if(gridGroup != null)
			gridGroup = null;
		gridGroup = new Container();
		if(selectionSprite == null)
			selectionSprite = new Sprite(data.spriteGp);
		else
			selectionSprite.setAnimation(data.spriteGp);
		boardGroup.addChild(selectionSprite);
		selectionSprite.setVisible(false);
		if(titleSprite == null)
			titleSprite = new Sprite(data.spriteGp);
		else
			titleSprite.setAnimation(data.spriteGp);
		boardGroup.addChild(titleSprite);
		titleSprite.setPosition(48, 0);
		titleSprite.setVisible(false);
		if(timerDigits == null)
		{
			timerDigits = new Sprite[2];
			timerDigits[0] = new Sprite(data.spriteN);
			timerDigits[1] = new Sprite(data.spriteN);
		}
		timerDigits[0].setPosition(60, 3);
		timerDigits[1].setPosition(60 + 6, 3);
		boardGroup.addChild(timerDigits[0]);
		boardGroup.addChild(timerDigits[1]);
		timerDigits[0].setVisible(false);
		timerDigits[1].setVisible(false);
		if(scoreDigits == null)
		{
			scoreDigits = new Sprite[5];
			scoreDigits[0] = new Sprite(data.spriteN);
			scoreDigits[1] = new Sprite(data.spriteN);
			scoreDigits[2] = new Sprite(data.spriteN);
			scoreDigits[3] = new Sprite(data.spriteN);
			scoreDigits[4] = new Sprite(data.spriteN);
		}
		for(int i = 0; i < scoreDigits.length; i++)
		{
			scoreDigits[i].setPosition(84 + 6 * i, 2);
			boardGroup.addChild(scoreDigits[i]);
		}

		showDigits(scoreDigits, score);
		if(slotSprites != null)
			slotSprites = null;
		// Slot sprites stay hidden until a type 0 or 1 cell fills them; the slot icons sit beneath
		// them at the same 10 pixel spacing.
		slotSprites = new Sprite[totalSlots];
		for(int i = 0; i < slotSprites.length; i++)
		{
			slotSprites[i] = new Sprite(data.spriteGp);
			boardGroup.addChild(slotSprites[i]);
			slotSprites[i].setVisible(false);
			slotSprites[i].setPosition(i * 10, 2);
		}

		if(slotIcons != null)
			slotIcons = null;
		slotIcons = new Sprite[totalSlots];
		for(int i = 0; i < slotIcons.length; i++)
		{
			slotIcons[i] = new Sprite(data.spriteSh);
			boardGroup.addChild(slotIcons[i]);
			slotIcons[i].setPosition(i * 10, 2);
		}

		if(cursorBox == null)
			cursorBox = new Sprite(data.spriteGp);
		cursorBox.setFrame(15);
		cursorBox.setVisible(false);
		if(cursorHighlight == null)
			cursorHighlight = new Sprite(data.spriteCl);
		cursorHighlight.setVisible(true);
		if(cursorMark == null)
			cursorMark = new Sprite(data.spriteO);
		cursorMark.setVisible(false);
		// The carried-piece sprite uses spriteH only for levels 12 to 23, where level / 12 is 1.
		if(cursorPiece == null)
			cursorPiece = new Sprite(level / 12 != 1 ? data.spriteSh : data.spriteH);
		else
			cursorPiece.setAnimation(level / 12 != 1 ? data.spriteSh : data.spriteH);
		cursorPiece.setVisible(false);
		cursorPiece.setPosition(-12, -12);
		if(cursorGroup != null)
			cursorGroup = null;
		cursorGroup = new Container();
		cursorGroup.addChild(cursorBox);
		cursorGroup.addChild(cursorHighlight);
		cursorGroup.addChild(cursorMark);
		cursorGroup.addChild(cursorPiece);
		boardGroup.addChild(cursorGroup);
		// The cursor starts on cell (0, 0); cells are 24 pixels apart across and 30 down, with the
		// cursor group origin at (12, 18).
		cursorGroup.setPosition(12 + 24 * selectedColumn, 18 + 30 * selectedRow);
		if(occupied == null)
			occupied = new boolean[4][4];
		for(int i = 0; i < 4; i++)
		{
			for(int j = 0; j < 4; j++)
				occupied[i][j] = false;

		}

		// Either step size covers the 24 pixel column width: fast mode moves 12 twice, slow mode 6
		// four times.
		if(fastMode)
			stepSize = 12;
		else
			stepSize = 6;
		if(pieceTypes != null)
			pieceTypes = null;
		pieceTypes = new int[pieceCount];
		if(pieceStates != null)
			pieceStates = null;
		pieceStates = new int[pieceCount];
		if(pieceTimers != null)
			pieceTimers = null;
		pieceTimers = new int[pieceCount];
		if(pieceCounters != null)
			pieceCounters = null;
		pieceCounters = new int[pieceCount];
		// Each piece gets a column from randomInt(1, 5) that is not marked occupied in its row,
		// faces left for types 1 and 2 and right otherwise, and waits frameDelay frames before
		// acting.
		for(int i = 0; i < pieceCount; i++)
		{
			do
				pieceTypes[i] = randomInt(1, 5);
			while(occupied[pieceTypes[i] - 1][i / cellsPerColumn]);
			if(pieceTypes[i] < 3)
				pieceStates[i] = 0;
			else
				pieceStates[i] = 4;
			pieceTimers[i] = frameDelay;
			pieceCounters[i] = randomInt(minCounter, maxCounter);
		}

		if(pieceSprites != null)
			pieceSprites = null;
		pieceSprites = new Sprite[pieceCount];
		for(int i = 0; i < pieceCount; i++)
		{
			if(pieceStates[i] == 0)
				pieceSprites[i] = new Sprite(data.spriteMl);
			else
				pieceSprites[i] = new Sprite(data.spriteMr);
			// Pieces sit 3 pixels right of and below the origin of their column and row cell.
			pieceSprites[i].setPosition(21 + 24 * (pieceTypes[i] - 1), 21 + 30 * (i / cellsPerColumn));
			gridGroup.addChild(pieceSprites[i]);
		}

		if(cellIcons == null)
			cellIcons = new Sprite[4][4];
		if(cellTypes == null)
			cellTypes = new int[4][4];
		// This indexes data.levelCells by the raw level, unlike data.levelSettings, which uses
		// level % 12.
		shuffle(data.levelCells[level]);
		if(cellStates == null)
			cellStates = new int[4][4];
		if(cellFlags == null)
			cellFlags = new Sprite[4][4];
		if(cellOverlays == null)
			cellOverlays = new Sprite[4][4];
		if(cellSprites == null)
			cellSprites = new Sprite[4][4];
		if(rowSelectors != null)
			rowSelectors = null;
		rowSelectors = new Sprite[4];
		// One row selector per row, frames 16 to 19; only the selected row's selector is visible,
		// placed above the selected column.
		for(int i = 0; i < 4; i++)
		{
			rowSelectors[i] = new Sprite(data.spriteGp);
			rowSelectors[i].setFrame(16 + i);
			rowSelectors[i].setVisible(false);
			boardGroup.addChild(rowSelectors[i]);
		}

		rowSelectors[selectedRow].setVisible(true);
		rowSelectors[selectedRow].setPosition(18 + 24 * selectedColumn, 6);
		for(int i = 0; i < 4; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				int x = 18 + 24 * i;
				int y = 18 + 30 * j;
				// The shuffled level list is read column by column: cell (i, j) takes entry i * 4
				// + j, so column 1 row 2 reads entry 6.
				cellTypes[i][j] = data.levelCells[level][i * 4 + j];
				if(cellIcons[i][j] == null)
					cellIcons[i][j] = new Sprite(data.spriteGp);
				gridGroup.addChild(cellIcons[i][j]);
				cellIcons[i][j].setPosition(x + 3, y + 12);
				// Each cell stacks an icon, an overlay, the cell sprite and a flag, and restarts
				// at work level 0.
				cellIcons[i][j].setFrame(iconFrames[cellTypes[i][j]]);
				cellIcons[i][j].setVisible(true);
				if(cellOverlays[i][j] == null)
					cellOverlays[i][j] = new Sprite(data.spriteR);
				gridGroup.addChild(cellOverlays[i][j]);
				cellOverlays[i][j].setPosition(x, y);
				if(cellSprites[i][j] == null)
					cellSprites[i][j] = new Sprite(data.sprite1);
				else
					cellSprites[i][j].setAnimation(data.sprite1);
				boardGroup.addChild(cellSprites[i][j]);
				cellSprites[i][j].setPosition(x, y);
				if(cellFlags[i][j] == null)
				{
					cellFlags[i][j] = new Sprite(data.spriteG);
				} else
				{
					cellFlags[i][j].setAnimation(data.spriteG);
					cellFlags[i][j].setVisible(true);
				}
				boardGroup.addChild(cellFlags[i][j]);
				cellFlags[i][j].setPosition(x, y);
				cellStates[i][j] = 0;
			}

		}

		int i;
		// Picks the last threshold that is not above level. For example, level 5 stops at i = 2
		// and selects boardBackgrounds[1].
		for(i = 0; i < levelThresholds.length; i++)
			if(levelThresholds[i] > level)
				break;

		// Levels from 19 up leave i at 6, so they use background 5 modulo the array length.
		data.boardBackgrounds[(i - 1) % data.boardBackgrounds.length].setBounds(0, 0, 128, 128);
		boardGroup.addChild(data.boardBackgrounds[(i - 1) % data.boardBackgrounds.length]);
	}

	/**
	 * Advances the cell sprite a frame and shows or hides its flag; flags whose work level reached
	 * 73 are left to animateCells.
	 */
	private void updateCell(int x, int y, boolean visible)
	{
		cellSprites[x][y].nextFrame();
		if(cellStates[x][y] < 73)
			cellFlags[x][y].setVisible(visible);
	}

	/**
	 * Applies one action to the selected cell for the current inputMode; FIRE and STAR complete
	 * over the next one or two frames while input is locked.
	 */
	private void handleKey(int key)
	{
		// Input is ignored while a type 6 or 7 item timer runs.
		if(pendingAction == 6 || pendingAction == 7) return;
		switch(inputMode)
		{
		case 0:
			switch(key)
			{
			case Canvas.UP:
				if(selectedRow > 0)
				{
					rowSelectors[selectedRow].setVisible(false);
					selectedRow--;
					rowSelectors[selectedRow].setVisible(true);
				}
				break;

			case Canvas.DOWN:
				if(selectedRow < 3)
				{
					rowSelectors[selectedRow].setVisible(false);
					selectedRow++;
					rowSelectors[selectedRow].setVisible(true);
				}
				break;

			case Canvas.LEFT:
				if(selectedColumn > 0)
					selectedColumn--;
				break;

			case Canvas.RIGHT:
				if(selectedColumn < 3)
					selectedColumn++;
				break;

			// FIRE locks input for one frame; inputMode 1 then applies the work step.
			case Canvas.FIRE:
				running = false;
				inputMode = 1;
				cursorHighlight.nextFrame();
				break;

			// STAR opens the cell on the next frame (inputMode 3) and closes it on the one after
			// (inputMode 4).
			case Canvas.KEY_STAR:
				running = false;
				cursorHighlight.setVisible(false);
				cursorMark.setVisible(true);
				inputMode = 3;
				break;
			}
			// The cursor only moves while input stays unlocked, so FIRE and STAR leave it where it
			// was.
			if(running)
			{
				cursorGroup.setPosition(12 + 24 * selectedColumn, 18 + 30 * selectedRow);
				rowSelectors[selectedRow].setPosition(18 + 24 * selectedColumn, 6);
			}
			break;

		case 1:
			cursorHighlight.nextFrame();
			inputMode = 0;
			running = true;
			// Each step below 71 scores 10: four FIRE presses take a cell from 0 to 71 for 40
			// points, after which further presses do nothing.
			if(cellStates[selectedColumn][selectedRow] < 71)
			{
				score += 10;
				showDigits(scoreDigits, score);
				switch(cellStates[selectedColumn][selectedRow])
				{
				case 0:
					cellStates[selectedColumn][selectedRow] = 40;
					cellFlags[selectedColumn][selectedRow].nextFrame();
					break;

				case 40:
					cellStates[selectedColumn][selectedRow] = 50;
					break;

				case 50:
					cellStates[selectedColumn][selectedRow] = 60;
					break;

				case 60:
					cellStates[selectedColumn][selectedRow] = 71;
					cellFlags[selectedColumn][selectedRow].setAnimation(data.spriteSp);
					setCellIcon(selectedColumn, selectedRow, false);
					break;
				}
			}
			break;

		// Opening flips the cell and shows its tile; a cell's content is collected only while its
		// icon is visible, and the icon is hidden at the end, so it counts once.
		case 3:
			cursorMark.nextFrame();
			updateCell(selectedColumn, selectedRow, false);
			if(cellStates[selectedColumn][selectedRow] < 71)
				setCellIcon(selectedColumn, selectedRow, false);
			inputMode = 4;
			if(cellIcons[selectedColumn][selectedRow].isVisible())
			{
				// Types 4 to 7 are special items: they slide to the top in mode 4 and are timed
				// afterwards.
				if(cellTypes[selectedColumn][selectedRow] >= 4 && cellTypes[selectedColumn][selectedRow] <= 7)
				{
					pendingAction = cellTypes[selectedColumn][selectedRow];
					mode = 4;
				} else
				{
					// Types 0 to 3 score at once, a type 1 cell adding 1000, and only types 0 and
					// 1 fill a slot.
					score += bonusScores[cellTypes[selectedColumn][selectedRow]];
					showDigits(scoreDigits, score);
					if(cellTypes[selectedColumn][selectedRow] == 0 || cellTypes[selectedColumn][selectedRow] == 1)
					{
						slotSprites[collectedCount].setFrame(tileFrames[cellTypes[selectedColumn][selectedRow]]);
						slotSprites[collectedCount].setVisible(true);
						collectedCount++;
						if(collectedCount == totalSlots)
							finished = true;
					}
				}
				// cursorX and cursorY keep the tile's position so slidePickedItem can move it from
				// here.
				selectionSprite.setAnimation(data.spriteGp);
				selectionSprite.setFrame(tileFrames[cellTypes[selectedColumn][selectedRow]]);
				cursorX = 18 + 24 * selectedColumn + 3;
				cursorY = 18 + 30 * selectedRow + 12;
				selectionSprite.setPosition(cursorX, cursorY);
				selectionSprite.setVisible(true);
				cellIcons[selectedColumn][selectedRow].setVisible(false);
			}
			break;

		// Closing restores the cursor, flag and icon and unlocks input.
		case 4:
			cursorMark.setVisible(false);
			cursorHighlight.setVisible(true);
			cursorMark.nextFrame();
			updateCell(selectedColumn, selectedRow, true);
			if(cellStates[selectedColumn][selectedRow] < 71)
				setCellIcon(selectedColumn, selectedRow, true);
			inputMode = 0;
			selectionSprite.setVisible(false);
			running = true;
			break;

		case 2:
		default:
			return;
		}
	}

	/**
	 * Plays the completion effect: work levels 71 to 74 advance the flag a frame each, 75 hides
	 * it, and 76 no longer changes.
	 */
	private void animateCells()
	{
		for(int i = 0; i < 4; i++)
		{
			for(int j = 0; j < 4; j++)
				switch(cellStates[i][j])
				{
				case 71:
				case 72:
				case 73:
				case 74:
					cellFlags[i][j].nextFrame();
					cellStates[i][j]++;
					break;

				case 75:
					cellFlags[i][j].setVisible(false);
					cellStates[i][j]++;
					break;
				}

		}

	}

	/**
	 * Advances each piece whose timer has run out by one step of its motion state; every other
	 * piece just counts its timer down.
	 */
	private void movePieces()
	{
		// A type 5 item freezes every piece, timers included, until its timer ends.
		if(pendingAction == 5) return;
		for(int i = 0; i < pieceCount; i++)
			if(pieceTimers[i] == 0)
			{
				switch(pieceStates[i])
				{
				case 0:
					// At type 0 a left-facing piece turns around; otherwise, with no columns left
					// to walk, it stops on its cell, or walks one more column if that cell is
					// taken.
					if(pieceTypes[i] == 0)
					{
						movePieceRight(i);
						pieceSprites[i].setAnimation(data.spriteMr);
					} else
					if(pieceCounters[i] == 0)
					{
						if(occupied[pieceTypes[i] - 1][i / cellsPerColumn])
						{
							pieceCounters[i] = 1;
						} else
						{
							// Stopping claims the cell and holds the piece for 9 frames before
							// state 8 chooses what it does next.
							pieceStates[i] = 8;
							occupied[pieceTypes[i] - 1][i / cellsPerColumn] = true;
							pieceSprites[i].setAnimation(data.spriteMo);
							pieceTimers[i] = 9;
						}
					} else
					{
						movePieceLeft(i);
						pieceCounters[i]--;
					}
					break;

				case 4:
					// Mirror of state 0 for right-facing pieces, turning around at type 5.
					if(pieceTypes[i] == 5)
					{
						movePieceLeft(i);
						pieceSprites[i].setAnimation(data.spriteMl);
					} else
					if(pieceCounters[i] == 0)
					{
						if(occupied[pieceTypes[i] - 1][i / cellsPerColumn])
						{
							pieceCounters[i] = 1;
						} else
						{
							pieceStates[i] = 8;
							occupied[pieceTypes[i] - 1][i / cellsPerColumn] = true;
							pieceSprites[i].setAnimation(data.spriteMo);
							pieceTimers[i] = 9;
						}
					} else
					{
						movePieceRight(i);
						pieceCounters[i]--;
					}
					break;

				// The follow-up states finish a column move: slow mode goes 1, 2, 3 to 0 (or 5, 6,
				// 7 to 4), fast mode only through 2 or 6.
				case 1:
					pieceStates[i] = 2;
					pieceSprites[i].nextFrame();
					pieceSprites[i].moveBy(-stepSize, 0);
					pieceTimers[i] = frameDelay;
					break;

				case 5:
					pieceStates[i] = 6;
					pieceSprites[i].nextFrame();
					pieceSprites[i].moveBy(stepSize, 0);
					pieceTimers[i] = frameDelay;
					break;

				case 2:
					if(fastMode)
						pieceStates[i] = 0;
					else
						pieceStates[i] = 3;
					pieceSprites[i].nextFrame();
					pieceSprites[i].moveBy(-stepSize, 0);
					pieceTimers[i] = frameDelay;
					break;

				case 3:
					pieceStates[i] = 0;
					pieceSprites[i].nextFrame();
					pieceSprites[i].moveBy(-stepSize, 0);
					pieceTimers[i] = frameDelay;
					break;

				case 6:
					if(fastMode)
						pieceStates[i] = 4;
					else
						pieceStates[i] = 7;
					pieceSprites[i].nextFrame();
					pieceSprites[i].moveBy(stepSize, 0);
					pieceTimers[i] = frameDelay;
					break;

				case 7:
					pieceStates[i] = 4;
					pieceSprites[i].nextFrame();
					pieceSprites[i].moveBy(stepSize, 0);
					pieceTimers[i] = frameDelay;
					break;

				// r chooses the stopped piece's next move by thresholds: [low, mid) reveals the
				// cell, [mid, high) walks left, anything else walks right; every branch also gets
				// a new walk length.
				case 8:
					int r = randomInt(lowThreshold, maxThreshold);
					pieceCounters[i] = randomInt(minCounter, maxCounter) - 1;
					if(r >= lowThreshold && r < midThreshold)
					{
						pieceStates[i] = 9;
						pieceSprites[i].nextFrame();
						// Revealing flips the cell and hides its flag, which can trip canAct's
						// loss check if the cursor is on this cell.
						updateCell(pieceTypes[i] - 1, i / cellsPerColumn, false);
						if(cellStates[pieceTypes[i] - 1][i / cellsPerColumn] < 71)
							setCellIcon(pieceTypes[i] - 1, i / cellsPerColumn, false);
						pieceTimers[i] = 9;
						break;
					}
					if(r >= midThreshold && r < highThreshold)
					{
						occupied[pieceTypes[i] - 1][i / cellsPerColumn] = false;
						movePieceLeft(i);
						pieceSprites[i].setAnimation(data.spriteMl);
						break;
					} else
					{
						occupied[pieceTypes[i] - 1][i / cellsPerColumn] = false;
						movePieceRight(i);
						pieceSprites[i].setAnimation(data.spriteMr);
						break;
					}

				// Nine frames later the cell is flipped back, and one frame after that the piece
				// leaves left or right by randomInt(0, 2).
				case 9:
					pieceStates[i] = 10;
					pieceSprites[i].nextFrame();
					updateCell(pieceTypes[i] - 1, i / cellsPerColumn, true);
					if(cellStates[pieceTypes[i] - 1][i / cellsPerColumn] < 71)
						setCellIcon(pieceTypes[i] - 1, i / cellsPerColumn, true);
					pieceTimers[i] = 1;
					break;

				case 10:
					if(randomInt(0, 2) == 0)
					{
						occupied[pieceTypes[i] - 1][i / cellsPerColumn] = false;
						movePieceLeft(i);
						pieceSprites[i].setAnimation(data.spriteMl);
					} else
					{
						occupied[pieceTypes[i] - 1][i / cellsPerColumn] = false;
						movePieceRight(i);
						pieceSprites[i].setAnimation(data.spriteMr);
					}
					break;
				}
			} else
			{
				pieceTimers[i]--;
			}

	}

	/**
	 * Starts a one-column move left: the piece's column changes at once, and the follow-up states
	 * cover the rest of the 24 pixels.
	 */
	private void movePieceLeft(int piece)
	{
		if(fastMode)
			pieceStates[piece] = 2;
		else
			pieceStates[piece] = 1;
		pieceTypes[piece]--;
		pieceSprites[piece].moveBy(-stepSize, 0);
		pieceTimers[piece] = frameDelay;
	}

	/**
	 * Starts a one-column move right, the mirror of movePieceLeft.
	 */
	private void movePieceRight(int piece)
	{
		if(fastMode)
			pieceStates[piece] = 6;
		else
			pieceStates[piece] = 5;
		pieceTypes[piece]++;
		pieceSprites[piece].moveBy(stepSize, 0);
		pieceTimers[piece] = frameDelay;
	}

	/**
	 * Gate for each play frame: false once the level is finished or while a piece occupies the
	 * selected cell at cell frame 1; otherwise it also runs the speed-up countdown.
	 */
	private boolean canAct()
	{
		if(finished)
			return false;
		if(cellSprites[selectedColumn][selectedRow].getFrame() == 1 && occupied[selectedColumn][selectedRow])
			return false;
		// After 300 calls frameDelay drops from 1 to 0, so pieces act every frame instead of every
		// other, and a sound plays once; waitFrames then stays at -1.
		if(waitFrames > 0)
			waitFrames--;
		else
		if(waitFrames == 0)
		{
			waitFrames--;
			frameDelay = 0;
			MenuScreen.sounds[4].play(0);
		}
		return true;
	}

	/**
	 * full shows the unopened icon frame, otherwise the opened tile frame.
	 */
	private void setCellIcon(int col, int row, boolean full)
	{
		if(full)
			cellIcons[col][row].setFrame(iconFrames[cellTypes[col][row]]);
		else
			cellIcons[col][row].setFrame(tileFrames[cellTypes[col][row]]);
	}

	/**
	 * Moves the collected tile one step per frame to the title spot at (48, 0), first across and
	 * then up; on arrival, play resumes with the item's timer.
	 */
	private void slidePickedItem()
	{
		if(cursorX != 48)
		{
			int step;
			// The first step aligns the distance to 12, then each step is 12: from column 3,
			// cursorX 93 goes 84, 72, 60, 48, and from column 0, 21 goes 24, 36, 48.
			if((cursorX - 48) % 12 == 0)
				step = 12;
			else
				step = cursorX - 48 <= 0 ? (48 - cursorX) % 12 : (cursorX - 48) % 12;
			if(cursorX < 48)
				cursorX += step;
			else
				cursorX -= step;
		} else
		if(cursorY != 0)
		{
			// Then it rises 30 per frame; a tile in row 2 at cursorY 90 goes 60, 30, 0.
			if(cursorY == 18)
				cursorY = 0;
			else
				cursorY -= 30;
		} else
		{
			mode = 3;
			titleSprite.setAnimation(selectionSprite.getAnimation());
			titleSprite.setVisible(true);
			titleSprite.setFrame(selectionSprite.getFrame());
			timerDigits[0].setVisible(true);
			timerDigits[1].setVisible(true);
			// Timer length per item in frames; the display shows stepCountdown / 5, so 28, 53 and
			// 103 start at 5, 10 and 20.
			switch(pendingAction)
			{
			case 7:
			case 6:
				cursorPiece.setVisible(true);
				stepCountdown = 28;
				break;

			case 5:
				stepCountdown = 53;
				break;

			case 4:
				stepCountdown = 103;
				break;
			}
			showDigits(timerDigits, stepCountdown / 5);
		}
		selectionSprite.setPosition(cursorX, cursorY);
	}

	/**
	 * Writes number into the digit sprites right to left, one decimal digit each, padding with
	 * zeros and dropping higher digits; 1234 on five digits shows 0 1 2 3 4.
	 */
	private void showDigits(Sprite digits[], int number)
	{
		int value = number;
		for(int i = 1; i <= digits.length; i++)
		{
			digits[digits.length - i].setFrame(value % 10);
			value /= 10;
		}

	}

	/**
	 * Counts the special-item timer down one frame while its digits are shown, refreshing them
	 * every 5 frames.
	 */
	private void tickTimer()
	{
		if(!timerDigits[0].isVisible())
			return;
		stepCountdown--;
		if(stepCountdown >= 0)
		{
			switch(pendingAction)
			{
			case 6:
			case 7:
				cursorPiece.nextFrame();
				break;
			}
			if(stepCountdown % 5 == 0)
				showDigits(timerDigits, stepCountdown / 5);
		} else
		{
			timerDigits[0].setVisible(false);
			timerDigits[1].setVisible(false);
			titleSprite.setVisible(false);
			// When the timer runs out, item 4 sets finished, so canAct fails and mode 5 shows the
			// loss marker unless all slots were filled.
			switch(pendingAction)
			{
			case 6:
			case 7:
				cursorPiece.setVisible(false);
				cursorPiece.setFrame(0);
				break;

			case 4:
				finished = true;
				break;
			}
			// Clearing pendingAction releases the piece freeze and the input lock.
			pendingAction = -1;
		}
	}
}
