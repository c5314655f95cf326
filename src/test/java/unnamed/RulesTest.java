/*
 * Drives a match into chosen situations by writing the game's fields directly, then checks how the
 * game's own update resolves them. It covers faults and who gets the point, the end of a set and
 * the change of sides, player movement and knockdowns, ball symmetry, text wrapping, sprite
 * colours and font widths. Every test starts at the menu. The match helpers reuse GameTest's
 * navigation, and nextRally and point run one rally at a time. Direct edits of the running game
 * are made while holding App.game's monitor.
 */
package unnamed;

import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_NUMPAD2;
import static java.awt.event.KeyEvent.VK_SPACE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.App;
import com.telbelia.j2em.Phone;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.file.Path;
import javax.gameui.GameImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: points, sets, the players' moves, text layout, sprites and font. */
class RulesTest {
    @TempDir
    Path records;

    @BeforeEach
    void start() {
        Phone.start(records);
        assertTrue(Phone.toMenu());
    }

    @AfterEach
    void stop() {
        Phone.stop();
    }

    /** From a given point to the next rally: the key for the next serve, then the serve, whoever makes it. */
    static void nextRally() {
        // NUMPAD2 moves from a given point to the next serve. It is skipped when the match is
        // already serving, for example after a score edit has left it there.
        if (App.game.state != 1) {
            Phone.press(VK_NUMPAD2);
        }
        GameTest.until("the serve", () -> App.game.state == 1);
        // subState 0 means the serve is still waiting to be charged, which is where GameTest.serve
        // starts. Otherwise the serve is left to run by itself.
        if ((byte) Phone.field(App.game, "subState") == 0) {
            GameTest.serve();
        }
        GameTest.until("the rally", () -> App.game.state == 3);
    }

    /** Lets the match run on from a rally until the point is given; returns the team that won it. */
    static int point(int expectedState) {
        // The scores are copied before the point so the test can check that the rally added
        // exactly one point. Team 0's score rising decides the return value: 0, or else 1.
        int[] before = {App.game.scores[0], App.game.scores[1]};
        GameTest.until("a point", GameTest::pointGiven);
        assertEquals(expectedState, App.game.state);
        assertEquals(1, App.game.scores[0] + App.game.scores[1] - before[0] - before[1]);
        return App.game.scores[0] > before[0] ? 0 : 1;
    }

    static String message() {
        return (String) Phone.field(App.game, "message");
    }

    /** Our players touch the ball in our half (the left one in the first set). */
    static void touchByPlayer0(int lastPlayer, int pendingMove, int hitCount) {
        synchronized (App.game) {
            // endRally(-1) clears the running rally first. The hit count, last player and pending
            // move are then set so that the next touch by player 0 in our half is judged from
            // these values.
            App.game.endRally(-1);
            Playfield court = App.game.court;
            court.lastPlayer = (byte) lastPlayer;
            App.game.pendingMove = (byte) pendingMove;
            court.hitCount[0] = (byte) hitCount;
            // Player 0 and the ball both start at x -5000, with the ball low (y 500) and moving at
            // power 50, so the game's own update makes the touch.
            court.positions[0][0] = -5000;
            court.setAnimState(0, 0);
            App.game.ball.init(-5000);
            App.game.ball.y = 500;
            App.game.ball.power = 50;
        }
    }

