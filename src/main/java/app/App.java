/*
 * On its first update this canvas starts the kernel, builds the menu, info and match screens,
 * restores a saved match from the "PARTIDA" record, and then shows the menu. splitText breaks text
 * from a resource or a string into lines no wider than a pixel limit, and getFont loads the shared
 * bitmap font once.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.gamecore.GameCanvasBase;

import unnamed.BitmapFont;
import unnamed.InfoScreen;
import unnamed.Kernel;
import unnamed.MatchScreen;
import unnamed.MenuScreen;

public class App extends GameCanvasBase {
	public static MenuScreen menu;
	public static InfoScreen info;
	public static MatchScreen game;
	public static boolean initialized = false;
	public static BitmapFont font;

	@Override
	public final void onUpdate() {
		try {
			// Setup runs only while no kernel instance exists, so every later update does nothing.
			if (Kernel.instance == null) {
				Kernel.start(this);

				Kernel.instance.frameDelay = 60L;

				menu = new MenuScreen();
				info = new InfoScreen();

				game = new MatchScreen();
				
				// Bytes of the first record: 0 is the sound flag, 1 the round count, 2 to 3 the
				// stage and own index, 4 to 17 the order, 18 to 21 the scores and wins, 22 the
				// half, 23 the side sign, 24 the level and 25 the sets to win.
				byte[][] records = Kernel.readRecords("PARTIDA");
				try {
					if ((records[0][0] == 0)) {
						menu.soundOn = true;
					} else {
						menu.soundOn = false;
					}
					
					game.roundCount = records[0][1];

					// A positive round count marks a saved match; with zero, only the sound flag
					// is restored.
					if (game.roundCount > 0) {
						game.stage = records[0][2];
						game.ownIndex = records[0][3];

						// The order keeps roundCount - 1 entries, so a round count of 1 gives an
						// empty array.
						game.order = new byte[game.roundCount - 1];
						for (int i = 0; i < 14; ++i) {
							if (i < game.roundCount - 1) {
								game.order[i] = records[0][4 + i];
							}
						}

						game.scores = new byte[2];
						game.scores[0] = records[0][18];
						game.scores[1] = records[0][19];

						game.wins = new byte[2];
						game.wins[0] = records[0][20];
						game.wins[1] = records[0][21];

						game.half = records[0][22];

						game.court.sideSign = new byte[2];
						game.court.sideSign[0] = records[0][23];

						game.level = records[0][24];

						game.setsToWin = records[0][25];

						// The court is restored only after its side sign is set, and state 1 comes
						// before state 10.
						game.court.restore();
						game.setState(1);
						game.setState(10);
					}

				} catch (Exception ex) {
					// A missing or short record, or any other failure, throws away the save
					// instead of leaving a half-restored match.
					game.roundCount = 0;
					game.canResume = false;
				}
				
				Kernel.instance.setScreen(menu);

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the wrapped lines. For example, with maxWidth 20 and every character 5 pixels wide,
	 * "ab cd" fills the buffer to "ab c" (width 20). 'd' does not fit, so "ab" is emitted, "c"
	 * moves to the front, and 'd' is placed again, which gives "ab" and "cd".
	 */
	public static String[] splitText(String path, BitmapFont font, int maxWidth, String text) {
		InputStream resource = null;
		DataInputStream input = null;
		char[] buffer = new char[256];
		Vector lines = new Vector();
		String result[] = null;
		int index = 0;
		int lastSpace = 0;
		int width = 0;
		boolean wide = false;

		char c = ' ';
		int textIndex = 1;

		if ((path != null) && (text == null)) {
			resource = Kernel.instance.getClass().getResourceAsStream(path);
		}
		if ((resource != null) && (text == null)) {
			input = new DataInputStream(resource);
			try {
				// a leading 0xFE byte marks two-byte characters
				int b = input.readByte() & 0xFF;
				if (b == 0xFE) {
					// The byte after the marker is skipped, and readChar then reads two-byte
					// big-endian characters.
					input.readByte();
					wide = true;
					c = input.readChar();
				} else {
					c = (char) b;
				}
			} catch (Exception ex) {
			}
		} else {
			c = text.charAt(0);
		}

		try {
			boolean advance;
			while (true) {
				advance = true;
				buffer[index] = c;
			
				if ((c == ' ') || (c == '\n')) {
					lastSpace = index;
				}
				
				// With maxWidth 0 every width is 0, so only '\n' ends a line.
				int charWidth = (maxWidth != 0) ? font.charWidth(c) : 0;
				if ((c != '\n') && ((width + charWidth) <= maxWidth)) {
					index++;
					width += charWidth;
				} else {
					// The character that broke the line is itself the last space or newline, so
					// the line ends just before it.
					if ((maxWidth == 0) || (lastSpace >= index)) {
						lines.addElement(new String(buffer, 0, lastSpace));
						index = 0;
						width = 0;
					} else {
						width = 0;
						if (lastSpace > 0) {
							lines.addElement(new String(buffer, 0, lastSpace));
							lastSpace++;
							int j = 0;
							// The word after the last space is copied to the start of the buffer,
							// and its width is summed again for the new line.
							while (lastSpace < index) {
								int w = font.charWidth(buffer[j] = buffer[lastSpace++]);
								width += w;
								j++;
							}
							index = j;
						} else {
							// With no space to break at, the word is split at the current width.
							lines.addElement(new String(buffer, 0, index));
							index = 0;
						}
					}
					lastSpace = 0;

					// a character that did not fit is placed again on the next line
					advance = (c == '\n');
				}
				if (!advance) {
					continue;
				}
				if (text == null) {
					c = wide ? input.readChar() : (char) (input.readByte() & 0xFF);
				} else {
					c = text.charAt(textIndex++);
				}
			}
		} catch (EOFException ex) {
			// End of file ends resource input, and the last partial line is kept.
			lines.addElement(new String(buffer, 0, index));

			result = new String[lines.size()];
			lines.copyInto(result);
		} catch (Exception ex) {
			// A string ends when charAt runs past its end, which flushes the last line; for
			// resource input this leaves the result null.
			if (text != null) {
				lines.addElement(new String(buffer, 0, index));

				result = new String[lines.size()];
				lines.copyInto(result);
			}
		}

		try {
			input.close();
		} catch (Exception ex) {
		}
		lines.removeAllElements();
		return result;
	}

	/**
	 * Loaded on first use and shared after that.
	 */
	public static BitmapFont getFont() {
		if (App.font == null) {
			App.font = new BitmapFont("/font.fnt");
		}
		return App.font;
	}
}
