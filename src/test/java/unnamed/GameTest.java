/*
 * Plays the game end to end through the emulator's frame loop and key handler: the intro, the menu
 * entries, help and text pages, tournament setup, serving, points, won and lost matches, pausing,
 * and saving and restoring on exit. Static helpers chain the screens together. menuTo moves the
 * cursor, and newTournament goes from the menu to a match's intro. playPoint and serve run a
 * point, and endMatch finishes a match. Each helper waits a bounded number of frames for a screen
 * or state before going on. Private fields are read through Phone.field, and boxed values must
 * match the field types exactly.
 */
package unnamed;

import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SPACE;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.App;
import com.telbelia.j2em.Emulator;
import com.telbelia.j2em.Phone;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.gamemedia.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/** The game's jobs, driven through the emulator as the start drives it. */
class GameTest {
    @TempDir
    Path records;

    @BeforeEach
    void start(TestInfo test) {
        Phone.start(records);
        // JUnit's default display name starts with the method name, so only the intro test starts
        // before the menu is reached.
        if (!test.getDisplayName().startsWith("theIntro")) {
            assertTrue(Phone.toMenu(), "the intro runs into the menu");
        }
    }

    @Test
    void theIntroRunsIntoTheMenuByItself() {
        // The screen starts black, so a non-black corner means the intro has painted its first
        // frame.
        until("the intro", () -> Phone.corner() != 0);
        // The menu counts as reached only when it is the current screen and the corner is black
        // again, within 10000 frames.
        assertTrue(Phone.until(() -> Phone.current() == App.menu && Phone.corner() == 0, 10000), "the menu");
        Phone.press(VK_RIGHT);
        assertEquals(1, App.menu.cursor, "the menu takes the keys");
    }

    @AfterEach
    void stop() {
        Phone.stop();
    }

    static void until(String what, java.util.function.BooleanSupplier condition) {
        // Every wait gets a 4000-frame budget. The message names the step that never happened.
        assertTrue(Phone.until(condition, 4000), what);
    }

    /** Menu entry by entry until the cursor stands on the given one. */
    static void menuTo(int entry) {
        // The entries wrap, as the menu test shows from 0 to 7, so eight presses cover every
        // entry. The bound keeps a skipped entry from looping forever.
        for (int i = 0; i < 8 && App.menu.cursor != entry; i++) {
            Phone.press(VK_RIGHT);
        }
        assertEquals(entry, App.menu.cursor);
    }

    /** Tournament of the given size (cursor 0-2), level and sets, then the first flag: the match's intro. */
    static void newTournament(int size, int sets) {
        // Key order for setup: SPACE opens the size choice, where size presses of RIGHT apply. The
        // next SPACE confirms the size. The second SPACE leaves the level unchanged. Then sets
        // presses of RIGHT choose the sets. With size 0 the tournament has a roundCount of 4, as
        // the exit test's restore shows.
        menuTo(0);
        Phone.press(VK_SPACE);
        for (int i = 0; i < size; i++) {
            Phone.press(VK_RIGHT);
        }
        Phone.press(VK_SPACE);
        Phone.press(VK_SPACE);
        for (int i = 0; i < sets; i++) {
            Phone.press(VK_RIGHT);
        }
        Phone.press(VK_SPACE);
        until("the flag grid", () -> Phone.current() == App.info && App.info.state == 2);
        // The first SPACE on the flag grid keeps the starting team. The second leaves the
        // next-opponent page for the match in state 0.
        Phone.press(VK_SPACE);
        until("the next opponent", () -> App.info.state == 3);
        Phone.press(VK_SPACE);
        until("the match", () -> Phone.current() == App.game && App.game.state == 0);
    }

    /** From the match's intro, a serve of our own charged and aimed, until a point is given. */
    static void playPoint() {
        until("the set's intro", () -> App.game.state == 4);
        // The key is held across frames: Phone.down runs three frames, and the until loop keeps
        // running more while the key stays down, until the serve state 1 begins.
        Phone.down(VK_SPACE);
        until("the serve", () -> App.game.state == 1);
        Phone.up(VK_SPACE);
        serve();
        until("a point", () -> App.game.state != 3);
    }

    /** Our serve: FIRE held to charge it, held again to aim it, until the rally runs. */
    static void serve() {
        Phone.down(VK_SPACE);
        // The casts must match the field types. Phone.field returns a boxed Short or Byte, and a
        // different wrapper would throw ClassCastException.
        until("the serve charged", () -> (short) Phone.field(App.game, "charge") == 120);
        Phone.up(VK_SPACE);
        until("the aim", () -> (byte) Phone.field(App.game, "subState") == 1);
        Phone.down(VK_SPACE);
        // Holding FIRE again raises the aim angle, and releasing it past 40 launches the ball.
        until("the serve aimed", () -> (byte) Phone.field(App.game, "aimAngle") > 40);
        Phone.up(VK_SPACE);
        until("the rally", () -> App.game.state == 3);
    }