    @Test
    void eachFaultGivesThePointToTheOtherTeam() {
        GameTest.newTournament(0, 0);
        GameTest.playPoint();
        String[] texts = (String[]) Phone.field(App.game, "texts");

        nextRally();
        synchronized (App.game) {
            // The ball starts at x -14000 on our side and flies toward the negative x direction
            // after our player's touch, so it lands out. That must give state 7, the point to team
            // 1, and the text texts[6].
            App.game.court.lastPlayer = 0;
            App.game.ball.init(-14000);
            App.game.ball.launch(20, 80, (byte) -1);
        }
        assertEquals(1, point(7), "our ball out: theirs");
        assertTrue(message().contains(texts[6]));

        nextRally();
        synchronized (App.game) {
            // Launched toward the positive x direction from 5000, the ball lands in their half,
            // giving state 7 with the point to us.
            App.game.ball.init(5000);
            App.game.ball.launch(20, 80, (byte) 1);
        }
        assertEquals(0, point(7), "in their half: ours");

        nextRally();
        synchronized (App.game) {
            // A short, low launch (10, 10) from just left of the centre at height 1000 must end in
            // state 8, the point to team 1.
            App.game.ball.init(-400);
            App.game.ball.y = 1000;
            App.game.ball.launch(10, 10, (byte) 1);
        }
        assertEquals(1, point(8), "into the net from our half: theirs");

        nextRally();
        // lastPlayer 1, pendingMove 3, hitCount 0 must be judged as a fourth touch (state 5,
        // texts[10]). lastPlayer 0, pendingMove 1, hitCount 1 on the next line must be judged as
        // the same player twice (state 6, texts[11]).
        touchByPlayer0(1, 3, 0);
        assertEquals(1, point(5), "a fourth touch in our half: theirs");
        assertTrue(message().contains(texts[10]));

        nextRally();
        touchByPlayer0(0, 1, 1);
        assertEquals(1, point(6), "the same player twice in our half: theirs");
        assertTrue(message().contains(texts[11]));
    }

    @Test
    void aSetEndsAt25AndTheTeamsChangeSides() {
        // One RIGHT on the sets choice makes setsToWin 2, so winning one set does not end the
        // match.
        GameTest.newTournament(0, 1);
        GameTest.playPoint();
        GameTest.until("a point", GameTest::pointGiven);
        synchronized (App.game) {
            App.game.scores[0] = 24;
        }
        // At 24 a point does not end the set, so the next-serve key leads straight to state 1.
        Phone.press(VK_NUMPAD2);
        assertEquals(1, App.game.state, "24 points: the next serve");
        nextRally();
        GameTest.until("a point", GameTest::pointGiven);
        synchronized (App.game) {
            App.game.scores[0] = 25;
        }
        Phone.press(VK_SPACE);
        assertEquals(14, App.game.state);
        assertArrayEquals(new byte[] {1, 0}, App.game.wins);
        Phone.press(VK_SPACE);
        // After the first set, state 17 changes sides. The next set's intro (4) starts with the
        // scores reset and sideSign turned around, so our team plays on the right.
        assertEquals(17, App.game.state, "one set of two: the teams change sides");
        Phone.press(VK_SPACE);
        assertEquals(4, App.game.state);
        assertArrayEquals(new byte[] {0, 0}, App.game.scores);
        assertEquals(1, App.game.court.sideSign[0], "our team plays on the right");
        assertEquals(-1, App.game.court.sideSign[1]);
    }

    @Test
    void thePlayersAnswerTheKeysAndTheBall() {
        GameTest.newTournament(0, 0);
        GameTest.playPoint();
        nextRally();
        Playfield court = App.game.court;
        // The low bit of our team's leader picks which of our players the arrow keys move.
        int player = court.leaders[0] & 1;
        synchronized (App.game) {
            App.game.ball.init(-5000);
            // The ball is placed high and far away, so nothing but the keys moves the grounded
            // player.
            App.game.ball.y = 5000;
            court.airborne[player] = false;
            court.positions[player][1] = 0;
            court.setAnimState(player, 0);
        }
        Phone.down(VK_LEFT);
        assertEquals(3, court.state[player], "the arrow walks");
        Phone.up(VK_LEFT);
        assertEquals(0, court.state[player], "and stops when let go");

        Ball ball = new Ball();
        ball.init(0);
        ball.launch(40, 60, (byte) 1);
        // Mirror launches must give mirror heights: +1 measured at x 1000 and -1 at x -1000 must
        // agree.
        int ahead = ball.heightAt(1000);
        assertTrue(ahead > 0);
        ball.init(0);
        ball.launch(40, 60, (byte) -1);
        assertEquals(ahead, ball.heightAt(-1000), "the ball is read alike whichever way it flies");

        synchronized (App.game) {
            // Sets up a rally with player 3 standing at x 5000. The first update runs with the
            // ball high above the player. Then the ball is dropped to 500 at power 50 and frame 0,
            // and the second update must knock the player over (state 18).
            App.game.setState(3);
            court.leaders[1] = 2;
            court.positions[3][0] = 5000;
            court.positions[3][1] = 0;
            court.airborne[3] = false;
            court.setAnimState(3, 0);
            App.game.ball.init(5000);
            App.game.ball.y = 5000;
            court.updatePhysics();
            App.game.ball.y = 500;
            App.game.ball.power = 50;
            App.game.ball.frame = 0;
            court.updatePhysics();
            assertEquals(18, court.state[3], "a spiked ball knocks the player over");
            int landings = 0;
            // The loop counts each tick that ends at height 0 while the player is still airborne.
            // Four such ticks, including the last, mean three hops and then standing. The 500-tick
            // cap keeps the loop from running forever.
            for (int tick = 0; tick < 500 && court.airborne[3]; tick++) {
                court.updatePhysics();
                landings += court.positions[3][1] == 0 ? 1 : 0;
            }
            assertEquals(4, landings, "the player hops three times before it stands");
        }
    }

