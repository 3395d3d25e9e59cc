/*
 * Runs the whole game on one Canvas. run() throttles to one pass every 66 ms, then calls update()
 * and repaints, and schedules itself again through Display.callSerially. update() reads the keys
 * for the frame and either drives the menu or updates the MatchScreen. paint() either loads the
 * screen named by nextState or draws the current menu screen; in a match it hands drawing to
 * MatchScreen. Menu screens come from a binary resource: a table built by loadMenuIndex says where
 * each screen's strings and 25-value entries are, and enterState reads them when the screen
 * changes. changeMode switches between menu and match and packs the chosen teams, or the match
 * result, into one int passed to enterGame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas principal del juego. Gestiona el bucle, las pantallas de menú,
 * la entrada y el dibujado; el partido se delega en MatchScreen.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** Código de modo que indica "sin pantalla activa". */
	static final byte MODE_NONE = 127;

	/**
	 * Time the current pass started; run() reads it again inside the synchronized block before it
	 * sleeps.
	 */
	private long frameStart;
	/**
	 * End time of the previous throttled pass; the next pass sleeps until 66 ms after it.
	 */
	private long lastFrame;
	public FutsalMidlet host;
	/**
	 * Volatile because run() reads it; once set, run() calls host.quit() and stops scheduling
	 * itself.
	 */
	public volatile boolean quitting;
	public volatile Thread thread;
	/**
	 * 0 draws and drives the menus, any other value drives the MatchScreen, and MODE_NONE does
	 * neither.
	 */
	private byte mode = MODE_NONE;

	/** Modo pendiente para cambiar de pantalla; se aplica al inicio del bucle. */
	public byte pendingMode = MODE_NONE;
	/**
	 * Set by hideNotify and cleared by showNotify; while true, run() skips update and repaint but
	 * still schedules the next pass.
	 */
	private boolean hidden;

	/**
	 * paint() returns at once while this is 1, which it sets during its own work; run() sets 2
	 * before asking for a repaint and paint() resets it to 0.
	 */
	public int repaintState;
	/** Valor que se pasa a update() en cada ciclo del bucle. */
	public int frameCounter;
	/**
	 * Cached canvas size; showNotify and enterGame read it again from getWidth/getHeight.
	 */
	public int screenHeight;
	public int screenWidth;

	/** Instante de referencia para repetir la música del menú. */
	public long timerStart;
	/** Si está activo, la música del menú se repite cada 20 s. */
	public boolean idleTimerArmed;

	/**
	 * Static and created only by enterGame for a non-zero mode; changeMode drops it after reading
	 * the match result.
	 */
	static MatchScreen gameScreen;

	/** Frames restantes tras ocultarse el canvas. */
	public int cooldown;
	/** Cadenas del menú de pausa. */
	public String[] menuOptions = { "Pausa", "Seguir", "Menú" };

	/**
	 * Shared current font: drawing methods assign it before drawing, and drawAlignedText centres
	 * vertically on its height, so the font set last changes text placement.
	 */
	private Font font;

	/** Tabla de pantallas: cuatro valores por pantalla (offset, entradas, cadenas, permite volver). */
	private int[] chunkTable;
	/** Entradas de la pantalla actual, 25 valores por entrada. */
	private int[] entries;
	/** Valor actual de cada entrada de tipo lista/selector. */
	private int[] values;
	/** Cadenas de la pantalla actual. */
	private String[] strings;
	/**
	 * Eleven colours set by initPalette; the helpers use index 0 for box fill, 1 for frames, 2 for
	 * text, 4 for selected text, 5 for the selection bar and 10 for shadows.
	 */
	public int[] palette;
	/**
	 * Screen requested by input or timers; paint() calls enterState whenever it differs from
	 * lastState.
	 */
	private int nextState;
	/**
	 * Screen that enterState last loaded; -1 after enterGame so the first paint always loads a
	 * screen.
	 */
	private int lastState;
	/** Desplazamiento sobre la cadena de las entradas de texto (fase del sorteo). */
	private int variant;
	/**
	 * One ARGB row, screenWidth long, that fillGradient draws again for every row of the title
	 * bar.
	 */
	private int[] gradient;
	/** Inicio de cada línea del texto envuelto. */
	int[] lineBreaks;
	/**
	 * Shared blink phase for the selection bar and the blinking text; updateBlink toggles it on
	 * each menu draw.
	 */
	private boolean blinkOn = true;
	/**
	 * Time of the last blink toggle.
	 */
	private long blinkStart;
	/** Ancho máximo de texto medido entre las entradas actuales. */
	private int maxTextWidth = 0;
	/**
	 * Height of the menu box: visibleRows times the line height at load time.
	 */
	private int listHeight = 0;
	/**
	 * Index of the selected entry row; it also indexes values, so each row keeps its own selector
	 * value.
	 */
	private int cursor = 0;
	/** Líneas totales del texto envuelto. */
	private int lineCount = 0;
	/**
	 * Text lines shown per page; drawTextBox and drawScrollableList recompute it on every draw.
	 */
	private int linesPerPage = 0;
	/** Primera entrada visible de la lista. */
	private int itemOffset = 0;
	/**
	 * First wrapped line shown in the text box; it moves by whole pages of linesPerPage.
	 */
	private int scrollOffset = 0;
	private boolean introDone;
	/** Índice de la entrada de tipo barra de título, o -1. */
	private int bannerIndex = -1;
	/** Desplazamiento de la barra de título en 24.8 para la animación de entrada. */
	private int bannerOffset = 0;
	/** Alto de la barra de título (píxeles). */
	private int bannerHeight;
	/**
	 * Recomputed on each draw by drawList; true only when the list has more rows than fit, and it
	 * gates up/down scrolling.
	 */
	private boolean scrollable = true;
	/**
	 * Zero-based page of results shown on screen 16; it changes with left/right and is reset by
	 * resetScreenState.
	 */
	private int pageIndex = 0;
	/**
	 * Rows on the current page of screen 16, two per match; it limits scrolling there in group
	 * mode.
	 */
	private int itemCount;
	/** Pantallas visitadas, indexadas por stackDepth. */
	private int[] screenHistory;
	/**
	 * Rows of the menu box, at most 7; resetScreenState sets -1 until enterState counts the
	 * entries.
	 */
	private int visibleRows;
	/**
	 * Byte length of the menu file, taken from its first four bytes read as a big-endian int.
	 */
	private int dataLength;
	/**
	 * Number of screens declared in the menu file header.
	 */
	private int entryCount;
	/**
	 * After enterState, the number of selectable entry rows, not counting the title bar entry.
	 */
	private int rowCount;
	private int screenId;
	/**
	 * Depth into screenHistory; forward jumps add one and the back key takes one away.
	 */
	private int stackDepth;
	/**
	 * Set by handleNavigation when a confirm key hits an active entry, and cleared at the end of
	 * handleMenuAction in the same frame.
	 */
	private boolean actionPressed;
	private String dataPath;
	private Image[] images;
	/**
	 * Set by startMode from the main menu: 1 for the entry at cursor 0, 2 for the one that uses
	 * the store's season, 3 for the one that uses its group stage.
	 */
	public static int gameType = 0;
	/**
	 * Team indices 0 to 15, or -1 when unset; changeMode packs both into the int given to the
	 * match.
	 */
	public static int primaryChoice = -1;
	public static int secondaryChoice = -1;
	/**
	 * Score shown on the match panel; advancePhase fills it from packedResult.
	 */
	public int homeGoals = 0;
	public int awayGoals = 0;
	/** 0 = inicio, 1 = primer sorteo, 2 = segundo sorteo, 3 = resultado, 4/5 = desempate. */
	public static int phase = 0;
	/**
	 * Static; -1 until the first draw, which sets 1, and each later draw picks 1 to 4 but never
	 * the previous value.
	 */
	public static int pitch;
	/**
	 * One row per line of strings.txt, each holding that line's '%'-separated variants.
	 */
	public String[][] texts;
	/** Resultado empaquetado del partido (byte alto = local, byte bajo = visitante), o -1. */
	private int packedResult;
	/**
	 * Frames left on the splash screens; -1 means not yet started.
	 */
	private int delayCounter = -1;
	/**
	 * Keys currently down; set on press and cleared at the next snapshot after their release.
	 */
	private int keyBits;
	/**
	 * Keys pressed since the last snapshot; snapshotKeys copies them to heldKeys, so each press
	 * shows up in exactly one frame.
	 */
	private int keyPressedBits;
	/**
	 * Keys released since the last snapshot; they are removed from keyBits only at the snapshot,
	 * so a press and release within one frame is still seen.
	 */
	private int keyReleasedBits;
	/**
	 * Keys down during this frame with the diagonals expanded, read by the match.
	 */
	private int gameKeys;
	/**
	 * Keys newly pressed this frame, read by the menus.
	 */
	private int heldKeys;

	/** Carga las cadenas y las imágenes del menú. */
	private void loadImages(int packedResult) {
		// Any failure ends loading silently and leaves the rest of the slots null; imageWidth and
		// imageHeight then return 10 for them.
		try {
			System.gc();
			loadStrings();
			// A match result coming back into the menu; advancePhase reads it when screen 17 is
			// entered again.
			this.packedResult = packedResult;
			images = new Image[13];
			images[12] = Image.createImage("/menu.png");
			images[2] = Image.createImage("/logolnfs.png");
			images[0] = Image.createImage("/escudos_1.png");
			images[1] = Image.createImage("/escudos_2.png");
			images[4] = Image.createImage("/cursor_h_r.png");
			images[5] = Image.createImage("/cursor_h_v.png");
			images[6] = Image.createImage("/cursor_v_r.png");
			images[7] = Image.createImage("/cursor_v_v.png");
			images[8] = Image.createImage("/cursor_h2_r.png");
			images[9] = Image.createImage("/cursor_h2_v.png");
			// True only on the first call from attachHost, which sets nextState to 20 after
			// enterGame returns; when the menu comes back from a match, slots 10 and 3 stay null.
			if (nextState == 0) {
				images[10] = Image.createImage("/vt.png");
				images[3] = Image.createImage("/titulo.png");
			}
			images[11] = Image.createImage("/balon.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Run before a match starts so the menu's strings and images can be collected while the match
	 * runs.
	 */
	private void unloadAssets() {
		texts = null;
		images = null;
		FutbolSalaStore.close();
		System.gc();
	}

	/**
	 * Runs after handleNavigation in the same update, so cursor, values and actionPressed already
	 * reflect this frame's keys. Each screen number gets its own branch.
	 */
	private void handleMenuAction() {
		if (screenId == 1) {
			if (cursor == 0 && actionPressed) {
				// Only the game type is set here; the next screen comes from the entry's target in
				// handleNavigation.
				startMode(1);
			} else if (cursor == 1 && actionPressed) {
				startMode(2);
				// Once the store's round counter is above 1, a season is under way and screen 13
				// follows; otherwise screen 7 opens a new one.
				if (FutbolSalaStore.round > 1)
					nextState = 13;
				else
					nextState = 7;
				stackDepth++;
			} else if (cursor == 2 && actionPressed) {
				startMode(3);
				// The same choice for the group stage, based on the store's group counter.
				if (FutbolSalaStore.group > 1)
					nextState = 13;
				else
					nextState = 7;
				stackDepth++;
			} else if (cursor == 4 && actionPressed) {
				FutbolSalaStore.save();
				// The save happens first because run() quits on its next pass once this is set.
				quitting = true;
			}
		} else if (screenId == 6 || screenId == 7) {
			if (actionPressed) {
				// The selected row index becomes the level; updateBanner puts the cursor back on
				// it when the screen is entered again.
				FutsalMidlet.level = (byte) cursor;
				FutbolSalaStore.save();
			}
		} else if (screenId == 10) {
			if (actionPressed) {
				// On the team selector, values[cursor] is the team index shown.
				primaryChoice = values[cursor];
			}
		} else if (screenId == 11) {
			if (actionPressed) {
				// Picking the away team resets the phase, so entering screen 17 starts a new draw
				// in advancePhase.
				phase = 0;
				secondaryChoice = values[cursor];
			}
		} else if (screenId == 12) {
			if (actionPressed) {
				primaryChoice = values[cursor];
				// The chosen team starts a new season or group stage in the store, depending on
				// gameType.
				if (gameType == 2) {
					FutbolSalaStore.startSeason((byte) primaryChoice);
				} else if (gameType == 3) {
					FutbolSalaStore.startGroupStage((byte) primaryChoice);
				}
			}
		} else if (screenId == 9) {
			if (cursor == 0 && actionPressed) {
				// While the competition is still open, the store supplies the next opponent and
				// screen 17 opens; once it is over, the jump goes back to screen 9 and pops one
				// level.
				if (!isRoundComplete()) {
					phase = 0;
					if (gameType == 2) {
						primaryChoice = FutbolSalaStore.playerTeam;
						secondaryChoice = FutbolSalaStore.getOpponent();
					} else if (gameType == 3) {
						secondaryChoice = FutbolSalaStore.getGroupOpponent();
						primaryChoice = FutbolSalaStore.groupPlayerTeam;
					}
					nextState = 17;
				} else {
					nextState = 9;
					stackDepth--;
				}
			}
		} else if (screenId == 2) {
			// Opciones: cada fila modifica su propio ajuste.
			int value = values[cursor];
			if (cursor == 0) {
				// Stored one higher than the selector value; updateBanner subtracts 1 when it
				// loads the screen again.
				FutsalMidlet.mode = (byte) (value + 1);
			} else if (cursor == 1) {
				// Selector value 0 means sound on; turning it off also stops the menu music timer
				// and all playback.
				FutsalMidlet.soundOn = value == 0;
				if (!FutsalMidlet.soundOn) {
					idleTimerArmed = false;
					host.stopAll();
					timerStart = 0L;
				}
			} else if (cursor == 2) {
				// Only row 6 needs confirm, and it only saves the current settings.
				FutsalMidlet.reserved = (byte) value;
			} else if (cursor == 6 && actionPressed) {
				FutbolSalaStore.save();
			}
		} else if (screenId == 17 && actionPressed) {
			// Outside phase 3, confirm starts the match: variant 3 freezes the text offset, and
			// pendingMode makes the next run() ask the host to show mode 3.
			if (phase != 3) {
				variant = 3;
				idleTimerArmed = false;
				timerStart = 0L;
				host.stopAll();
				pendingMode = 3;
			} else if (gameType == 1) {
				nextState = 1;
			} else {
				nextState = 9;
				if (gameType == 2) {
					// The season result is recorded before the completion check, so the last match
					// can end the season.
					FutbolSalaStore.recordRoundResult(homeGoals, awayGoals);
					if (isRoundComplete()) {
						nextState = 19;
						// getResultCode gives the league position here, so only first place leads
						// to screen 18 and every other position to 19.
						if (getResultCode() == 1)
							nextState = 18;
					}
				} else if (gameType == 3) {
					FutbolSalaStore.recordGroupResult(homeGoals, awayGoals);
					if (isRoundComplete()) {
						nextState = 19;
						// In group mode getResultCode returns the player's tally, and only the
						// value 5 leads to screen 18.
						if (getResultCode() == 5)
							nextState = 18;
					}
				}
				// Cleared so the next advancePhase does not read this match's result again.
				homeGoals = 0;
				awayGoals = 0;
				packedResult = 0;
			}
		}
		if (actionPressed) {
			actionPressed = false;
		}

		// Música del menú: se repite cada 20 s mientras esté activa.
		if (idleTimerArmed && System.currentTimeMillis() > timerStart + 20000L) {
			host.playMusic(1);
			timerStart = System.currentTimeMillis();
		}
	}

	/** Ajusta la barra de título y sincroniza los valores de la pantalla recién cargada. */
	private void updateBanner() {
		// Example: screenHeight 320 gives 40; with a logo 30 high the minimum is 38, so 40 is
		// kept. The offset starts one bar height above the screen in 24.8 fixed point, -40 << 8 =
		// -10240, and drawBanner brings it down 10 px per frame.
		if (bannerIndex != -1 && (entries[bannerIndex] == 2 || entries[bannerIndex] == 1)) {
			bannerHeight = screenHeight / 8;
			if (bannerHeight < imageHeight(2) + 8)
				bannerHeight = imageHeight(2) + 8;
			if (!introDone) {
				bannerOffset = -bannerHeight << 8;
			}
		}

		// The selectors start from the stored settings, with mode shown one lower than it is
		// stored.
		if (screenId == 2) {
			values[0] = FutsalMidlet.mode - 1;
			values[1] = FutsalMidlet.soundOn ? 0 : 1;
			values[2] = FutsalMidlet.reserved;
		} else if (screenId == 6 || screenId == 7) {
			cursor = FutsalMidlet.level;
		} else if (screenId == 11 && primaryChoice == values[0]) {
			values[0]++;
		}
	}

	/** Evita que el visitante elegido coincida con el equipo local. */
	private void adjustValueKeys() {
		// Called at the end of handleCursorInput, after a left/right key has already changed the
		// value.
		if (screenId == 11 && values[cursor] == primaryChoice) {
			// handleCursorInput has already moved the value. Landing on the home team moves one
			// more step in the same direction. Example: home 5, value 6, LEFT gives 5, then 4.
			// From 0 with home 0 it wraps to 15, and from 15 with home 15 to 0.
			if ((getHeldKeys() & 4) != 0) {
				if (primaryChoice != 0) {
					values[cursor]--;
				} else {
					values[cursor] = 15;
				}
			} else if ((getHeldKeys() & 8) != 0) {
				if (primaryChoice != 15) {
					values[cursor]++;
				} else {
					values[cursor] = 0;
				}
			}
		}
	}

	/** Dibuja la pantalla de menú actual. */
	private void drawScreen(Graphics g) {
		// Clears to black on every frame because the background image may not cover the whole
		// canvas.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Splash screens 20 and 22 draw their own full-screen content, so they skip the background
		// image.
		if (screenId != 20 && screenId != 22) {
			drawImageAt(12, (screenWidth - imageWidth(12)) / 2, (screenHeight - imageHeight(12)) / 2, g);
		}
		// The match panel goes first so the menu rows and title bar are drawn over it.
		if (screenId == 17) {
			drawChoices(g);
		}
		drawContent(g);
		if (screenId == 20) {
			// 5000 / 66 gives 75 frames, about five seconds at the 66 ms frame rate, before the
			// next screen.
			advanceAnimation(5000);
			drawSplash(g);
		} else if (screenId == 21) {
			advanceAnimation(5000);
			drawLoading(g);
		} else if (screenId == 22) {
			drawPressFire(g);
		}
	}

	/** Dibuja la barra de título con su animación de entrada. */
	private void drawBanner(Graphics g) {
		if (!introDone) {
			// 2560 in 24.8 is 10 px per frame. The slide ends once the bar is within 3 px of the
			// top; from -40 it takes four frames, -30, -20, -10, then 0.
			bannerOffset += 2560;
			if (bannerOffset >> 8 >= -3) {
				introDone = true;
			}
		}

		// The bar height follows the slide, so the gradient grows as the bar comes down.
		fillGradient(g, 0, 0, screenWidth, (bannerOffset >> 8) + bannerHeight);

		// Type 2 bars show the player's crest on screens 9 and 13 and the logo elsewhere; type 1
		// bars show the ball icon and a title.
		if (entries[bannerIndex] == 2) {
			if (screenId == 9 || screenId == 13) {
				byte team = 0;
				if (gameType == 2)
					team = FutbolSalaStore.playerTeam;
				else if (gameType == 3)
					team = FutbolSalaStore.groupPlayerTeam;

				// Each crest sheet holds 8 square crests stacked vertically. Example: team 10 uses
				// sheet 1 at source y 2 × width.
				int image = 0;
				if (team >= 8)
					image = 1;

				drawClipped(image, 0, imageWidth(image) * (team % 8), 2,
						(bannerOffset >> 8) +
							(bannerHeight - imageWidth(image)) / 2,
						imageWidth(image), imageWidth(image), g);

				// Barra de título = nombre de equipo
				g.setColor(0xD6DCEE);
				g.setFont(selectFont(3));

				// Entry byte 1 is a 1-based string index; group mode uses the string after it.
				String title = strings[entries[bannerIndex + 1] - 1];
				if (gameType == 3)
					title = strings[entries[bannerIndex + 1] + 1 - 1];

				int bar = bannerOffset >> 8;

				drawAlignedText(g, title, imageWidth(image) + 5, bar, screenWidth,
						bannerHeight / 2, 0x01, Graphics.LEFT);

				bar = bar + lineHeight(font);

				g.setFont(selectFont(1));
				String section = title;
				int week;
				// Once the competition is complete, the counter has already moved past the last
				// round or group, so 1 is taken away.
				if (!isRoundComplete()) {
					if (gameType == 3)
						week = FutbolSalaStore.group;
					else
						week = FutbolSalaStore.round;
				} else {
					if (gameType == 3)
						week = FutbolSalaStore.group - 1;
					else
						week = FutbolSalaStore.round - 1;
				}

				if (gameType == 3)
					section = pickFittingText(50 + week, screenWidth -
							imageWidth(image), this.font);
				else if (gameType == 2)
					section = pickFittingText(50, screenWidth - imageWidth(
							image), this.font) + " - " +
							week;
				drawAlignedText(g, section,
						imageWidth(image) + 5, bar + 5, screenWidth,
						bannerHeight / 2, 0x01, Graphics.LEFT);
			} else {
				drawImageAt(0x02, 2,
						(bannerOffset >> 8) +
							(bannerHeight - imageHeight(0x02)) / 2,
						g);
			}
		} else {
			drawImageAt(0x0B, 2,
					(bannerOffset >> 8) +
							(bannerHeight - imageHeight(0x0B)) / 2,
					g);

			g.setColor(0xD6DCEE);
			g.setFont(selectFont(3));

			String title = strings[entries[bannerIndex + 1] - 1];
			if (screenId == 13 && gameType == 3)
				title = strings[entries[bannerIndex + 1] + 1 - 1];

			int bar = bannerOffset >> 8;

			// Screen 16 keeps the title to half the bar so the page indicator fits below it.
			if (screenId == 16) {
				drawAlignedText(g, title, imageWidth(0x0B) + 10, bar,
						screenWidth, bannerHeight / 2, 0x01, Graphics.LEFT);
			}
			else
				drawAlignedText(g, title, imageWidth(0x0B) + 10, bar,
						screenWidth, bannerHeight, 0x01, Graphics.LEFT);
		}

		if (screenId == 16) {
			drawPageIndicator(g, imageWidth(0x0B));
		}
	}

	/** Indicador de página en la barra. Solo se dibuja en la pantalla de jornadas. */
	private void drawPageIndicator(Graphics g, int offset) {
		// Stays empty for gameType 1; pageIndex is zero-based and shown one higher.
		String text = "";
		g.setColor(0xD6DCEE);
		g.setFont(selectFont(1));
		if (gameType == 3)
			text = pickFittingText(50 + pageIndex + 1, screenWidth - 2, this.font);
		else if (gameType == 2)
			text = pickFittingText(50, screenWidth - 2, this.font) +
					" - " + (pageIndex + 1);

		drawAlignedText(g, text, offset + 10,
				(bannerOffset >> 8) + lineHeight(font) + 5, screenWidth,
				bannerHeight / 2, 0x01, Graphics.LEFT);
	}

	/** Dibuja los dos equipos del partido con sus escudos y marcadores. */
	private void drawChoices(Graphics g) {

		// The home team fills the top half of the canvas and the away team the bottom half, each
		// as a crest above a two-line panel with the name and the goals.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		// Two lines tall: the name above the goal count.
		int taH = lineHeight(g.getFont()) * 2;

		// The panel is as wide as the fitted name plus one line height of padding.
		int taW = g.getFont().stringWidth(
				pickFittingText(26 + primaryChoice, getWidth() - 15, g.getFont()))
				+ lineHeight(g.getFont());

		// Example: canvas 320 high and line height 16 give taH 32 and remaining 128; a crest 40
		// wide gives crestY (128 − 40 − 16) / 2 = 36.
		int remaining = getHeight() - (getHeight() / 2) - taH;

		int crestY = (remaining - imageWidth(0) - lineHeight(g.getFont())) / 2;

		drawImageCell(primaryChoice, (getWidth() - imageWidth(0)) / 2, crestY,
				g);
		// The away crest uses the same offset from just below the middle: (320 + 16) / 2 + 36 =
		// 204 in the example.
		drawImageCell(secondaryChoice,
				(getWidth() - imageWidth(0)) / 2,
				((getHeight() + lineHeight(g.getFont())) / 2) + crestY,
				g);

		int taX = (getWidth() - taW) / 2;

		// The panel starts right under the crest: 36 + 40 = 76 in the example.
		int offset = crestY + imageWidth(0);

		drawPanel(g, taX, offset, taW, taH);
		g.setColor(0xFFFFFF);

		drawAlignedText(
				g,
				pickFittingText(26 + primaryChoice, getWidth() - 15, g.getFont()),
				taX, offset, taW, taH / 2, 0x01, Graphics.HCENTER);
		drawAlignedText(g, "" + homeGoals, taX, offset + lineHeight(g.getFont()),
				taW, taH / 2, 0x01, Graphics.HCENTER);

		int taW2 = g.getFont().stringWidth(
				pickFittingText(26 + secondaryChoice, getWidth() - 15, g.getFont()))
				+ lineHeight(g.getFont());
		int taX2 = (getWidth() - taW2) / 2;
		// Moves half a line and half the canvas down: 76 + 8 + 160 = 244 in the example.
		offset = offset + lineHeight(g.getFont()) / 2 + getHeight() / 2;

		drawPanel(g, taX2, offset, taW2, taH);
		g.setColor(0xFFFFFF);
		drawAlignedText(
				g,
				pickFittingText(26 + secondaryChoice, getWidth() - 15, g.getFont()),
				taX2, offset, taW2, taH / 2, 0x01, Graphics.HCENTER);
		drawAlignedText(g, "" + awayGoals, taX2, offset + lineHeight(g.getFont()),
				taW2, taH / 2, 0x01, Graphics.HCENTER);

		// variant 3 is set when a match is started, so the shown text stays fixed from then on;
		// otherwise it follows the current phase.
		if (variant != 3)
			mapVariant(phase);
	}

	/** Pantalla inicial con la imagen central. */
	private void drawSplash(Graphics g) {
		// Image 10 is null when the menu came back from a match, so it is then drawn through the
		// null fallback.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawImageAt(0x0A, (screenWidth - imageWidth(0x0A)) / 2,
				(screenHeight - imageHeight(0x0A)) / 2, g);
	}

	/** Pantalla con el logo centrado. */
	private void drawLoading(Graphics g) {
		// The font is set on the Graphics but no text is drawn here.
		g.setClip(0, 0, getWidth(), getHeight());
		Font font = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		drawImageAt(0x02, (screenWidth - imageWidth(0x02)) / 2,
				(screenHeight - imageHeight(0x02)) / 2, g);
	}

	/** Pantalla de título con el texto "Pulsa disparo" parpadeando. */
	private void drawPressFire(Graphics g) {
		// Image 3 is loaded only on the first menu load, like image 10.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		drawImageAt(0x03, (screenWidth - imageWidth(0x03)) / 2,
				(screenHeight - imageHeight(0x03)) / 2, g);

		Font font = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		int textWidth = font.stringWidth("Pulsa disparo");
		int x = (screenWidth - textWidth) / 2;
		// Vertical placement uses this.font's height, not the local font's, so it depends on the
		// last font the menu assigned.
		int y = screenHeight - lineHeight(this.font);

		// A dark copy offset by one pixel goes first, so the white text drawn next has a shadow;
		// both blink together.
		g.setColor(0x00424C);

		drawBlinkingText(g, "Pulsa disparo",
				x + 1, y + 1, textWidth, lineHeight(this.font), 0x01, Graphics.HCENTER);

		g.setColor(0xFFFFFF);
		drawBlinkingText(g, "Pulsa disparo",
				x, y, textWidth, lineHeight(this.font), 0x01, Graphics.HCENTER);
	}

	/** Fase del sorteo -> desplazamiento de la cadena mostrada. */
	private void mapVariant(int code) {
		// Offsets added to a type 3 entry's string index in drawMenuList on screen 17. Phase 0 and
		// other values leave the current offset unchanged.
		switch (code) {
			case 1:
				variant = 1;
				break;
			case 2:
				variant = 4;
				break;
			case 3:
				variant = 2;
				break;
			case 4:
				variant = 6;
				break;
			case 5:
				variant = 5;
				break;
			default:
				break;
		}
	}

	/**
	 * Resets choices, score and phase so a new game never inherits the previous one's selection.
	 */
	private void startMode(int type) {
		gameType = type;
		primaryChoice = -1;
		secondaryChoice = -1;
		homeGoals = 0;
		awayGoals = 0;
		phase = 0;
	}

	/** Dibuja la clasificación (pantalla 15) o los resultados de una jornada (pantalla 16). */
	private void drawList(Graphics g, int baseX, int baseY, int width, int h) {
		// values[cursor] holds the scroll offset, so row r shows item r + offset; h is the number
		// of rows that fit.
		String label;

		// Cleared on each draw and set only when the list is longer than h.
		this.scrollable = false;

		if (screenId == 15) {
			if (gameType == 2) {
				// Rebuilds the ranking on every draw so it follows the latest results.
				FutbolSalaStore.computeRanking();
				if (h < FutbolSalaStore.rankingOrder.length)
					this.scrollable = true;
				for (int row = 0; row < h; row++) {
					if (row % 2 == 0) {
						g.setColor(0x8FC5C9);
					} else {
						g.setColor(0xB4DBDE);
					}

					g.fillRect(baseX, baseY + row * lineHeight(font), width,
							lineHeight(font));

					// One space less once the position has two digits: row 2 with offset 7 is
					// position 10 and gets two spaces.
					String padding = "   ";
					if (row +
							values[cursor] > 8)
						padding = "  ";

					label = padding +
							(row + values[cursor] + 1)
							+ "  "
							+
							pickFittingText((26 + FutbolSalaStore.rankingOrder[row +
									values[cursor]]),
									screenWidth / 2, font);
					// The player's own team is drawn in black, all others in blue.
					if (FutbolSalaStore.rankingOrder[row +
							values[cursor]] ==
							FutbolSalaStore.playerTeam)
						g.setColor(0x000000);
					else
						g.setColor(0x4D64A3);

					drawAlignedText(g, label, baseX, baseY + row * lineHeight(font),
							width, lineHeight(font), 0x01, Graphics.LEFT);

					// With RIGHT, drawAlignedText uses the w argument as the x position, so the
					// points are right-aligned at getWidth() − width / 15.
					drawAlignedText(
							g,
							"" + FutbolSalaStore.points[FutbolSalaStore.rankingOrder[row +
									values[cursor]]],
							getWidth() - (width / 15),
							baseY + row * lineHeight(font), getWidth() - (width / 15),
							lineHeight(font), 0x01, Graphics.RIGHT);
				}
				return;
			} else if (gameType == 3) {
				FutbolSalaStore.computeFinalRanking();
				if (h < FutbolSalaStore.finalRanking.length)
					this.scrollable = true;
				for (int row = 0; row < h; row++) {
					// The background colour follows the parity of each team's tally, not the row,
					// so neighbouring teams with the same parity share a colour.
					if (FutbolSalaStore.tally[FutbolSalaStore.finalRanking[row +
							values[cursor]]] % 2 == 1) {
						g.setColor(0x8FC5C9);
					} else {
						g.setColor(0xB4DBDE);
					}

					g.fillRect(baseX, baseY + row * lineHeight(font), width,
							lineHeight(font));

					label = "  "
							+ pickFittingText(26 + FutbolSalaStore.finalRanking[row +
									values[cursor]],
									getWidth() / 2, font);

					String placement = "";
					// Tally values 1 to 5 map to short labels; any other value leaves the column
					// empty.
					switch (FutbolSalaStore.tally[FutbolSalaStore.finalRanking[row + values[cursor]]]) {
						case 1:
							placement = "OF";
							break;
						case 2:
							placement = "CF";
							break;
						case 3:
							placement = "SF";
							break;
						case 4:
							placement = "F";
							break;
						case 5:
							placement = "C";
							break;
						default:
							break;
					}

					if (FutbolSalaStore.finalRanking[row + values[cursor]] ==
							FutbolSalaStore.groupPlayerTeam)
						g.setColor(0x000000);
					else
						g.setColor(0x4D64A3);

					drawAlignedText(g, label, baseX, baseY + row * lineHeight(
						font),
							width, lineHeight(font), 0x01, Graphics.LEFT);

					drawAlignedText(
							g,
							placement,
							getWidth() - (width / 15),
							baseY + row * lineHeight(font), getWidth() - (width / 15),
							lineHeight(font), 0x01, Graphics.RIGHT);
				}
				return;
			}
		} else if (screenId == 16) {
			// Each match takes two rows, home then away, so count is twice the number of matches
			// on the page.
			int count = 0;
			if (gameType == 2)
				count = FutbolSalaStore.homeTeams[pageIndex].length * 2;
			else if (gameType == 3)
				count = FutbolSalaStore.groupHomeTeams[pageIndex].length * 2;

			if (h < count)
				this.scrollable = true;

			// h is clamped so a short page draws no rows past its matches.
			if (count < h) {
				h = count;
			}

			this.itemCount = count;
			for (int row = 0; row < h; row++) {
				// The colour changes per match, not per row. Example: row + offset = 5 is the away
				// side of match 2, and 2 % 2 == 0 gives the first colour.
				if ((row + values[cursor]) / 2 % 2 == 0) {
					g.setColor(0x8FC5C9);
				} else {
					g.setColor(0xB4DBDE);
				}

				g.fillRect(baseX, baseY + row * lineHeight(font), width,
						lineHeight(font));

				if (gameType == 2) {
					byte home, away, team;
					home = FutbolSalaStore.homeTeams[pageIndex]
							[(row + values[cursor]) / 2];
					away = FutbolSalaStore.awayTeams[pageIndex]
							[(row + values[cursor]) / 2];
					// Even rows are the home side and odd rows the away side of match (row +
					// offset) / 2.
					team = (row + values[cursor]) % 2 == 0 ? home : away;

					byte goals =
							(row + values[cursor]) % 2 == 0 ? FutbolSalaStore.homeGoals[
									pageIndex][(row +
											values[cursor]) / 2]
									: FutbolSalaStore.awayGoals[pageIndex]
											[(row + values[cursor]) / 2];

					if (home != FutbolSalaStore.playerTeam && away != FutbolSalaStore.playerTeam)
						g.setColor(0x4D64A3);
					else
						g.setColor(0x000000);

					String str = " " + pickFittingText((26 + team), getWidth() / 2, font);

					drawAlignedText(g, str, baseX, baseY + row * lineHeight(font),
							width, lineHeight(font), 0x01, Graphics.LEFT);

					// Goals are shown only for rounds already played. Example: with round 3, pages
					// 0 and 1 show scores and page 2 does not.
					if (pageIndex < FutbolSalaStore.round - 1 ||
							FutbolSalaStore.isSeasonOver())
						drawAlignedText(g, "" + goals,
								getWidth() - (width / 15),
								baseY + row * lineHeight(font), getWidth() - (width / 15),
								lineHeight(font), 0x01, Graphics.RIGHT);

				} else if (gameType == 3) {
					byte home, away, team;
					home = FutbolSalaStore.groupHomeTeams[pageIndex]
							[(row + values[cursor]) / 2];
					away = FutbolSalaStore.groupAwayTeams[pageIndex]
							[(row + values[cursor]) / 2];
					team = (row + values[cursor]) % 2 == 0 ? home : away;

					byte goals =
							(row + values[cursor]) % 2 == 0 ? FutbolSalaStore.groupHomeGoals[
									pageIndex][(row +
											values[cursor]) / 2]
									: FutbolSalaStore.groupAwayGoals[pageIndex]
											[(row + values[cursor]) / 2];

					if (home != FutbolSalaStore.groupPlayerTeam && away != FutbolSalaStore.groupPlayerTeam)
						g.setColor(0x4D64A3);
					else
						g.setColor(0x000000);

					String str = " " + pickFittingText(26 + team, getWidth() / 2, font);

					drawAlignedText(g, str, baseX, baseY + row * lineHeight(
						font),
							width, lineHeight(font), 0x01, Graphics.LEFT);

					if (pageIndex < FutbolSalaStore.group - 1 ||
							FutbolSalaStore.isGroupStageOver())
						drawAlignedText(g, "" + goals,
								getWidth() - (width / 15),
								baseY + row * lineHeight(font), getWidth() - (width / 15),
								lineHeight(font), 0x01, Graphics.RIGHT);

				}
			}

			// Each arrow sheet holds two halves stacked: the top half is drawn at x 0 for the
			// previous page, the bottom half at x aW for the next page; sheet 9 is the enabled
			// look and 8 the disabled one.
			int aW = imageWidth(8);
			int sheetHeight = imageHeight(8) / 2;
			int aY = 1 + baseY + h * lineHeight(font);
			// Flechas de página: activa (9) o apagada (8).
			if (pageIndex > 0)
				drawClipped(9, 0, 0, 0, aY, aW, sheetHeight, g);
			else
				drawClipped(8, 0, 0, 0, aY, aW, sheetHeight, g);
			if (gameType == 2) {
				// League mode has 30 pages, 0 to 29, the same limit handleCursorInput uses for
				// right.
				if (pageIndex < 29)
					drawClipped(9, 0, sheetHeight, aW, aY, aW, sheetHeight, g);
				else
					drawClipped(8, 0, sheetHeight, aW, aY, aW, sheetHeight, g);
			} else if (gameType == 3) {
				// In group mode, next is enabled only while the page is below both the last played
				// group and the last page of the schedule.
				if (pageIndex < FutbolSalaStore.group - 1 && pageIndex <
						FutbolSalaStore.groupHomeTeams.length - 1)
					drawClipped(9, 0, sheetHeight, aW, aY, aW, sheetHeight, g);
				else
					drawClipped(8, 0, sheetHeight, aW, aY, aW, sheetHeight, g);

			}
		}
	}

	/** Indica si la liga o la fase de grupos en curso ha terminado. */
	private static boolean isRoundComplete() {
		// Always false for a single match (gameType 1).
		if (gameType == 2) {
			return FutbolSalaStore.isSeasonOver();
		} else if (gameType == 3) {
			return FutbolSalaStore.isGroupStageOver();
		}
		return false;
	}

	/** Puesto final del jugador en la liga, o su ronda alcanzada en el torneo. */
	private int getResultCode() {
		if (gameType == 2) {
			// Returns the 1-based position found by a scan of the 16 ranking slots, or 0 if the
			// team is not found.
			FutbolSalaStore.computeRanking();

			int position = 0;

			for (int index = 0; index < 16; index++) {
				if (FutbolSalaStore.rankingOrder[index] == FutbolSalaStore.playerTeam)
					position = index + 1;
			}

			String displayText = "" + position + "\u00ba";

			if (position == 1)
				displayText = pickFittingText(0x4D, -1, this.font);
			if (position == 2)
				displayText = pickFittingText(0x4C, -1, this.font);
			return position;
		} else if (gameType == 3) {
			FutbolSalaStore.computeFinalRanking();

			// In group mode the player's tally value is returned as it is; handleMenuAction
			// compares it with 5.
			return FutbolSalaStore.tally[FutbolSalaStore.groupPlayerTeam];
		}

		return -1;
	}

	/** Avanza la fase del sorteo previo al partido. */
	private void advancePhase() {
		// Called by paint just before screen 17 is loaded, so each entry into that screen moves
		// the draw on one step.
		if (phase == 0) {
			if (pitch == -1) {
				pitch = 1;
			} else {
				// The loop keeps drawing until the new pitch differs from the previous one, which
				// the first draw holds.
				int drawn = nextRandom(4) + 1;

				if (drawn == pitch) {
					while (drawn == pitch) {
						pitch = nextRandom(4) + 1;
					}
				} else {
					pitch = drawn;
				}
			}

			// Phase 1 begins with an empty score and no stored result.
			phase = 1;
			packedResult = 0;

			homeGoals = 0;
			awayGoals = 0;
		} else {
			// -1 comes from changeMode when the match reported finished. At level 2 the score is
			// set to 0–3, and the phase 2 step below then moves to phase 3. At other levels the
			// draw goes back to phase 0 and to screen 1 or 9.
			if (packedResult == -1) {
				if (FutsalMidlet.level == 2) {
					phase = 2;
					homeGoals = 0;
					awayGoals = 3;
				} else {
					phase = 0;
					homeGoals = 0;
					awayGoals = 0;
					if (gameType == 1)
						nextState = 1;
					else
						nextState = 9;
				}
			} else {
				// Example: packedResult 0x0302 gives homeGoals 3 and awayGoals 2.
				homeGoals = packedResult >> 8;
				awayGoals = packedResult & 0xFF;
			}

			// Phase steps: 1 goes to 2; 2 goes to 3 for types 1 and 2, and in type 3 a draw goes
			// to 4. From 4 a draw goes to 5, otherwise to 3; 5 goes to 3 and 3 back to 0. Example:
			// type 3 with 2–2 in phase 2 moves to 4.
			if (phase == 1) {
				phase = 2;
				return;
			} else if (phase == 2) {
				if (gameType == 1 || gameType == 2) {
					phase = 3;
					return;
				}

				if (homeGoals == awayGoals)
					phase =
							4;
				else
					phase = 3;
				return;
			} else if (phase == 4) {
				if (homeGoals == awayGoals) {
					phase = 5;
					return;
				} else {
					phase = 3;
					return;
				}
			} else if (phase == 5) {
				phase = 3;
				return;
			} else if (phase == 3) {
				phase = 0;
				return;
			}
		}
	}

	/** Dibuja un escudo de la hoja correspondiente (8 escudos por hoja). */
	private void drawImageCell(int cell, int x, int y, Graphics g) {
		// Teams 8 to 15 come from the second sheet; each crest is a square as wide as the sheet.
		int sheet = 0;
		if (cell >= 8)
			sheet = 1;

		drawClipped(sheet, 0, imageWidth(sheet) * (cell % 8), x, y, imageWidth(sheet), imageWidth(sheet), g);
	}

	private void drawImageAt(int sheet, int x, int y, Graphics g) {
		g.drawImage(images[sheet], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Dibuja una región de una imagen recortando con el clip. */
	private void drawClipped(int sheet, int sourceX, int sourceY, int destX, int destY, int width, int height,
			Graphics g) {
		// Only the destination rectangle is drawn, and the image is shifted so the source region
		// lands in it; the clip is then reset to the full screen for the next drawing.
		g.setClip(destX, destY, width, height);
		g.drawImage(images[sheet], destX - sourceX, destY - sourceY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Ancho de la imagen, o 10 si no está cargada. */
	private int imageWidth(int sheet) {
		// The fallback of 10 keeps layout arithmetic running when an image failed to load.
		if (images[sheet] == null)
			return 10;
		else
			return images[sheet].getWidth();
	}

	private int imageHeight(int sheet) {
		if (images[sheet] == null)
			return 10;
		else
			return images[sheet].getHeight();
	}

	/** Cuenta los segmentos separados por '%' en una cadena. */
	private static int countSegments(String string) {
		// n separators give n + 1 segments: "a%b%c" gives 3.
		int count = 0;
		for (int i = 0; i < string.length(); i++)
			if (string.charAt(i) == '%')
				count++;

		return count + 1;
	}

	/** Devuelve el segmento j-ésimo de una cadena separada por '%'. */
	private static String segmentAt(String s, int j) {
		// Segment j runs from after the j-th '%' to just before the (j+1)-th. Example: "a%bc%d"
		// with j 1 gives start 2 and end 3, so "bc"; the last segment runs to the end of the
		// string.
		int end = -1;
		int count = 0;
		int start = 0;

		for (int index = 0; index < s.length(); index++) {
			if (s.charAt(index) == '%') {
				count++;
				if (j == count)
					start = index +
							1;
				if (j + 1 == count)
					end = index - 1;
			}
		}

		if (end > -1)
			return s.substring(start, end + 1);
		else
			return s.substring(start, s.length());
	}

	/** Lee /strings.txt: cada línea contiene variantes de un texto separadas por '%'. */
	private void loadStrings() {
		// The first line gives the number of text lines; each next line holds variants separated
		// by '%', and '&' inside a variant becomes a newline.
		InputStream stream = getClass().getResourceAsStream(
				"/strings.txt");
		try {
			int count = Integer.parseInt(readLine(stream));

			texts = new String[count][];
			for (int column = 0; column < count; column++) {
				String s = readLine(stream);
				int segments = countSegments(s);
				texts[column] = new String[segments];

				for (int row = 0; row < segments; row++) {
					String segment = segmentAt(s, row);
					texts[column][row] = segment.replace('&', '\n');
				}
			}
			// Any failure stops parsing silently, leaving texts only partly filled.
			stream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	/** Lee una línea de un InputStream y descarta su último carácter. */
	private static String readLine(InputStream stream) {

		// Reads one byte at a time up to '\n', then drops the last character before it, so every
		// line must end in one extra character, such as the '\r' of CRLF endings.
		String data = "";
		boolean ok = false;

		try {
			while (!ok) {
				char c;

				c = (char) stream.read();

				if (c == '\n') {
					ok = true;
				} else {
					data += c;
				}
			}
		} catch (Exception e) {
		}

		return data.substring(0, data.length() - 1);
	}

	/** Devuelve la primera variante del texto que cabe en maxWidth, o la última. */
	private String pickFittingText(int index, int maxWidth, Font font) {
		// With a single variant, or maxWidth -1, the first variant is returned without measuring.
		if (texts[index].length == 1 || maxWidth == -1) {
			return texts[index][0];
		}
		String selected = texts[index][0];
		boolean found = false;

		// Variants are tried in order and the first that fits wins; if none fits, the last variant
		// is used. Example: widths 80, 60 and 40 with maxWidth 50 give the third.
		for (int row = 0; row < texts[index].length && !found; row++) {
			if (font.stringWidth(texts[index][row]) <= maxWidth) {
				selected = texts[index][row];
				found = true;
			}
		}

		if (found)
			return selected;
		else
			return texts[index][texts[index].length - 1];
	}

	/**
	 * All cases give bold small monospace except 3 and 4, which are large, and 10, which is plain.
	 */
	private static Font selectFont(int tipo) {

		switch (tipo) {
			case 0:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 1:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 2:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 3:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
			case 4:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
			case 5:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 6:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 7:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 8:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 9:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 10:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			case 11:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 12:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			default:
				return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
	}

	/** Cuenta los frames de las pantallas de presentación y pasa a la siguiente al terminar. */
	private void advanceAnimation(int step) {
		// The first call, with the counter at -1, starts a countdown of step / 66 frames. When it
		// reaches 0, the successor screen is requested and the countdown restarts, because the
		// draw repeats until paint loads the new screen.
		if (delayCounter <= 0) {
			if (delayCounter == 0) {
				if (screenId == 20) {
					nextState = 21;
				} else if (screenId == 21) {
					nextState = 22;
				} else if (screenId == 22) {
					nextState = 1;
				}

				delayCounter = -1;
			}

			delayCounter = step / 66;
		} else
			delayCounter--;
	}

	/** Selecciona el archivo de menús y empieza por la pantalla 1. */
	private void loadScreen(String path) {
		// A new menu file always starts at screen 1 with an empty history; dataLength is set again
		// by loadMenuIndex.
		this.dataPath = path;
		screenId = 1;
		dataLength = 0;
		stackDepth = 0;
		resetScreenState();
	}

	/** Reinicia el estado de la pantalla actual. */
	private void resetScreenState() {
		// Nulling lineBreaks makes drawTextBox wrap the new text once; visibleRows stays -1 until
		// enterState counts the entries.
		entries = null;
		strings = null;
		values = null;
		lineBreaks = null;
		blinkOn = true;
		blinkStart = System.currentTimeMillis();
		itemOffset = 0;
		cursor = 0;
		lineCount = 0;
		linesPerPage = 0;
		maxTextWidth = 0;
		listHeight = 0;
		scrollOffset = 0;
		bannerHeight = 0;
		bannerIndex = -1;
		bannerOffset = 0;
		introDone = false;
		visibleRows = -1;
		entryCount = 0;
		variant = 0;
		actionPressed = false;
		this.scrollable = true;
		this.pageIndex = 0;
	}

	/** Lee la tabla de pantallas del archivo de menús (bloques "nhdr" ... "nehdr"). */
	private void loadMenuIndex() {
		// The file is opened twice: the first four bytes give the total length, then the whole
		// file is read into one buffer.
		int entriesEnd = 0;
		int headerStart = 0;
		try {
			InputStream stream = getClass().getResourceAsStream(
					dataPath);
			byte[] b = new byte[4];
			new DataInputStream(stream).readFully(b);
			dataLength = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
			stream.close();

			InputStream stream2 = getClass().getResourceAsStream(
					dataPath);
			byte[] data = new byte[dataLength];
			new DataInputStream(stream2).readFully(data);
			stream2.close();
			for (int index = 0; index < dataLength;
					index++) {
				// After the "nhdr" tag, bytes 1 and 2 give the screen count. Both tables get four
				// slots per screen plus one, because slot 0 is unused.
				if (data[index] == 'n'
						&& data[index + 1] == 'h'
						&& data[index + 2] == 'd'
						&& data[index + 3] == 'r') {
					index = index
							+ 4;
					headerStart = index
							+ 3;

					entryCount = (data[index + 1] & 0xff) << 8 | data[index + 2] & 0xff;
					chunkTable = new int[(entryCount + 1) * 4];
					screenHistory = new int[(entryCount + 1) * 4];
				}
				// The "nehdr" end tag is searched only after a header was found; the table records
				// lie before it.
				if (headerStart > 0
						&& data[index] == 'n'
						&& data[index + 1] == 'e'
						&& data[index + 2] == 'h'
						&& data[index + 3] == 'd'
						&& data[index + 4] == 'r') {
					index = index
							+ 5;
					entriesEnd = index
							+ 4 - 7;
					break;
				}
			}
			int slot = 1;
			if (entriesEnd > 0) {
				for (int i = headerStart; i < entriesEnd - headerStart; i +=
						10) {
					// Each 10-byte record holds a 4-byte offset, made absolute by adding
					// entriesEnd + 4, then a 2-byte entry count, a 2-byte string count and a
					// 1-byte flag that allows going back.
					chunkTable[slot] = ((data[i + 1] & 0xff) << 24 | (data[i + 2] & 0xff) << 16
							| (data[i + 3] & 0xff) << 8 | data[i + 4] & 0xff) + (entriesEnd + 4);
					chunkTable[slot + 1] = (data[i + 5] & 0xff) << 8 | data[i + 6] & 0xff;
					chunkTable[slot + 2] = (data[i + 7] & 0xff) << 8 | data[i + 8] & 0xff;
					chunkTable[slot + 3] = data[i + 9] & 0xff;

					// The first byte of each record chooses the slot the next record is written
					// to.
					slot = data[i] * 4 + 1;
				}
			}
		} catch (IOException e) {
		}

		System.gc();
	}

	/** Carga las cadenas y entradas de una pantalla del archivo de menús. */
	private void enterState(Graphics g, int screen) {
		int stringIndex = 0;

		this.screenId = screen;
		// The screen is recorded at the current depth so a later back key can return to it.
		screenHistory[stackDepth] = this.screenId;
		int base = columnBase(screen);
		resetScreenState();

		InputStream stream =
				this.getClass().getResourceAsStream(dataPath);
		try {
			byte[] data = new byte[dataLength];

			new DataInputStream(stream).readFully(data);

			stream.close();
			// The screen block starts 5 bytes after its table offset.
			int start = chunkTable[base] + 5;
			entries = new int[chunkTable[base + 1] * 25];
			strings = new String[chunkTable[base + 2]];
			values = new int[chunkTable[base + 1]];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = "";
			}

			// Cadenas terminadas en 0 tras la marca "nstrs".
			int index = start + ("nstrs".length() + 1);
			while (stringIndex < chunkTable[base + 2]) {
				if (data[index] != 0) {
					for (; data[index] != 0; index++) {
						strings[stringIndex] = strings[stringIndex] +
								(char) (data[index] & 0xff);
					}
				}

				if (data[index] == 0) {
					stringIndex++;
				}

				index++;
			}

			// Entradas de 25 bytes cada una.
			rowCount = 0;
			while (rowCount / 25 < chunkTable[base + 1]) {
				for (int c = 0; c < 25; c++) {
					// Entry bytes are copied as signed Java bytes, so values above 127 become
					// negative.
					entries[rowCount + c] = data[index + c];
				}

				font = getDefaultFont(g);

				// Text rows (type 3) and selector rows (type 5) widen maxTextWidth, which sets the
				// menu box width in drawContent.
				if (entries[rowCount] == 3) {
					if (font.stringWidth(strings[
							entries[rowCount +
									1] - 1]) > maxTextWidth)
						maxTextWidth =
						font.stringWidth(strings[entries[rowCount + 1] - 1]);
				} else if (entries[rowCount] == 5) {
					String[][] fields =
							splitFields(strings[entries[rowCount + 1] - 1],
							"@@t",
							1,
							0);
					// Field row 0 holds the option count, which is cached in entry byte 23 for the
					// left/right wrap in handleCursorInput.
					entries[rowCount + 23] = Integer.parseInt(fields[0][0]);

					for (int c = 0; c < Integer.parseInt(fields[0][0]); c++) {
						if (font.stringWidth(fields[c + 1][0]) > maxTextWidth) {
							maxTextWidth = font.stringWidth(fields[c + 1][0]);
						}
					}
				} else if (entries[rowCount] == 6) {
					values[rowCount] = entries[rowCount + 5];
				} else if (entries[rowCount] == 1 || entries[rowCount] == 2) {
					// A type 1 or 2 entry is the title bar, and bannerIndex keeps its offset
					// inside entries.
					bannerIndex = rowCount;
				}

				rowCount += 25;
				index = index + 25;
			}

			// Converted from a byte offset to a row count, without the title bar. Example: 9
			// entries with a bar give 8 rows, of which 7 are visible.
			rowCount = rowCount / 25;
			visibleRows = 7;
			if (this.bannerIndex != -1)
				rowCount--;

			if (rowCount < 7) {
				visibleRows = rowCount;
			}

			listHeight = visibleRows * lineHeight(font);

			// Runs last because it needs bannerIndex and the values array of the screen just
			// loaded.
			updateBanner();
		} catch (Exception e) {
		}
		System.gc();
	}

	/** Dibuja el contenido de la pantalla según el tipo de su primera entrada. */
	private void drawContent(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		// The box is the widest text plus 15 px; type 10 text screens use almost the whole canvas
		// instead.
		int width = maxTextWidth + 15;
		int height = listHeight;
		if (entries[0] == 10) {
			width = getWidth() - 20;
			height = getHeight() - 50;
		}
		if (bannerIndex != -1 && (entries[bannerIndex] == 1 || entries[bannerIndex] == 2)) {
			drawBanner(g);
		}
		// The first entry's type picks the layout: 10 is a text box, 6 the team selector, 8 a
		// scrolling list, and 3 or 5 a menu list centred below the title bar.
		if (entries[0] != 3 && entries[0] != 5) {
			if (entries[0] == 10) {
				font = getDefaultFont(g);
				drawTextBox(getWidth() / 2 - width / 2, bannerHeight + (getHeight() - bannerHeight) / 2 - height / 2,
						width, height, true, true, g);
			} else if (entries[0] == 6) {
				font = getDefaultFont(g);
				drawValueSelector(getWidth() / 2 - width / 2, bannerHeight + (getHeight() - bannerHeight) / 2 - height / 2,
						g);
			} else if (entries[0] == 8) {
				font = getDefaultFont(g);
				drawScrollableList(g, 16);
			}
		} else {
			font = getDefaultFont(g);
			drawMenuList(getWidth() / 2 - width / 2, bannerHeight + (getHeight() - bannerHeight) / 2 - height / 2, width,
					height, g);
		}
		updateBlink();
	}

	/** Alterna el parpadeo: 100 ms visible, 200 ms oculto. */
	private void updateBlink() {
		// The selection is visible for 100 ms and hidden for 200 ms; the switch is checked once
		// per menu draw.
		if (blinkOn) {
			if (System.currentTimeMillis() > blinkStart + 100L) {
				blinkOn = false;
				blinkStart = System.currentTimeMillis();
			}
		} else if (System.currentTimeMillis() > blinkStart + 200L) {
			blinkOn = true;
			blinkStart = System.currentTimeMillis();
		}
	}

	/** Mueve el cursor, confirma una entrada o vuelve a la pantalla anterior. */
	private void handleNavigation() {
		int base = columnBase(screenId);
		// Left/right and list scrolling are handled first; up/down below still move the cursor in
		// the same frame.
		handleCursorInput();
		if ((getHeldKeys() & 1) != 0) {
			// Moving up from the first row of a page pulls itemOffset back one page. Example: with
			// 7 rows, cursor 7 sets the offset to 0 and the cursor to 6.
			if (cursor % visibleRows == 0 && cursor > 0) {
				itemOffset -= visibleRows;
			}
			if (cursor > 0) {
				cursor--;
			}
		} else if ((getHeldKeys() & 2) != 0) {
			// Moving down from the last row of a page pushes itemOffset on one page; cursor 6 with
			// 7 rows goes to offset 7 and cursor 7.
			if ((cursor + 1) % visibleRows == 0 && cursor < rowCount - 1) {
				itemOffset += visibleRows;
			}
			if (cursor < rowCount - 1) {
				cursor++;
			}
		} else if ((getHeldKeys() & 0x10) == 0 && (getHeldKeys() & 0x2000) == 0) {
			// With neither confirm key down, key 0x1000 goes back one level, but only on screens
			// whose table flag allows it.
			if ((getHeldKeys() & 0x1000) != 0 && stackDepth > 0 && chunkTable[base + 3] == 1) {
				stackDepth--;
				nextState = screenHistory[stackDepth];
			}
		} else if (!isInertEntry(cursor * 25)) {
			actionPressed = true;
			// An entry with a target screen in byte 2 and a zero byte 6 jumps to that screen;
			// screens 16, 15, 3, 4 and 8 pop one level instead of pushing.
			if (entries[cursor * 25 + 2] != 0 && entries[cursor * 25 + 6] == 0) {
				if (screenId != 16 && screenId != 15 && screenId != 3 && screenId != 4 && screenId != 8) {
					stackDepth++;
				} else {
					stackDepth--;
				}
				nextState = entries[cursor * 25 + 2];
			}
		}
	}

	/** Teclas izquierda/derecha (y arriba/abajo en listas) sobre la entrada actual. */
	private void handleCursorInput() {
		if (cursor >= 0) {
			if (entries != null) {
				// Type 5 options step left/right and wrap around only when entry byte 9 is 1;
				// otherwise they stop at 0 and at count − 1.
				if (entries[cursor * 25] == 5) {
					if ((getHeldKeys() & 4) != 0) {
						if (values[cursor] > 0) {
							values[cursor]--;
						} else if (entries[cursor * 25 + 9] == 1) {
							values[
									cursor] = entries[cursor * 25 + 23] - 1;
						}
					} else if ((getHeldKeys() & 8) != 0) {
						if (values[cursor] < entries[cursor * 25 + 23] - 1) {
							values[cursor]++;
						} else if (entries[cursor * 25 + 9] == 1) {
							values[cursor] = 0;
						}
					}
				} else if (entries[cursor * 25] == 10) {
					// Type 10 text pages move by whole pages and stop at the first and last page.
					if ((getHeldKeys() & 4) != 0) {
						if (scrollOffset > 0) {
							scrollOffset -= linesPerPage;
						}
					} else if ((getHeldKeys() & 8) != 0) {
						if (scrollOffset + linesPerPage < lineCount) {
							scrollOffset += linesPerPage;
						}
					}
				} else if (entries[cursor * 25] == 6) {
					// Type 6 is the team selector, ranging over 0 to 15 and wrapping only when
					// byte 9 is 1.
					if ((getHeldKeys() & 4) != 0) {
						if (values[cursor] > 0) {
							values[cursor]--;
						} else if (entries[cursor * 25 + 9] == 1) {
							values[cursor] = 15;
						}
					} else if ((getHeldKeys() & 8) != 0) {
						if (values[cursor] < 15) {
							values[cursor]++;
						} else if (entries[cursor * 25 + 9] == 1) {
							values[cursor] = 0;
						}
					}
				}

				else if (entries[cursor * 25] == 8) {
					// Izquierda/derecha cambian de página; el desplazamiento vuelve a 0.
					if ((getHeldKeys() & 4) != 0) {
						if (pageIndex > 0) {
							values[cursor] = 0;
							pageIndex--;
						}
					} else if ((getHeldKeys() & 8) != 0) {
						if (gameType == 2) {
							if (pageIndex < 29) {
								values[cursor] = 0;
								pageIndex++;
							}
						} else if (gameType == 3) {
							// Group pages are clamped both to groups already reached and to the
							// schedule length.
							values[cursor] = 0;
							pageIndex++;

							if (pageIndex >= FutbolSalaStore.group)
								pageIndex = FutbolSalaStore.group - 1;

							if (pageIndex >= FutbolSalaStore.groupHomeTeams.length)
								pageIndex = FutbolSalaStore.groupHomeTeams.length - 1;
						}
					}
					// Arriba/abajo desplazan la lista.
					if (this.scrollable) {
						if ((getHeldKeys() & 1) != 0) {
							if (values[cursor] > 0) {
								values[cursor]--;
							}
						} else if ((getHeldKeys() & 2) != 0) {
							// Sixteen rows minus the rows that fit gives the largest scroll
							// offset: 10 visible rows allow offsets 0 to 6.
							int lastOffset = 16 - linesPerPage;

							if (screenId == 16 && gameType == 3) {
								lastOffset = itemCount - linesPerPage;
							}

							if (values[cursor] < lastOffset) {
								values[cursor]++;
							}
						}
					}
				}
			}
		}
		// Runs after every key change so the away selector never rests on the home team.
		adjustValueKeys();
	}

	/** Dibuja una lista de opciones con la fila seleccionada resaltada. */
	private void drawMenuList(int x, int y, int width, int height, Graphics g) {

		// A box wider than the screen is narrowed to the screen minus 4 px, 2 px from the left.
		if ((width + 3) > screenWidth) {
			x = 2;
			width = screenWidth - 4;
		}
		g.setClip(0, 0, getWidth(), getHeight());
		// A shadow offset by 2 px goes under the box fill.
		g.setColor(palette[0xA]);
		g.fillRect(x + 2, y + 2, width + 3, height + 3);
		g.setColor(palette[0]);

		g.fillRect(x, y, width, height);

		for (int row = 0; row < visibleRows; row++) {
			// Only the row at cursor % visibleRows is highlighted, and its bar shows only while
			// blinkOn, so it flashes.
			if (row == (cursor % visibleRows)) {
				g.setColor(palette[5]);
				if (blinkOn) {
					g.fillRect(x, y + row * lineHeight(font), width, lineHeight(font));
				}

				g.setColor(palette[4]);
			} else {

				g.setColor(palette[2]);
			}


			if (row + itemOffset < rowCount) {
				int strWidth = width;
				int strHeight = lineHeight(font);

				int strY = y + row * (strHeight);

				if (entries[(row + itemOffset) * 25] == 3) {
					// On screen 17, variant moves the string index on so the row shows the text
					// for the current phase.
					drawAlignedText(g, strings[entries[(row + itemOffset) * 25 + 1] - 1 + variant], x, strY, strWidth, strHeight, 0x01, Graphics.HCENTER);
				} else if (entries[(row + itemOffset) * 25] == 5) {
					String[][] aux = splitFields(strings[entries[(row + itemOffset) * 25 + 1] - 1], "@@t", 1, 0);
					// Field 0 holds the option count, so option v is in row v + 1.
					drawAlignedText(g, aux[values[row + itemOffset] + 1][0], x, strY, strWidth, strHeight, 0x01, Graphics.HCENTER);
				}

			}
		}


		drawFrame(g, x, y, width, height);

	}

	/**
	 * Dibuja un cuadro de texto envuelto con paginación. Las líneas que
	 * contienen '^' se dibujan en negrita.
	 */
	private void drawTextBox(int x, int y, int width, int height, boolean isList, boolean isSplash, Graphics g) {
		// The box shows whole lines only, text centred in it, and pages through the text one page
		// at a time.
		int textTop = (lineHeight(font) >> 1) + 4;

		String raw;

		int off = 0;

		g.setClip(0, 0, getWidth(), getHeight());

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Rounded down to whole lines. Example: height 270 with 16 px lines gives 256.
		int h = height / lineHeight(font) * lineHeight(font);

		y = y + (height - h) / 2;

		y = y - 4;

		g.setFont(this.font);

		raw = strings[entries[1] - 1];

		// The wrap is worked out once per screen; enterState clears lineBreaks so a new text is
		// wrapped again.
		if (this.lineBreaks == null) {
			lineCount = wrapLines(font, raw, width - 14);
		}

		// '&' marks forced breaks for wrapLines and is shown as a space.
		String text = raw.replace('&', ' ');

		if (lineCount * lineHeight(font) > h) {
			// One line of the box is kept free for the page hint when the text does not fit.
			linesPerPage = h / lineHeight(font) - 1;
		} else {
			linesPerPage = lineCount;
			// A text shorter than the box shrinks the box to the text and centres it again.
			if (isList) {
				int fullHeight = h;
				h =
						lineCount * lineHeight(font);
				y = y + (fullHeight - h) / 2;
			}
		}

		h = h + 8;

		g.setColor(palette[0xA]);
		g.fillRect(x + 1, y + 1, width + 3, h + 3);

		g.setColor(palette[0]);

		g.fillRect(x, y, width, h);

		if (isSplash) drawFrame(g, x, y, width, h);

		g.setColor(palette[2]);

		for (int i = 0; i < linesPerPage; i++) {
			if (i + scrollOffset < lineCount) {
				off = 0;

				// A line containing '^' is drawn in bold with its first character skipped, so the
				// marker is expected to start the line.
				if (text.substring(lineBreaks[i + scrollOffset], lineBreaks[i + 1 + scrollOffset]).indexOf("^") >= 0) {
					off++;
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				} else {

					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				}

				g.setFont(this.font);

				drawAlignedText(g, text.substring(lineBreaks[i + scrollOffset] + off, lineBreaks[i + 1 + scrollOffset]), x + 7, y + textTop + i * (lineHeight(font)), 0, 0, 0x01, Graphics.LEFT);
			}
		}


		// Hints are shown by page position: a next hint while more lines follow, and a previous
		// hint when past the first page.
		if (scrollOffset + linesPerPage < lineCount) {
			String aux;
			if (scrollOffset / linesPerPage <= 0) {
				aux = "pulsa  6 >";
			} else {
				aux = "< 4  pulsa  6 >";
			}

			drawAlignedText(g, aux, width / 2 + x - font.stringWidth(aux) / 2, y + h - 2 - lineHeight(font), 0, lineHeight(font), 0x01, Graphics.LEFT);
			return;
		}
		if (scrollOffset / linesPerPage > 0) {
			String aux = "< 4  pulsa";
			drawAlignedText(g, aux, width / 2 + x - font.stringWidth(aux) / 2, y + h - 2 - lineHeight(font), 0, lineHeight(font), 0x01, Graphics.LEFT);
		}

	}

	/** Dibuja el selector de equipo: escudo, nombre y flechas laterales. */
	private void drawValueSelector(int baseX, int baseY, Graphics g) {
		int image = 0;
		// Teams 8 to 15 come from the second crest sheet.
		if (this.values[cursor] >= 8)
			image = 1;

		int iW = imageWidth(image);
		int crestSourceY = iW * (values[cursor] % 8);
		int maxWidth = getWidth() - 10;
		int taW = font.stringWidth(pickFittingText(26 + values[cursor], maxWidth, font)) + lineHeight(font);
		int taH = lineHeight(font);

		int selectorX = (getWidth() - iW) / 2;
		int selectorY = bannerHeight + (getHeight() - bannerHeight) / 2 - (iW + taH) / 2;

		// The frame sits one pixel outside the crest on each side.
		drawPanel(g, selectorX - 1, selectorY - 1, iW + 2, iW + 2);

		drawClipped(image, 0, crestSourceY, selectorX, selectorY, iW, iW, g);

		int taX = (getWidth() - taW) / 2;
		int offset = selectorY + (iW + taH / 2);

		drawPanel(g, taX, offset, taW, taH);

		g.setColor(0xFFFFFF);

		drawAlignedText(
				g,
				pickFittingText(26 + values[cursor], maxWidth, font),
				taX, offset, taW, taH, 0x01, Graphics.HCENTER);

		int side1 = 5;
		int side2 = 5;


		int iX1 = (selectorX - imageWidth(4)) / 2;
		// Each arrow image holds two halves stacked, so the arrows are half the image high.
		int tY = selectorY + ((iW - imageHeight(4) / 2) / 2);


		// Sheet 4 replaces 5 only in the frame the direction key is pressed, so the arrow flashes
		// once per step.
		if ((getHeldKeys() & 4) != 0)
			side1 = 4;
		drawClipped(side1, 0, imageHeight(4) / 2,
				iX1, tY, imageWidth(5), imageHeight(5) / 2, g);

		if ((getHeldKeys() & 8) != 0)
			side2 = 4;

		// The right arrow is centred in the gap between the crest and the right edge, like the
		// left one in its gap.
		iX1 = (getWidth() - (selectorX + iW) - imageWidth(4)) / 2;
		iX1 = selectorX + iW + iX1;

		drawClipped(side2, 0, 0, iX1, tY, imageWidth(5), imageHeight(5) / 2, g);
	}

	/** Dibuja la lista desplazable con sus flechas de arriba/abajo. */
	private void drawScrollableList(Graphics g, int listsize) {
		g.setFont(selectFont(1));

		font = selectFont(1);

		// Rows fit between the title bar and an arrow strip above and below, with at most listsize
		// rows.
		linesPerPage = (getHeight() - bannerHeight - (imageWidth(6) * 2)) / lineHeight(font);

		if (linesPerPage > listsize) {
			linesPerPage = listsize;
		}

		int listY = bannerHeight + imageWidth(6);

		drawList(g, 0, listY, this.getWidth(), linesPerPage);

		if (this.scrollable) {
			int aW = imageWidth(6);
			int sheetHeight = imageHeight(6) / 2;
			int aX = screenWidth - aW;
			int aY = listY - 1 - sheetHeight;

			// Sheet 7 shows an enabled arrow and 6 a disabled one; the top half is up and the
			// bottom half down.
			if (values[cursor] > 0)
				drawClipped(7, 0, 0, aX, aY, aW, sheetHeight, g);
			else
				drawClipped(6, 0, 0, aX, aY, aW, sheetHeight, g);

			aX = screenWidth - aW;
			aY = listY + 1 + linesPerPage * lineHeight(font);

			// The same last offset as handleCursorInput, so the down arrow is disabled exactly
			// when down stops scrolling.
			int lastOffset = 16 - linesPerPage;

			if (screenId == 16 && gameType == 3) {
				lastOffset = itemCount - linesPerPage;
			}

			if (values[cursor] < lastOffset)
				drawClipped(7, 0, sheetHeight, aX, aY, aW, sheetHeight, g);
			else
				drawClipped(6, 0, sheetHeight, aX, aY, aW, sheetHeight, g);

		}

	}

	/** Dibuja un marco doble alrededor del rectángulo. */
	public final void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(palette[1]);

		// drawRect covers width + 1 pixels plus one, so the two outlines lie 1 and 2 px outside
		// the filled box.
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
		g.drawRect(x - 2, y - 2, width + 3, height + 3);

	}

	/**
	 * Calcula los saltos de línea de un texto para un ancho dado. '&' fuerza un
	 * salto; si no, se corta en el último espacio. Devuelve el número de líneas.
	 */
	private int wrapLines(Font font, String s, int w) {
		// lineBreaks[k] is where line k starts, and the entry after the last line holds the string
		// length, so line k is the substring between entries k and k + 1. At most 199 lines fit.
		int lastSpace = 0;
		String strLine = "";

		lineBreaks = new int[200];
		lineBreaks[0] = 0;

		int line = 1;
		for (int index = 0; index < s.length(); index++) {
			if (s.charAt(index) == ' ') {
				lastSpace = index;
			}

			// '&' starts a new line just after it.
			if (s.charAt(index) == '&') {
				lineBreaks[line] = index + 1;
				strLine = "";
				line++;
			}

			strLine += s.charAt(index);

			// When a line gets too wide, it breaks after the last space and scanning resumes
			// there. Example: if "hola mundo" overflows at 'd', the break goes at 5 and the scan
			// resumes at 5. Without a space the line breaks at the current character.
			if (font.stringWidth(strLine) >= w) {
				if (lastSpace > 0) {
					lineBreaks[line] = lastSpace + 1;
					index = lastSpace;
				} else {
					lineBreaks[line] = index;
				}

				strLine = "";
				lastSpace = 0;
				line++;
			}
		}

		lineBreaks[line] = s.length();

		return line;
	}

	/** Dibuja el texto solo mientras el parpadeo está visible. */
	private void drawBlinkingText(Graphics g, String str, int x, int y, int w, int h, int vAlign, int hAlign) {
		if (blinkOn) {
			drawAlignedText(g, str, x, y, w, h, vAlign, hAlign);
		}
	}

	/**
	 * Divide una cadena por el separador. La fila 0 guarda el número de campos
	 * y los campos empiezan en la fila 1.
	 */
	private static String[][] splitFields(String s, String delimitador, int count, int position) {
		// The delimiter is skipped by 3 characters, the length of "@@t", so longer delimiters do
		// not split correctly. Example: "A@@tB" gives row 0 "2", row 1 "A" and row 2 "B". At most
		// 19 fields fit.
		String[][] fields = new String[20][count];

		int found;
		int fieldIndex = 1;
		int start = 0;

		while (start < s.length()) {
			found = s.indexOf(delimitador, start);
			// A delimiter at position 0 counts as not found, so the rest of the string becomes one
			// field.
			if (found <= 0) {
				fields[fieldIndex][position] = s.substring(start, s.length());

				break;
			}

			fields[fieldIndex][position] = s.substring(start, found);

			fieldIndex++;

			start = found + 3;
		}
		fields[0][0] = "" + fieldIndex;

		return fields;
	}

	/**
	 * Sets the font on the Graphics and returns it, so callers can store it in the shared font
	 * field.
	 */
	private static Font getDefaultFont(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		return font;
	}

	/** Devuelve true si la entrada no es de tipo 3, 5, 6, 8, 10 u 11. */
	private boolean isInertEntry(int index) {
		// Only entries of these six types react to confirm; handleNavigation ignores confirm on
		// any other type.
		if (entries[index] != 3 && entries[index] != 10 && entries[index] != 6 && entries[index] != 5 && entries[index] != 11 && entries[index] != 8) {
			return true;
		}
		return false;
	}

	/** Dibuja una cadena alineada dentro de un rectángulo. */
	private void drawAlignedText(Graphics g, String str, int x, int y, int w, int h, int vAlign, int hAlign) {
		// hAlign is also passed as the MIDP anchor. With RIGHT, w is the right edge, not a width.
		switch (hAlign) {
			case Graphics.HCENTER:
				x += w / 2;
				break;
			case Graphics.RIGHT:
				x = w;
				break;
			default:
				break;
		}

		// Centring uses the shared font's height, not the font set on the Graphics. Example: h 32
		// with 16 px lines moves y down 8.
		switch (vAlign) {
			case 0x01:
				// centro
				y += (h - lineHeight(this.font)) / 2;
				break;
			case 0x20:
				// inferior
				y += h - lineHeight(this.font);
				break;
			default:
				break;
		}

		g.drawString(str, x, y, Graphics.TOP | hAlign);
	}

	/** Dibuja un panel con sombra y marco. */
	private void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(palette[0xA]);
		// The shadow goes first, then the frame just outside the box, then the fill over the
		// inside.
		g.fillRect(x + 2, y + 2, width + 2, height + 2);

		drawFrame(g, x, y, width, height);

		g.setColor(palette[0]);
		g.fillRect(x, y, width, height);
	}

	private static int lineHeight(Font font) {
		return font.getHeight();
	}

	/** Índice de la pantalla en la tabla de pantallas. */
	private static int columnBase(int screen) {
		// Screen 1 maps to slot 1 and screen 17 to slot 65; slot 0 stays unused.
		return (screen - 1) * 4 + 1;
	}

	private void initPalette() {
		// The menu drawing helpers read these colours by index.
		palette = new int[11];
		palette[0] = 16972;
		palette[1] = 14151901;
		palette[2] = 52130;
		palette[3] = 0;
		palette[4] = 16777215;
		palette[5] = 3584719;
		palette[6] = 3501822;
		palette[7] = 9210762;
		palette[8] = 14805453;
		palette[9] = 16766865;
		palette[10] = 3684408;
	}

	/** Prepara una fila ARGB cuya transparencia aumenta hacia la derecha. */
	private void initGradient() {
		gradient = new int[screenWidth];
		// The alpha byte 204 falls by one per column until it reaches 0 at column 204, and every
		// column after that stays transparent.
		int color = 4990464;
		int alpha = -872415232;
		int value = color + alpha;
		for (int i = 0; i < screenWidth; i++) {
			if ((i & 0xff) <= 204 && i < 255) {
				value = color + alpha - i * (1 << 24);
			}
			gradient[i] = value;
		}
	}

	private void fillGradient(Graphics g, int x, int y, int width, int height) {
		for (int row = 0; row < height; row++) {
			// The same row is drawn on every line, blended with alpha.
			g.drawRGB(gradient, 0, screenWidth, x, y + row, width, 1, true);
		}
	}

	public GameCanvas() {
		// Read before full-screen mode is set, so showNotify reads the size again.
		screenHeight = screenHeight();
		screenWidth = screenWidth();
		setFullScreenMode(true);
	}

	/** Asocia el MIDlet y arranca en el modo indicado. */
	public final void attachHost(FutsalMidlet midlet, byte mode) {
		this.host = midlet;
		this.mode = mode;
		// The menus are loaded while nextState is still 0 so the splash and title images get
		// loaded; nextState 20 then starts the splash screens.
		enterGame(this.mode, 0);
		// -1 makes the first draw in advancePhase pick pitch 1.
		pitch = -1;
		gradient = null;
		initGradient();
		idleTimerArmed = false;
		timerStart = 0L;
		nextState = 20;
	}

	protected final void hideNotify() {
		hidden = true;
		// cooldown counts down one per paint; in a match the screen is flagged to show its panel.
		cooldown = 2;
		if (mode == 3)
			gameScreen.showingPanel = true;
	}

	protected final void showNotify() {
		hidden = false;
		// The size read before the canvas was first shown can be short of the full screen.
		screenHeight = screenHeight();
		screenWidth = screenWidth();
	}

	/** Entero aleatorio en [0, bound). */
	public final int nextRandom(int bound) {
		// The random int is read as unsigned, multiplied by bound and shifted right 32, giving 0
		// to bound − 1. Example: bound 4 and 0xC0000000 give 3.
		return (int) ((bound * (host.random.nextInt() & 0xFFFFFFFFL)) >> 32);
	}

	/** Modo 0: carga los menús; cualquier otro: crea el partido. */
	private void enterGame(int type, int packed) {
		screenHeight = screenHeight();
		screenWidth = screenWidth();

		// Mode 0 loads the store, strings and images, then the menu file and its table; lastState
		// -1 forces the first paint to load nextState.
		if (type == 0) {
			FutbolSalaStore.initialize();
			loadImages(packed);
			loadScreen("/lnfs2006_menus.bin");
			loadMenuIndex();
			initPalette();
			lastState = -1;
			return;
		}
		// The match receives the packed team choice together with the current score, phase and
		// pitch.
		gameScreen = new MatchScreen();
		gameScreen.startMatch(this, packed, this.homeGoals, this.awayGoals, phase, pitch);
	}

	/**
	 * Only the first pass runs on this thread; each later pass is scheduled on the display thread
	 * by callSerially.
	 */
	public final synchronized void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {

		// Applied at the start of a pass, so a mode switch requested during update happens between
		// frames.
		if (pendingMode != MODE_NONE) {
			host.showScreen(pendingMode);
			pendingMode = MODE_NONE;
		}

		if (!hidden) {
			frameStart = System.currentTimeMillis();

			try {
				Thread.yield();
				Thread.sleep(1L);
			} catch (Exception e) {
			}

			// Limita el bucle a un frame cada 66 ms.
			synchronized (this) {
				// Sleeps until 66 ms after the previous pass. Example: lastFrame 1000 and now 1030
				// sleep 36 ms.
				frameStart = System.currentTimeMillis();

				if (frameStart < lastFrame + 66L) {
					try {
						Thread.sleep(lastFrame + 66L - frameStart);
					} catch (Exception e) {
					}
				}
				lastFrame = System.currentTimeMillis();
			}

			update(frameCounter);

			if (!quitting) {
				repaintState = 2;
				// serviceRepaints waits for paint to finish, so each pass draws once before it is
				// scheduled again.
				repaint(0, 0, screenWidth(), screenHeight());
				serviceRepaints();
			}
		}

		if (quitting) {
			host.quit();
			return;
		}
		Display.getDisplay(host).callSerially(this);
	}

	private int screenWidth() {
		return getWidth();
	}

	private int screenHeight() {
		return getHeight();
	}

	public final void paint(Graphics graphics) {
		if (repaintState == 1)
			return;

		repaintState = 1;
		graphics.setClip(0, 0, screenWidth(), screenHeight());

		if (mode != MODE_NONE) {
			if (mode == 0) {
				// A frame that loads a new screen draws nothing; the screen is first drawn on the
				// next paint.
				if (nextState != lastState) {
					if (nextState == 17) {
						this.advancePhase();
					} else if (nextState == 22) {
						// Entering the title screen arms the menu music.
						idleTimerArmed = true;
					}
					// Al salir de las opciones se aplica el ajuste de sonido.
					if (lastState == 2 && nextState == 1) {
						idleTimerArmed = FutsalMidlet.soundOn;
					}
					enterState(graphics, nextState);
					lastState = nextState;
				} else {
					drawScreen(graphics);
				}
			} else {
				gameScreen.render(graphics);
			}
		}

		repaintState = 0;
		if (cooldown != 0)
			cooldown--;
	}

	/** Cambia entre menú y partido, pasando la selección o el resultado. */
	public final synchronized void changeMode(byte mode) {
		// From the menu, the primary choice goes in the low byte and the secondary in the next
		// byte: 3 and 7 give 0x0703, which is 1795.
		int packed;

		if (this.mode == 0) {
			packed = primaryChoice + (secondaryChoice << 8);

			unloadAssets();
		} else {
			// The value passed back to the menu ends up in packedResult: -1 for a finished match,
			// otherwise the two goal counts packed as high byte and low byte.
			if (gameScreen.finished) {
				packed = -1;
			} else {
				packed = (gameScreen.field.goals[0] << 8) + gameScreen.field.goals[1];
			}
			gameScreen = null;

			idleTimerArmed = true;
			timerStart = 0L;
		}
		// The host's sounds are stopped and all key state is cleared, so a key held across the
		// switch is not read as a new press.
		System.gc();

		host.stopAll();
		clearKeys();

		this.mode = mode;

		if (this.mode != MODE_NONE) {
			enterGame(this.mode, packed);
		}

	}

	private void update(int frames) {

		// Keys are read every pass, even while a new menu screen is loading.
		snapshotKeys();

		if (mode != MODE_NONE) {
			if (mode == 0) {
				// Menu input waits until paint has loaded the requested screen.
				if (nextState == lastState) {
					handleNavigation();
					handleMenuAction();
				}
			} else {
				gameScreen.needsUpdate = true;
				gameScreen.update();
			}
		}
	}

	/** Fija las teclas del frame y descarta las ya liberadas. */
	private void snapshotKeys() {
		// Example: LEFT pressed between frames gives heldKeys 4 for one frame, while gameKeys
		// stays 4 until the release is read.
		this.gameKeys = mapKeyBits();
		this.heldKeys = this.keyPressedBits;
		this.keyPressedBits &= ~this.keyBits;
		this.keyBits &= ~this.keyReleasedBits;
		this.keyReleasedBits = 0;
	}

	/** Devuelve las teclas de juego del frame (con las diagonales desplegadas). */
	public final int getGameKeys() {
		return gameKeys;
	}

	/** Devuelve las teclas pulsadas en este frame, usadas por los menús. */
	public final int getHeldKeys() {
		return heldKeys;
	}

	private void clearKeys() {
		this.heldKeys = 0;
		this.gameKeys = 0;
		this.keyPressedBits = 0;
		this.keyReleasedBits = 0;
		this.keyBits = 0;
	}

	/** Convierte los bits de diagonal en sus dos direcciones. */
	private int mapKeyBits() {
		// Bits 0x20 to 0x100 are dropped and expanded into their pairs: 0x20 gives up+left, 0x40
		// up+right, 0x80 down+left and 0x100 down+right.
		int keys = (this.keyBits & 0x3e1f);
		if ((this.keyBits & 0x20) != 0) {
			keys |= 5;
		}
		if ((this.keyBits & 0x40) != 0) {
			keys |= 9;
		}
		if ((this.keyBits & 0x80) != 0) {
			keys |= 6;
		}
		if ((this.keyBits & 0x100) != 0) {
			keys |= 0xa;
		}
		return keys;
	}

	public final void keyPressed(int key) {
		switch (key) {
			// Key codes -7 and -6 also set 0x200; handleNavigation uses 0x2000 as confirm and
			// 0x1000 as back.
			case -7:
				this.keyBits |= 0x2000;
				this.keyPressedBits |= 0x2000;
				this.keyBits |= 0x200;
				this.keyPressedBits |= 0x200;
				break;
			case -6:
				this.keyBits |= 0x1000;
				this.keyPressedBits |= 0x1000;
				this.keyBits |= 0x200;
				this.keyPressedBits |= 0x200;
				break;
			case -5:
				this.keyBits |= 0x10;
				this.keyPressedBits |= 0x10;
				break;
			case KEY_POUND:
				this.keyBits |= 0x200;
				this.keyPressedBits |= 0x200;
				break;
			case KEY_STAR:
				this.keyBits |= 0x400;
				this.keyPressedBits |= 0x400;
				break;
			case KEY_NUM0:
				this.keyBits |= 0x800;
				this.keyPressedBits |= 0x800;
				break;
			default:
				break;
		}

		// Key codes -6 and -7 are not passed to getGameAction, so they never count as directions.
		if (key != -6 && key != -7) {
			switch (getGameAction(key)) {
				case Canvas.UP:
					this.keyBits |= 1;
					this.keyPressedBits |= 1;
					break;
				case Canvas.LEFT:
					this.keyBits |= 4;
					this.keyPressedBits |= 4;
					break;
				case Canvas.RIGHT:
					this.keyBits |= 8;
					this.keyPressedBits |= 8;
					break;
				case Canvas.DOWN:
					this.keyBits |= 2;
					this.keyPressedBits |= 2;
					break;
				default:
					break;
			}
		}
	}

	public final void keyReleased(int key) {
		// Releases are only recorded here; snapshotKeys applies them to keyBits at the next frame.
		switch (key) {
			case -7:
				this.keyReleasedBits |= 0x2000;
				this.keyReleasedBits |= 0x200;
				break;
			case -6:
				this.keyReleasedBits |= 0x1000;
				this.keyReleasedBits |= 0x200;
				break;
			case -5:
				this.keyReleasedBits |= 0x10;
				break;
			case KEY_POUND:
				this.keyReleasedBits |= 0x200;
				break;
			case KEY_STAR:
				this.keyReleasedBits |= 0x400;
				break;
			case KEY_NUM0:
				this.keyReleasedBits |= 0x800;
				break;
			default:
				break;
		}
		if (key != -6 && key != -7) {
			switch (getGameAction(key)) {
				case Canvas.UP:
					this.keyReleasedBits |= 1;
					break;
				case Canvas.LEFT:
					this.keyReleasedBits |= 4;
					break;
				case Canvas.RIGHT:
					this.keyReleasedBits |= 8;
					break;
				case Canvas.DOWN:
					this.keyReleasedBits |= 2;
					break;
				default:
					break;
			}
		}
	}
}