    static boolean pointGiven() {
        // The list holds Byte values, so contains matches only because the byte state field boxes
        // to Byte. States 5, 6, 7, 8 and 18 are the ones the tests treat as a point given.
        return Arrays.asList((byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 18).contains(App.game.state);
    }

    /** A point given, the score made 25 for the winner, then the keys through the set's end and the match's. */
    static void endMatch(int winner) {
        until("a point", GameTest::pointGiven);
        // The score is written while holding App.game's monitor, as every direct edit of the game
        // in these tests is.
        synchronized (App.game) {
            // Setting 25 for the chosen team at a given point forces the set's end, whoever
            // actually won the point.
            App.game.scores[winner] = 25;
        }
        Phone.press(VK_SPACE);
        // With setsToWin at its default, one set ends the match. SPACE goes through state 14 and
        // then 9, and the third SPACE leaves the match.
        assertEquals(14, App.game.state);
        Phone.press(VK_SPACE);
        assertEquals(9, App.game.state);
        Phone.press(VK_SPACE);
    }

    @Test
    void menuEntriesChangeAndSkipContinueWithNothingToResume() {
        assertEquals(0, App.menu.cursor);
        Phone.press(VK_RIGHT);
        assertEquals(1, App.menu.cursor);
        Phone.press(VK_RIGHT);
        // Entry 2 (continue) is skipped while canResume is false, so one press goes from 1 to 3.
        assertEquals(3, App.menu.cursor, "continue is skipped");
        Phone.press(VK_LEFT);
        assertEquals(1, App.menu.cursor);
        Phone.press(VK_LEFT);
        Phone.press(VK_LEFT);
        assertEquals(7, App.menu.cursor, "the entries wrap round");
    }

    @Test
    void soundEntryStartsAndStopsTheMusic() {
        // The menu's private midi player, observed directly through its state.
        Player music = (Player) Phone.field(App.menu, "midi");
        until("the music plays", () -> music.getState() == 400);
        menuTo(3);
        // SPACE on entry 3 toggles soundOn and stops or restarts this same player. The second
        // press must bring it back to state 400.
        Phone.press(VK_SPACE);
        assertFalse(App.menu.soundOn);
        assertNotEquals(400, music.getState());
        Phone.press(VK_SPACE);
        assertTrue(App.menu.soundOn);
        assertEquals(400, music.getState());
    }

    @Test
    void helpPagesGoForwardAndBackAndASoftKeyReturns() {
        menuTo(4);
        Phone.press(VK_SPACE);
        until("help", () -> Phone.current() instanceof HelpScreen);
        Object help = Phone.current();
        String[] first = (String[]) Phone.field(help, "lines");
        // SPACE and DOWN both turn the page forward, so page reaches 2. The (byte) literal is
        // needed because assertEquals compares it with the boxed Byte field as objects.
        Phone.press(VK_SPACE);
        Phone.press(java.awt.event.KeyEvent.VK_DOWN);
        assertEquals((byte) 2, Phone.field(help, "page"));
        Phone.press(VK_UP);
        Phone.press(VK_UP);
        assertEquals((byte) 0, Phone.field(help, "page"));
        // Going back rebuilds the first page's lines with the same content.
        assertArrayEquals(first, (String[]) Phone.field(help, "lines"));
        Phone.press(VK_ESCAPE);
        until("the menu", () -> Phone.current() == App.menu);
    }

    @Test
    void rulesAndAboutShowTheirTextAndAKeyReturns() throws Exception {
        String[] files = {"rules", "about"};
        for (int page = 0; page < 2; page++) {
            menuTo(5 + page);
            Phone.press(VK_SPACE);
            until("the page", () -> Phone.current() == App.info);
            assertEquals(page, App.info.state);
            // The page text is compared with all whitespace removed, because wrapping replaces
            // spaces and newlines.
            String text = new String(App.class.getResourceAsStream("/" + files[page] + ".txt").readAllBytes(), "ISO-8859-1");
            String shown = String.join(" ", (String[]) Phone.field(App.info, "lines"));
            assertEquals(text.replaceAll("\\s+", ""), shown.replaceAll("\\s+", ""));
            Phone.press(VK_ENTER);
            until("the menu", () -> Phone.current() == App.menu);
        }
    }

    @Test
    void aNewTournamentPicksATeamAndMeetsAnotherOne() {
        menuTo(0);
        Phone.press(VK_SPACE);
        Phone.press(VK_RIGHT);
        Phone.press(VK_SPACE);
        // One RIGHT on the size choice gives 8 rounds, two RIGHT on the level gives 3, and one
        // RIGHT on the sets gives 2.
        assertEquals(8, App.game.roundCount);
        Phone.press(VK_RIGHT);
        Phone.press(VK_RIGHT);
        Phone.press(VK_SPACE);
        assertEquals(3, App.game.level);
        Phone.press(VK_RIGHT);
        Phone.press(VK_SPACE);
        assertEquals(2, App.game.setsToWin);
        until("the flag grid", () -> Phone.current() == App.info && App.info.state == 2);
        // One RIGHT and one DOWN on the flag grid must select team 5 as ours.
        Phone.press(VK_RIGHT);
        Phone.press(java.awt.event.KeyEvent.VK_DOWN);
        Phone.press(VK_SPACE);
        assertEquals(5, App.game.ownIndex);
        assertEquals(3, App.info.state);
        // Seven opponents for an eight-team round, none of them our own team. The next page must
        // name the first opponent's country.
        assertEquals(7, App.game.order.length);
        for (byte team : App.game.order) {
            assertNotEquals(5, team);
        }
        String[] page = (String[]) Phone.field(App.info, "lines");
        assertTrue(String.join(" ", page).contains(App.game.countries[App.game.order[0]]));
        Phone.press(VK_SPACE);
        until("the match", () -> Phone.current() == App.game && App.game.state == 0);
    }

    @Test
    void aServeIsChargedAimedAndThePointCounted() {
        newTournament(0, 0);
        playPoint();
        until("a point", GameTest::pointGiven);
        // The first point of the match leaves exactly one point across both teams.
        assertEquals(1, App.game.scores[0] + App.game.scores[1]);
    }

    @Test
    void wonMatchesLeadToTheNextOpponentAndTheLastToTheTournamentPage() {
        newTournament(0, 0);
        // With size 0 the tournament has three matches. After each of the first two, the
        // next-opponent page shows stage + 1. After the last comes the tournament page, state 4.
        for (int stage = 0; stage < 3; stage++) {
            playPoint();
            endMatch(0);
            if (stage < 2) {
                // The lambda needs an effectively final copy of the stage.
                int next = stage + 1;
                until("the next opponent", () -> Phone.current() == App.info && App.info.state == 3 && App.game.stage == next);
                Phone.press(VK_SPACE);
                until("the match", () -> Phone.current() == App.game && App.game.state == 0);
            }
        }
        until("the tournament page", () -> Phone.current() == App.info && App.info.state == 4);
        Phone.press(VK_SPACE);
        until("the menu", () -> Phone.current() == App.menu);
        // A finished tournament leaves nothing to continue, so continue stays skipped.
        assertFalse(App.game.canResume, "nothing to continue");
    }

    @Test
    void aLostMatchReturnsToTheMenu() {
        newTournament(0, 0);
        playPoint();
        endMatch(1);
        until("the menu", () -> Phone.current() == App.menu);
        // A lost match resets the tournament: roundCount goes to 0 and the cursor goes back to the
        // first entry.
        assertEquals(0, App.game.roundCount);
        assertEquals(0, App.menu.cursor);
    }

    @Test
    void theSoftKeyPausesAndContinueReturnsToTheMatch() {
        newTournament(0, 0);
        until("the set's intro", () -> App.game.state == 4);
        Phone.down(VK_SPACE);
        until("the serve", () -> App.game.state == 1);
        Phone.up(VK_SPACE);
        // ENTER during the serve pauses the match. The menu then places the cursor on continue
        // (2), and SPACE returns to the serve state 1.
        Phone.press(VK_ENTER);
        until("the menu", () -> Phone.current() == App.menu);
        assertTrue(App.game.canResume);
        assertEquals(2, App.menu.cursor);
        Phone.press(VK_SPACE);
        until("the match again", () -> Phone.current() == App.game && App.game.state == 1);
    }

    @Test
    void exitSavesTheGameAndANewStartRestoresIt() {
        AtomicBoolean stopped = new AtomicBoolean();
        newTournament(0, 0);
        playPoint();
        endMatch(0);
        until("the second opponent", () -> Phone.current() == App.info && App.info.state == 3);
        Phone.press(VK_SPACE);
        until("the second match", () -> Phone.current() == App.game && App.game.state == 0);
        playPoint();
        until("a point", GameTest::pointGiven);
        // SPACE moves on from the given point to the next serve. The scores are copied there,
        // after one point of the second match.
        Phone.press(VK_SPACE);
        until("the next serve", () -> App.game.state == 1);
        byte[] scores = App.game.scores.clone();
        Phone.press(VK_ENTER);
        until("the menu", () -> Phone.current() == App.menu);
        // Entry 7 exits, and the exit must reach the listener's onStop callback. Phone.stop later
        // removes the listener.
        Emulator.getInstance().setListener(() -> stopped.set(true));
        menuTo(7);
        Phone.press(VK_SPACE);
        until("the listener's onStop", stopped::get);
        // The save lands as a file named PARTIDA in the records directory.
        assertTrue(Files.exists(records.resolve("PARTIDA")));

        // A stop and a fresh start over the same directory act as a new process. The restored game
        // must offer continue and bring back the scores, stage 1 and roundCount 4, then resume at
        // the serve.
        Phone.stop();
        Phone.start(records);
        assertTrue(Phone.toMenu());
        assertTrue(App.game.canResume);
        assertEquals(2, App.menu.cursor, "continue is offered");
        assertArrayEquals(scores, App.game.scores);
        assertEquals(1, App.game.stage);
        assertEquals(4, App.game.roundCount);
        Phone.press(VK_SPACE);
        until("the match", () -> Phone.current() == App.game && App.game.state == 1);
    }
}