    @Test
    void splitTextWrapsBreaksLinesAndReadsTwoByteText() {
        BitmapFont font = App.getFont();
        String text = "El futvoley se juega en la arena sin usar las manos";
        // Passing a null resource makes splitText wrap the given text to 60 pixels with the given
        // font. Each trimmed line must fit, and no character other than a space may be lost.
        String[] lines = App.splitText(null, font, 60, text);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(font.stringWidth(line.trim()) <= 60, line);
        }
        assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));
        // A newline always breaks the line, even when the whole text would fit in 200 pixels.
        assertArrayEquals(new String[] {"uno", "dos tres"}, App.splitText(null, font, 200, "uno\ndos tres"));
        // With a resource path, the text is read from that file and the font and width arguments
        // are ignored. The file's two-byte text must come back with its accented letters.
        assertArrayEquals(new String[] {"Año", "Línea dos"}, App.splitText("/wide.txt", null, 0, null));
    }

    @Test
    void spriteSheetsBuildTheirFramesInTheTeamsColours() throws Exception {
        byte[] palette = Playfield.class.getResourceAsStream("/ju3.pco").readAllBytes();
        // The colour the test expects is built from bytes 6–8 of the palette file.
        int colour = ((palette[6] & 0xFF) << 16) | ((palette[7] & 0xFF) << 8) | (palette[8] & 0xFF);
        SpriteSheet sheet = new SpriteSheet().load("/player.s", "/ju3.pco", -1, -1);
        GameImage screen = GameImage.create(60, 60);
        // Two frames are drawn with their anchor at y 40, at x 10 and x 40. Each is checked 10
        // pixels above the anchor, 7 pixels to the left, and 5 pixels below.
        sheet.draw(screen.createPainter(), 0, 10, 40, 0);
        sheet.draw(screen.createPainter(), 28, 40, 40, 0);
        for (int x : new int[] {10, 40}) {
            assertEquals(colour, screen.image.getRGB(x, 30) & 0xFFFFFF, "the figure in the team's colour");
            assertEquals(0xFFFFFF, screen.image.getRGB(x - 7, 30) & 0xFFFFFF, "the transparent index shows through");
            assertEquals(0xFFFFFF, screen.image.getRGB(x, 45) & 0xFFFFFF, "the feet stand on the anchor");
        }
    }

    @Test
    void bitmapFontWidthsSkipTheAccentAndEndOnTheLastGlyph() {
        BitmapFont font = App.getFont();
        assertEquals(font.charWidth('a') + font.charWidth('b'), font.stringWidth("ab"));
        // The accent character (U+00B4) adds no width, so "a´b" is exactly as wide as "ab".
        assertEquals(font.stringWidth("ab"), font.stringWidth("a\u00b4b"));
        assertEquals(0, font.stringWidth(""));
        // readFully must throw EOFException when the stream holds 2 bytes but 4 are asked for,
        // rather than return a short read.
        assertThrows(EOFException.class,
                () -> Kernel.readFully(new ByteArrayInputStream(new byte[2]), new byte[4], 0, 4), "a file cut short");
    }
}
