/*
 * Runs one two-team ball match on screen: the intro walk-on, serving, rallies, point and set
 * results, and the move on to the next opponent or back to the menu. A single state byte picks
 * what keyPressed, keyReleased, update and paint do. setState does each state's entry work before
 * it stores the new value, so every transition should go through it. Each update moves the four
 * players in the Playfield and the Ball, then projects them and three fixed world quads through
 * the shared static camera into screen coordinates, which paint draws after translating the
 * origin. activate must load the images before enter reads their sizes; saveState writes match
 * progress as a 26-byte record.
 */
package unnamed;

import app.App;

import java.util.Random;
import java.util.Vector;
import javax.gameui.GameImage;
import javax.gameui.Painter;
import javax.gameui.SystemInfo;

/**
 * All input, update and paint entry points are synchronized on this screen, so key handlers that
 * change phase, charge or state never interleave with a running frame.
 */
public final class MatchScreen extends Screen {

    /**
     * Set to true when the game is paused through setState(10), which lets the menu offer a
     * resume; states 15 and 16 clear it when the match ends.
     */
    public boolean canResume;
    private short[] keyCodes;
    /**
     * Current screen state; setState stores it for every value except 10 (pause) and 12 (resume),
     * which return first. States 5 to 8 and 18 follow a point, 14 ends a set and 9 ends the match.
     */
    public byte state;
    /**
     * Holds the state across a pause: setState(10) writes it and setState(12) copies it back.
     */
    private byte savedState;
    /**
     * Sub-step whose meaning depends on state: the intro step (0 to 4) in state 0, the serve step
     * (0 to 4) in state 1, and after a point the referee frame (3 to 6) that showMessage picks and
     * update copies into zone.
     */
    private byte subState;
    /**
     * Index into order of the current opponent; setState(2) sets it to -1 so the next setState(13)
     * moves it to 0 and reshuffles the order.
     */
    public byte stage;
    /**
     * Derived by updateRank from level, stage and roundCount.
     */
    public byte rank;
    public byte level;
    /**
     * Opponent team indices into countries, filled by shuffleOrder with one entry fewer than the
     * count it is given; saveState copies them into the record.
     */
    public byte[] order;
    /**
     * Field size handled by updateRank as 2, 4, 8 or 16; setState(15) zeroes it before saving.
     */
    public byte roundCount;
    /**
     * The player's own team index, which shuffleOrder never picks as an opponent.
     */
    public byte ownIndex;
    public Playfield court;
    public Ball ball;
    /**
     * Points in the current set for team 0 and team 1. When either reaches 25, a key press in a
     * point state goes to set end (14) instead of another serve.
     */
    public byte scores[] = { 0, 0 };
    /**
     * Sets needed to win the match; state 14 compares each entry of wins with it.
     */
    public byte setsToWin;
    /**
     * Advanced once per set by setState(4); its parity chooses which side each team starts on.
     * setState(0) resets it to -1 so the first set uses 0.
     */
    private byte textIndex;
    /**
     * Sets won by team 0 and team 1; drawScore shows one pixel pip per set.
     */
    public byte[] wins;
    /**
     * Set by endRally; in states 5 and 6 a value of 1 gives the point to team 0 and any other
     * value gives it to team 1.
     */
    private byte side;
    public byte pendingMove;
    /**
     * Toggled by setState(1) between a serve by the player (0) and a serve by the opponent (1);
     * setState(4) seeds it from the parity of textIndex.
     */
    public byte half;
    /**
     * True from serve setup until endRally.
     */
    public boolean inPlay;
    /**
     * Shared camera: [0] is the horizontal position that update moves and clamps to plus or minus
     * 9700, and [1] is the height every projection subtracts world y from. Every projection
     * divides by world z.
     */
    public static int[] camera = { -1000, 1700, -35000 };
    /**
     * Screen y of the projection origin, the screen height minus 124. drawField translates the
     * painter here and 120 px right, so projected coordinates are relative to that point.
     */
    public static short horizonY = 124;
    /**
     * How far the camera sits from the ball or followed player; rally states push it by 100 per
     * tick toward plus or minus 2000.
     */
    private short camOffset;
    /**
     * drawMessage increments it and resets it to 0 on every call, so its test always passes.
     */
    private short timer;
    private String message;
    /**
     * Columns of the message's first character already scrolled out of view; scrollWrap is the
     * flag drawText raises when that character is fully gone, telling drawMessage to rotate the
     * string.
     */
    private byte scrollIndex;
    private byte scrollWrap;
    /**
     * Four ground corners at height 0, projected into screenA; point 1 gives the board row's y
     * (topY) and the tiling offset for boards and net.
     */
    private int[][] worldA = { { -15000, 0, 35000 },
            { -15000, 0, 51000 },
            { 15000, 0, 51000 },
            { 15000, 0, 35000 } };
    private int[][] screenA;
    /**
     * Smaller ground rectangle whose projection drawCourtLines outlines.
     */
    private int[][] worldB = { { -10000, 0, 39000 },
            { -10000, 0, 47000 },
            { 10000, 0, 47000 },
            { 10000, 0, 39000 } };
    private int[][] screenB;
    /**
     * Raised points: 0 and 1 place the near post, the red marker and the referee, while 2 and 3
     * give the tiling offsets for the stands and the crowd. enter lifts point 0's screen y by 6
     * px.
     */
    private int[][] worldC = { { 0, 2200, 39000 },
            { 0, 2200, 47000 },
            { -15000, 5000, 61000 },
            { -15000, 6000, 65000 } };
    private int[][] screenC;
    /**
     * Rally input mode: 0 idle, 1 after a hit key, 2 or 4 after an aim key depending on whether
     * the ball's target lies right or left of the player. update resets it to 0 once countdown
     * drops below zero.
     */
    private byte phase;
    /**
     * Power passed to court.launch on key release, then set back to 100.
     */
    private short shotPower;
    /**
     * Tick counter with several uses: frame toggling in intro and point states, the 40-tick phase
     * window in rallies, the delay before the opponent's serve, and in serve steps 2 and 4 the
     * index of the serving player whose state is watched.
     */
    private byte countdown;
    private GameImage netTile;
    private GameImage netStrip;
    /**
     * Vertical offset of the net tiles; it moves by swayStep until it rests at 3, -15, -33 or -51,
     * then waits 150 paints on swayTimer before moving on.
     */
    private byte sway;
    private byte savedSwayStep;
    private short swayTimer;
    private byte swayStep;
    private GameImage backdrop;
    private GameImage pixel;
    private GameImage nearPost;
    private GameImage farPost;
    private GameImage[] stands;
    /**
     * Toggled every 8 ticks in intro and point states to choose stands image 0 or 1; setState
     * resets it to 0.
     */
    private byte frame;
    private GameImage redMarker;
    private GameImage fence;
    private GameImage boardTile;
    private GameImage bar;
    private GameImage referee;
    private GameImage mascot;
    private GameImage animation;
    private GameImage[] markers;
    /**
     * Start x of each referee frame within the referee strip. Entry zone+1 minus entry zone gives
     * the frame's width, so these 8 starts bound 7 frames, one for each zone from 0 to 6.
     */
    private short[] segmentStarts = { 0, 21, 42, 63, 82, 101, 131, 161 };
    /**
     * Left shift of each referee frame from its anchor point, indexed by zone.
     */
    private byte[] segmentOffsets = { 10, 10, 10, 8, 8, 20, 10 };
    /**
     * Referee frame index: 0 to 2 from the ball's x during a rally, 3 to 6 from subState after a
     * point.
     */
    private byte zone;
    // 5x5 pixel font, five bits per column: letters first, then digits
    private int[] glyphBits = { 992574, 349887, 575022, 476735, 18111, 1215, 972334, 31903, 31, 15880, 27807, 16927, 32575583,
            1019999, 476718, 70847, 747054, 857279, 9906, 2017, 1032735, 508431, 16265743, 27803, 7943, 644913, 14894,
            31744, 24253, 32437, 31879, 30391, 29343, 31777, 32447, 31911 };
    /**
     * Top of the HUD, the screen height minus 54; statusY sits 16 px above it.
     */
    private short hudY;
    public short statusY;
    /**
     * The board row's y comes from the projected screenA; boardY is 24 px above it, crowdY is
     * above that by the stands height, and fenceY is above the crowd by the fence height.
     */
    private short topY;
    private short boardY;
    private short crowdY;
    private byte fenceY;
    private short centerX;
    /**
     * Power meter: 0 to 120 while the player serves in state 1, and 1 to 30 for shot charge in
     * state 3. The initial 50 is replaced before play.
     */
    private short charge = 50;
    /**
     * Serve angle in degrees, swept in steps of 6 while serving and nudged by one per tick in
     * rallies.
     */
    private byte aimAngle;
    public String[] countries;
    private String[] texts;
    /**
     * Assigned from keyCodes[2] and keyCodes[3] in setState(1), swapped by court side; they drive
     * the airborne inputs in keyPressed.
     */
    private short leftKey;
    private short rightKey;
    /**
     * Rows of the crowd animation strip cycled by drawCrowd; waveIndex moves on every 2 paints.
     */
    private byte[] waveFrames = { 0, 1, 2 };
    private byte waveIndex;
    private byte waveTimer;
    /**
     * Player object from loadPlayer, checked against null before each whistle.
     */
    private Object whistleSound;
    private int screenWidth;

    /**
     * Creates the court and ball, reads the country names and text strings, and draws a first
     * opponent order over 16 teams while ownIndex is still 0.
     */
    public MatchScreen() {
        this.court = new Playfield();
        this.ball = new Ball();
        // a saved game is restored (setState(1)) before enter() is ever called
        this.keyCodes = Kernel.instance.keyMap;

        this.countries = App.splitText("/pais.txt", null, 0, null);

        this.shuffleOrder(16);

        this.texts = App.splitText("/textos.txt", null, 0, null);
    }

    /**
     * Clears held keys and pauses the kernel while the screen is hidden.
     */
    public final void setVisible(final boolean visible) {
        Kernel.instance.keyState = 0;
        Kernel.instance.paused = !visible;
    }

    @Override
    public final boolean enter() {
        Kernel.instance.keyState = 0;
        this.keyCodes = Kernel.instance.keyMap;
        // Origin 124 px above the bottom, for example 196 on a 320 px tall screen.
        horizonY = (short)(SystemInfo.getScreenHeight() - 124);
        this.screenA = new int[4][2];
        this.screenB = new int[4][2];
        this.screenC = new int[4][2];
        // Full projection is needed only here: screen y depends on camera[1] and the world y and
        // z, which update never changes, so update reprojects x alone.
        this.screenA = projectPointsFull(this.screenA, this.worldA);
        this.screenB = projectPointsFull(this.screenB, this.worldB);
        this.screenC = projectPointsFull(this.screenC, this.worldC);
        this.screenC[0][1] -= 6;
        this.layoutHud();
        // Rows are stacked upward from the projected far edge of screenA: boards, then stands,
        // then fence.
        this.topY = (short) App.game.screenA[1][1];
        this.boardY = (short)(this.topY - 24);
        this.crowdY = (short)(this.boardY - this.stands[0].getHeight());
        this.fenceY = (byte)(this.crowdY - this.fence.getHeight());
        this.sway = 3;
        this.swayStep = 0;
        this.swayTimer = 150;
        // The shift binds after the subtraction, so a 240 px screen and a 176 px backdrop give a
        // left edge of 32.
        this.centerX = (short)(SystemInfo.getScreenWidth() - this.backdrop.getWidth() >> 1);
        return true;
    }

    private void layoutHud() {
        horizonY = (short)(SystemInfo.getScreenHeight() - 124);
        this.hudY = (short)(SystemInfo.getScreenHeight() - 54);
        this.statusY = (short)(this.hudY - 16);
    }

    @Override
    public final void activate() {
        super.activate();
        try {
            this.backdrop = Kernel.loadImage("/ma");
            this.pixel = Kernel.loadImage("/pu");
            this.netTile = Kernel.loadImage("/v0");
            this.netStrip = Kernel.loadImage("/arri_pub");
            this.nearPost = Kernel.loadImage("/p0");
            this.farPost = Kernel.loadImage("/p1");
            this.stands = new GameImage[2];
            this.stands[0] = Kernel.loadImage("/grada0");
            this.stands[1] = Kernel.loadImage("/grada1");
            this.redMarker = Kernel.loadImage("/red");
            this.boardTile = Kernel.loadImage("/a");
            this.fence = Kernel.loadImage("/c");
            this.bar = Kernel.loadImage("/barra");
            this.referee = Kernel.loadImage("/arbitro");
            this.animation = Kernel.loadImage("/bananim_t");
            (this.markers = new GameImage[4])[0] = Kernel.loadImage("/marc_ang0");
            this.markers[1] = Kernel.loadImage("/mark_pow");
            this.markers[2] = Kernel.loadImage("/bar_pow");
            this.markers[3] = Kernel.loadImage("/marc_ang1");
            this.court.loadAssets();
            final Ball ball = this.ball;
            // Ball sprites sit in their own try, so a failure there leaves them null but still
            // lets the whistle load; any other failure is printed and leaves the later fields
            // null.
            try {
                ball.ballImage = GameImage.fromResource("/bola.png");
                ball.sandImage = GameImage.fromResource("/arena.png");
                ball.crashImage = GameImage.fromResource("/choque.png");
                ball.hitImage = GameImage.fromResource("/golpe.png");
                ball.bfImage = GameImage.fromResource("/bf.png");
            }
            catch (Exception ex) {}
            this.whistleSound = Kernel.instance.loadPlayer("/silbato.mid", "audio/midi");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public final void deactivate() {
        super.deactivate();
        try {
            this.netTile = null;
            this.netStrip = null;
            this.backdrop = null;
            this.pixel = null;
            this.nearPost = null;
            this.farPost = null;
            this.stands[0] = null;
            this.stands[1] = null;
            this.redMarker = null;
            this.boardTile = null;
            this.fence = null;
            this.bar = null;
            this.referee = null;
            this.animation = null;
            this.markers[0] = null;
            this.markers[1] = null;
            this.markers[2] = null;
            this.markers[3] = null;
            this.court.releaseAssets();
            final Ball ball = this.ball;
            ball.ballImage = null;
            ball.sandImage = null;
            ball.crashImage = null;
            ball.hitImage = null;
            ball.bfImage = null;
            Kernel.closePlayer(this.whistleSound);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }

    @Override
    public final void release() {
    }

    @Override
    public final synchronized void keyPressed(final int keyCode) {
        try {
            // State 11 is a one-frame resume screen: any key restores the saved state through
            // setState(12).
            if (this.state == 11) {
                this.setState(12);
                return;
            }
            switch (this.state) {
                // While serving, only the pause key is handled here; charging and aiming are read
                // by polling in update.
                case 1: {
                    if (keyCode == this.keyCodes[13]) {
                        this.setState(10);
                        return;
                    }
                    return;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                case 18: {
                    // Any key ends the set once a score is 25; otherwise only keyCodes[0], or key
                    // 12 held, starts the next serve.
                    if (this.scores[0] != 25 && this.scores[1] != 25) {
                        if (keyCode != this.keyCodes[0] && !Kernel.instance.isKeyDown(12)) {
                            return;
                        }
                        this.setState(1);
                        return;
                    }
                    this.setState(14);
                    return;
                }
                case 17: {
                    // Between sets any key skips the walk to the bench; setState(4) sets up the
                    // ball again as well.
                    this.ball.init(-10100);
                    this.setState(4);
                    return;
                }
                case 9: {
                    this.mascot = null;
                    // A match win goes to the final (16) when the stage is the last in order: with
                    // roundCount 8 the order has 7 entries, so stage 6 meets 6 >= 6. A loss goes
                    // back to the menu (15).
                    if (this.wins[0] > this.wins[1]) {
                        if (this.stage >= this.roundCount - 2) {
                            this.setState(16);
                            return;
                        }
                        Kernel.instance.setScreen(App.info);
                        this.setState(13);
                        return;
                    }
                    this.setState(15);
                    return;
                }
                case 14: {
                    // A finished set leads to the next set's walk (17) unless one team has reached
                    // setsToWin, which ends the match (9).
                    if (this.wins[0] != this.setsToWin && this.wins[1] != this.setsToWin) {
                        this.setState(17);
                        return;
                    }
                    this.setState(9);
                    return;
                }
                case 16: {
                    this.setState(15);
                    return;
                }
                case 3: {
                    if (keyCode == this.keyCodes[13]) {
                        this.setState(10);
                        return;
                    }
                    // The low bit of the leader index gives the controlled player, 0 or 1.
                    final byte player = (byte)(this.court.leaders[0] & 0x1);
                    // A hit key while standing or moving (states 0, 2, 3) opens a 40-tick window
                    // in phase 1 and starts charging from 1; update raises the charge.
                    if ((keyCode == this.keyCodes[0] || keyCode == this.keyCodes[12] || keyCode == this.keyCodes[8]) && (this.court.state[player] == 0 || this.court.state[player] == 2 || this.court.state[player] == 3)) {
                        this.phase = 1;
                        this.countdown = 40;
                        this.charge = 1;
                    }
                    // The aim key toggles: from idle it picks phase 2 when the ball's target is
                    // right of the player and phase 4 when it is left; a second press cancels.
                    if (keyCode == this.keyCodes[1] || keyCode == this.keyCodes[9]) {
                        if (this.phase == 0) {
                            this.countdown = 40;
                            if (this.ball.targetX > this.court.positions[player][0]) {
                                this.phase = 2;
                            }
                            else {
                                this.phase = 4;
                            }
                        }
                        else {
                            this.phase = 0;
                        }
                    }
                    if ((keyCode == this.keyCodes[4] || keyCode == this.keyCodes[6]) && (this.court.state[player] == 0 || this.court.state[player] == 2 || this.court.state[player] == 3 || this.court.state[player] == 11)) {
                        this.charge = 1;
                    }
                    // keyCodes[5] plays an immediate move: phases 2 and 4 force moves 13 and 14,
                    // otherwise the court picks one from the player's position. A result of -1
                    // means no move fits and the key is ignored.
                    if (keyCode == this.keyCodes[5] && (this.court.state[player] == 0 || this.court.state[player] == 2 || this.court.state[player] == 3 || this.court.state[player] == 11)) {
                        byte classifyDistance;
                        if (this.phase == 2) {
                            classifyDistance = 13;
                            this.phase = 0;
                        }
                        else if (this.phase == 4) {
                            classifyDistance = 14;
                            this.phase = 0;
                        }
                        else {
                            classifyDistance = this.court.classifyDistance(this.court.positions[player][0], this.court.positions[player][1]);
                        }
                        if (classifyDistance == -1) {
                            return;
                        }
                        this.court.setAnimState(player, classifyDistance);
                        this.court.cooldown[player] = 2;
                        // Fixed strength 70 for this move; the three correction values set the
                        // shot's angle, direction and speed.
                        final short[] correction = Ball.computeCorrection(player, 0, (byte)70);
                        this.court.shotAngle[player] = (byte)correction[0];
                        this.court.launchDir[player] = (byte)correction[1];
                        this.court.speedX[player] = correction[2];
                    }
                    // In the air, leftKey spikes from phase 1 or plays the hit reaction from phase
                    // 2, and rightKey after a hit key arms phase 2. On the ground, direction keys
                    // start movement states 2 and 3.
                    if (this.court.airborne[player]) {
                        if (keyCode == this.leftKey) {
                            if (this.phase == 1) {
                                this.court.startSpike(player, (byte)2);
                            }
                            if (this.phase == 2) {
                                this.court.startHitReaction(player);
                            }
                            this.phase = 0;
                        }
                        if (keyCode == this.rightKey && this.phase == 1) {
                            this.phase = 2;
                        }
                    }
                    else {
                        if ((keyCode == this.keyCodes[3] || keyCode == this.keyCodes[11]) && (this.court.state[player] == 0 || this.court.state[player] == 3)) {
                            this.court.setAnimState(player, 2);
                        }
                        if ((keyCode == this.keyCodes[2] || keyCode == this.keyCodes[10]) && (this.court.state[player] == 0 || this.court.state[player] == 2)) {
                            this.court.setAnimState(player, 3);
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public final synchronized void keyReleased(final int keyCode) {
        try {
            switch (this.state) {
                case 3: {
                    final byte player = (byte)(this.court.leaders[0] & 0x1);
                    // Releasing a hit key launches the player with power 200 * charge / 30, so
                    // full charge 30 gives 200 and charge 15 gives 100, then the charge is
                    // cleared.
                    if (keyCode == this.keyCodes[0] || keyCode == this.keyCodes[12] || keyCode == this.keyCodes[8]) {
                        this.phase = 1;
                        if (this.court.state[player] == 0 || this.court.state[player] == 2 || this.court.state[player] == 3) {
                            final int distanceTo = this.court.distanceTo(player, this.ball.x);
                            byte angle = 90;
                            // Beyond 2000 units from the ball, the angle leans toward it by one
                            // degree per 200: at 4000 away with the ball to the right, the angle
                            // is 90 - 20 = 70.
                            if (distanceTo > 2000) {
                                if (this.court.positions[player][0] < this.ball.x) {
                                    angle = (byte)(90 - distanceTo / 200);
                                }
                                else {
                                    angle = (byte)(90 + distanceTo / 200);
                                }
                            }
                            this.court.launch(player, angle, this.shotPower = (short)(200 * this.charge / 30));
                            this.court.cooldown[player] = 0;
                            this.court.setAnimState(player, 11);
                            this.shotPower = 100;
                        }
                        this.charge = 0;
                    }
                    // Releasing a direction key ends the movement state it started (2 for
                    // keyCodes[3] and [11], 3 for keyCodes[2] and [10]).
                    if (keyCode == this.keyCodes[2] && this.court.state[player] == 3) {
                        this.court.setAnimState(player, 0);
                    }
                    if (keyCode == this.keyCodes[3] && this.court.state[player] == 2) {
                        this.court.setAnimState(player, 0);
                    }
                    if (keyCode == this.keyCodes[11] && this.court.state[player] == 2) {
                        this.court.setAnimState(player, 0);
                    }
                    if (keyCode == this.keyCodes[10] && this.court.state[player] == 3) {
                        this.court.setAnimState(player, 0);
                    }
                    // keyCodes[4] release: speed grows with charge from 40 up to 40 + 70 = 110 at
                    // charge 30, and the angle is taken from the ball relative to the player.
                    if (keyCode == this.keyCodes[4]) {
                        final byte classifyDistance;
                        if ((classifyDistance = this.court.classifyDistance(this.court.positions[player][0], this.court.positions[player][1])) == -1) {
                            return;
                        }
                        this.court.setAnimState(player, classifyDistance);
                        this.court.cooldown[player] = 3;
                        this.court.speedX[player] = (short)(40 + this.charge * 70 / 30);
                        this.court.shotAngle[player] = this.ball.calcAngle(this.court.positions[player][0]);
                        // player is 0 or 1, so player >> 1 is always 0 and team 0's side sets the
                        // direction: 1 when it plays on the negative side.
                        if (this.court.sideSign[player >> 1] < 0) {
                            this.court.launchDir[player] = 1;
                        }
                        else {
                            this.court.launchDir[player] = -1;
                        }
                        this.charge = 0;
                    }
                    if (keyCode == this.keyCodes[6]) {
                        byte classifyDistance2;
                        if ((classifyDistance2 = this.court.classifyDistance(this.court.positions[player][0], this.court.positions[player][1])) == -1) {
                            return;
                        }
                        this.court.setAnimState(player, classifyDistance2);
                        this.court.cooldown[player] = 1;
                        // keyCodes[6] release: speed 30 plus charge, so from 30 up to 60.
                        this.court.speedX[player] = (short)(byte)(30 + 30 * this.charge / 30);
                        this.court.shotAngle[player] = (byte)this.court.stepOffsets[this.court.state[player]][0];
                        if (this.court.sideSign[player >> 1] < 0) {
                            this.court.launchDir[player] = 1;
                        }
                        else {
                            this.court.launchDir[player] = -1;
                        }
                        // Angles past 90 are mirrored and the direction flipped, so 120 becomes 60
                        // going the other way.
                        if (this.court.shotAngle[player] > 90) {
                            this.court.shotAngle[player] = (byte)(180 - this.court.shotAngle[player]);
                            this.court.launchDir[player] = (byte)(-this.court.launchDir[player]);
                        }
                        this.charge = 0;
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public final synchronized void update() {
        try {
            switch (this.state) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 18: {
                    // After a point: toggle the stands frame every 8 ticks, let the ball settle,
                    // and stop any walking player (states 2 and 3) while physics still runs.
                    if (--this.countdown <= 0) {
                        if (this.frame == 1) {
                            this.frame = 0;
                        }
                        else {
                            this.frame = 1;
                        }
                        this.countdown = 8;
                    }
                    this.ball.update();
                    for (int i = 0; i < 4; ++i) {
                        if (this.court.state[i] == 2 || this.court.state[i] == 3) {
                            this.court.state[i] = 0;
                        }
                    }
                    this.court.updatePhysics();
                    this.court.bounds = projectToShorts(this.court.bounds, this.court.positions);
                    // The referee frame chosen by showMessage (3 to 6) is shown until the next
                    // serve.
                    this.zone = this.subState;
                    break;
                }
                case 1: {
                    switch (this.subState) {
                        case 0: {
                            // Serve step 0: while any of keys 12, 0, 4, 5 or 6 is held, charge
                            // rises by 10 per tick up to 120, so 12 ticks fill the meter.
                            // Releasing after some charge moves to aiming.
                            if (!Kernel.instance.isKeyDown(12) && !Kernel.instance.isKeyDown(0) && !Kernel.instance.isKeyDown(4) && !Kernel.instance.isKeyDown(5) && !Kernel.instance.isKeyDown(6)) {
                                if (this.charge > 0) {
                                    this.subState = 1;
                                }
                                break;
                            }
                            this.charge += 10;
                            if (this.charge >= 120) {
                                this.charge = 120;
                            }
                            break;
                        }
                        case 1: {
                            // Step 1: holding a key sweeps aimAngle from 6 in steps of 6 and wraps
                            // to 6 on reaching 90 (84 + 6 = 90 becomes 6). Releasing with an angle
                            // above 6 starts the serve animation for player 0.
                            if (Kernel.instance.isKeyDown(12) || Kernel.instance.isKeyDown(0) || Kernel.instance.isKeyDown(4) || Kernel.instance.isKeyDown(5) || Kernel.instance.isKeyDown(6)) {
                                this.aimAngle += 6;
                                if (this.aimAngle >= 90) {
                                    this.aimAngle = 6;
                                }
                            }
                            else if (this.aimAngle > 6) {
                                if (this.court.sideSign[0] < 0) {
                                    this.court.setAnimState(0, 1);
                                }
                                else {
                                    this.court.setAnimState(0, 16);
                                }
                                this.subState = 2;
                                // countdown now holds the serving player's index (0) for step 2 to
                                // watch.
                                this.countdown = 0;
                            }
                            break;
                        }
                        case 2:
                        case 4: {
                            // Steps 2 and 4 wait until the serving player reaches animation state
                            // 17, then setState(3) launches the ball.
                            if (this.court.state[this.countdown] == 17) {
                                this.setState(3);
                            }
                            break;
                        }
                        case 3: {
                            // Step 3, the opponent's serve: after the delay set by setState(1),
                            // player 3 starts serving and countdown becomes its index for step 4.
                            if (--this.countdown <= 0) {
                                if (this.court.sideSign[1] > 0) {
                                    this.court.setAnimState(3, 16);
                                }
                                else {
                                    this.court.setAnimState(3, 1);
                                }
                                this.countdown = 3;
                                this.subState = 4;
                            }
                            break;
                        }
                    }
                    this.court.updatePhysics();
                    this.court.bounds = projectToShorts(this.court.bounds, this.court.positions);
                    break;
                }
                case 0: {
                    // Any key skips the intro straight to the first set.
                    if (Kernel.instance.keyState > 0) {
                        this.setState(4);
                        return;
                    }
                    if (--this.countdown <= 0) {
                        if (this.frame == 1) {
                            this.frame = 0;
                        }
                        else {
                            this.frame = 1;
                        }
                        this.countdown = 8;
                    }
                    switch (this.subState) {
                        case 0: {
                            // The intro steps run in order: players walk on, greet, and finally
                            // walk to the starting x positions that step 4 clamps them to.
                            if (this.court.positions[0][0] >= -600) {
                                this.court.setAnimState(0, 4);
                                this.court.setAnimState(2, 4);
                                this.subState = 1;
                            }
                            this.court.positions[1][0] -= 25;
                            break;
                        }
                        case 1: {
                            if (this.court.positions[1][0] >= -2200) {
                                this.court.setAnimState(1, 0);
                            }
                            if (this.court.state[0] == 0) {
                                this.court.setAnimState(0, 3);
                                this.court.setAnimState(1, 2);
                                this.subState = 2;
                            }
                            break;
                        }
                        case 2: {
                            if (this.court.positions[1][0] >= -600) {
                                this.court.setAnimState(1, 4);
                                this.court.setAnimState(2, 4);
                                this.subState = 3;
                            }
                            break;
                        }
                        case 3: {
                            if (this.court.state[1] == 0) {
                                this.court.setAnimState(1, 3);
                                this.court.setAnimState(2, 2);
                                this.camOffset = (short)(MatchScreen.camera[0] - this.ball.x);
                                this.subState = 4;
                            }
                            break;
                        }
                        case 4: {
                            // Player 0 arriving at -12300 ends the intro; the others are stopped
                            // and clamped separately, so they may still be walking when state 4
                            // begins.
                            if (this.court.positions[0][0] <= -12300) {
                                this.court.positions[0][0] = -12300;
                                this.court.setAnimState(0, 0);
                                this.setState(4);
                            }
                            if (this.court.positions[1][0] <= -2500) {
                                this.court.setAnimState(1, 0);
                                this.court.positions[1][0] = -2500;
                            }
                            if (this.court.positions[2][0] >= 2500) {
                                this.court.setAnimState(2, 0);
                                this.court.positions[2][0] = 2500;
                            }
                            if (this.court.positions[3][0] >= 7500) {
                                this.court.setAnimState(3, 0);
                                this.court.positions[3][0] = 7500;
                            }
                            break;
                        }
                    }
                    this.court.updatePhysics();
                    this.court.bounds = projectToShorts(this.court.bounds, this.court.positions);
                    break;
                }
                case 3: {
                    // The phase window closes 40 ticks after it opened.
                    if (--this.countdown < 0) {
                        this.phase = 0;
                    }
                    if (Kernel.instance.isKeyDown(8)) {
                        ++this.aimAngle;
                        if (this.aimAngle > 90) {
                            this.aimAngle = 0;
                        }
                    }
                    // Charge only grows after a key started it at 1: 1, 6, 11 and so on up to the
                    // cap of 30, which takes 6 ticks.
                    if (this.charge > 0) {
                        this.charge += 5;
                        if (this.charge >= 30) {
                            this.charge = 30;
                        }
                    }
                    if (Kernel.instance.isKeyDown(9)) {
                        --this.aimAngle;
                        if (this.aimAngle < 0) {
                            this.aimAngle = 90;
                        }
                    }
                    // Physics runs in its own try so a failure there still lets AI, projection and
                    // the ball run this tick.
                    try {
                        this.court.updatePhysics();
                    }
                    catch (Exception ex) {}
                    this.court.updateAiStates();
                    this.court.bounds = projectToShorts(this.court.bounds, this.court.positions);
                    this.ball.update();
                    // The referee frame follows the ball: left of -1000 is 0, right of 1000 is 2,
                    // between is 1.
                    if (this.ball.x < -1000) {
                        this.zone = 0;
                        break;
                    }
                    if (this.ball.x > 1000) {
                        this.zone = 2;
                        break;
                    }
                    this.zone = 1;
                    break;
                }
                case 4: {
                    // Before a serve, any key starts it.
                    if (Kernel.instance.keyState > 0) {
                        this.setState(1);
                    }
                    this.court.bounds = projectToShorts(this.court.bounds, this.court.positions);
                    this.ball.update();
                    break;
                }
                case 17: {
                    this.court.updatePhysics();
                    this.court.bounds = projectToShorts(this.court.bounds, this.court.positions);
                    // Between sets, the walk ends when player 0 has passed 8000 units toward the
                    // side it is walking to.
                    if ((this.court.positions[0][0] < -8000 && this.court.state[0] == 3) || (this.court.positions[0][0] > 8000 && this.court.state[0] == 2)) {
                        this.setState(4);
                    }
                    break;
                }
            }
            // Camera follows the action
            switch (this.state) {
                case 0: {
                    if (this.subState == 0) {
                        // During the walk-on the camera tracks player 0, 750 units behind it.
                        MatchScreen.camera[0] = this.court.positions[0][0] - 750;
                    }
                    if (this.subState == 4) {
                        if (this.camOffset > 0) {
                            // Only a positive offset shrinks, by 1/32 per tick, so 3200 becomes
                            // 3100; a negative offset stays as it is.
                            this.camOffset -= this.camOffset >> 5;
                        }
                        MatchScreen.camera[0] = this.ball.x + this.camOffset;
                    }
                    break;
                }
                case 1:
                case 3:
                case 4: {
                    // The camera leads the ball by camOffset, which slides 100 per tick toward the
                    // ball's direction and stops at plus or minus 2000.
                    MatchScreen.camera[0] = this.ball.x + this.camOffset;
                    if (this.ball.dir > 0) {
                        this.camOffset += 100;
                        if (this.camOffset > 2000) {
                            this.camOffset = 2000;
                        }
                        break;
                    }
                    else {
                        this.camOffset -= 100;
                        if (this.camOffset < -2000) {
                            this.camOffset = -2000;
                        }
                        break;
                    }
                }
                case 17:
                case 5:
                case 6:
                case 7:
                case 8: {
                    // After a point, and between sets, the camera drifts back toward 0 by 1/32 of
                    // its position per tick.
                    MatchScreen.camera[0] -= MatchScreen.camera[0] >> 5;
                    break;
                }
                case 18: {
                    byte player;
                    // The camera follows the first player found in animation state 18.
                    for (player = 0; player < 4 && this.court.state[player] != 18; ++player) {}
                    MatchScreen.camera[0] = this.court.positions[player][0] + this.camOffset;
                    if (this.ball.dir > 0) {
                        this.camOffset += 100;
                        if (this.camOffset > 2000) {
                            this.camOffset = 2000;
                        }
                        break;
                    }
                    else {
                        this.camOffset -= 100;
                        if (this.camOffset < -2000) {
                            this.camOffset = -2000;
                        }
                        break;
                    }
                }
            }
            // The clamp keeps the camera within the ends of the field.
            if (MatchScreen.camera[0] < -9700) {
                MatchScreen.camera[0] = -9700;
            }
            if (MatchScreen.camera[0] > 9700) {
                MatchScreen.camera[0] = 9700;
            }
            // Only x changes with the camera, so the cheaper projection is enough here.
            this.screenA = projectPoints(this.screenA, this.worldA);
            this.screenB = projectPoints(this.screenB, this.worldB);
            this.screenC = projectPoints(this.screenC, this.worldC);
        }
        catch (Exception ex2) {}
    }

    @Override
    public final synchronized void paint(final Painter painter) {
        try {
            this.screenWidth = SystemInfo.getScreenWidth();
            switch (this.state) {
                case 0: {
                    painter.drawImage(this.backdrop, this.centerX, this.hudY, 20);
                    painter.drawImage(this.bar, this.screenWidth >> 1, this.statusY, 17);
                    this.drawMessage(painter);
                    this.drawField(painter);
                    return;
                }
                case 1: {
                    painter.drawImage(this.backdrop, this.centerX, this.hudY, 20);
                    painter.drawImage(this.bar, this.screenWidth >> 1, this.statusY, 17);
                    this.drawScore(painter);
                    this.drawField(painter);
                    // The serve meter is shown only during the player's own serve steps 0 to 2,
                    // mirrored for the side team 0 plays on.
                    if (this.subState < 3) {
                        final short markerY = (short)(this.ball.y - this.markers[1].getHeight() + 10);
                        short markerX;
                        int anchor;
                        int step;
                        if (this.court.sideSign[0] < 0) {
                            markerX = (short)(this.ball.drawX + 15);
                            anchor = 20;
                            step = 1;
                        }
                        else {
                            markerX = (short)(this.ball.drawX - 15);
                            anchor = 24;
                            step = -1;
                        }
                        painter.drawImage(this.markers[1], markerX, markerY, anchor);
                        short arcY;
                        if (this.court.sideSign[0] < 0) {
                            // The clip shows 45 * charge / 120 px of the power strip: charge 120
                            // shows 45 px and 60 shows 22 px. The wide clip is then restored.
                            painter.setClip(markerX + step * 21, markerY + 2, 45 * this.charge / 120, 20);
                            painter.drawImage(this.markers[2], markerX + 21, markerY + 2, 20);
                            painter.setClip(-120, -horizonY, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
                            arcY = (short)(markerY - this.markers[0].getHeight());
                            painter.drawImage(this.markers[0], markerX, arcY, anchor);
                        }
                        else {
                            final byte powerWidth = (byte)(45 * this.charge / 120);
                            painter.setClip(markerX - this.markers[1].getWidth() + 21, markerY + 2, powerWidth, 20);
                            painter.drawImage(this.markers[2], markerX - this.markers[1].getWidth() + 21, markerY + 2, 20);
                            painter.setClip(-120, -horizonY, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
                            arcY = (short)(markerY - this.markers[0].getHeight());
                            painter.drawImage(this.markers[3], markerX, arcY, anchor);
                        }
                        // Once aiming starts, a red arc sweeps aimAngle degrees, starting at 0 on
                        // one side and ending at 180 on the other.
                        if (this.subState > 0) {
                            painter.setColor(0xff0000);
                            if (this.court.sideSign[0] < 0) {
                                painter.fillArc(markerX - 19, arcY + 10, 50, 50, 0, this.aimAngle);
                                return;
                            }
                            painter.fillArc(markerX - 30, arcY + 10, 50, 50, 180 - this.aimAngle, this.aimAngle);
                        }
                        return;
                    }
                    return;
                }
                case 3:
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 17:
                case 18: {
                    painter.drawImage(this.backdrop, this.centerX, this.hudY, 20);
                    painter.drawImage(this.bar, this.screenWidth >> 1, this.statusY, 17);
                    this.drawMessage(painter);
                    this.drawScore(painter);
                    this.drawField(painter);
                    return;
                }
                case 9:
                case 14:
                case 16: {
                    try {
                        if (this.mascot != null) {
                            painter.drawImage(this.mascot, SystemInfo.getScreenWidth(), this.statusY - this.mascot.getHeight(), 24);
                        }
                        painter.drawImage(this.backdrop, this.centerX, this.hudY, 20);
                        this.drawMessage(painter);
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                // State 11 draws the HUD once and immediately restores the saved state, then still
                // draws the field below.
                case 11: {
                    painter.drawImage(this.bar, this.screenWidth >> 1, this.statusY, 17);
                    painter.drawImage(this.backdrop, this.centerX, this.hudY, 20);
                    this.drawScore(painter);
                    painter.setClip(-120, -horizonY, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
                    this.setState(12);
                    break;
                }
                default:
                    return;
            }
            // Rally drawing: status bar and field, plus a charge bar above the leading player
            // while a charge is active.
            painter.drawImage(this.bar, this.screenWidth >> 1, this.statusY, 17);
            this.drawField(painter);
            if (this.charge > 0) {
                painter.setColor(0x0000ff);
                // bounds holds projected screen positions from projectToShorts; the bar sits 15 px
                // left of and 70 px above the leader.
                int barX = this.court.bounds[this.court.leaders[0]][0] - 15;
                int barY = this.court.bounds[this.court.leaders[0]][1] - 70;
                painter.fillRect(barX, barY, 34, 6);
                // The post-increments pass the old values to setClip and the new ones to
                // drawImage, so the image lands 1 px inside a clip that reveals charge px (up to
                // 30) of the 34-px box.
                painter.setClip(barX++, barY++, this.charge, 5);
                painter.drawImage(this.markers[2], barX, barY, 20);
            }
        }
        catch (Exception ex3) {}
    }

    /**
     * Draws both set scores as two-digit numbers and one pip per set won on each side.
     */
    private void drawScore(final Painter painter) {
        String s = "";
        String s2 = "";
        // Scores below 10 get a leading zero, so 7 is drawn as "07".
        if (this.scores[0] < 10) {
            s = "0";
        }
        if (this.scores[1] < 10) {
            s2 = "0";
        }
        final String string = s + this.scores[0];
        final String string2 = s2 + this.scores[1];
        this.drawText(painter, string, false, this.centerX + 12, 21 + this.hudY, 34, 24);
        this.drawText(painter, string2, false, this.centerX + 192, 21 + this.hudY, 34, 24);
        painter.setClip(0, 0, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
        for (int i = 0; i < this.wins[0]; ++i) {
            painter.drawImage(this.pixel, this.centerX + 58 + 4 * i, 42 + this.hudY, 20);
        }
        for (int j = 0; j < this.wins[1]; ++j) {
            painter.drawImage(this.pixel, this.centerX + 172 + 4 * j, 42 + this.hudY, 20);
        }
    }

    private void drawReferee(final Painter painter) {
        // The clip shows only the zone's slice of the referee strip: zone 5 is 131 - 101 = 30 px
        // wide and starts 20 px left of the far post point.
        final byte segmentWidth = (byte)(this.segmentStarts[this.zone + 1] - this.segmentStarts[this.zone]);
        final int x = this.screenC[1][0];
        final int y = this.screenC[1][1];
        painter.drawImage(this.farPost, x, y, 17);
        final int clipX = x - this.segmentOffsets[this.zone];
        final int clipY = y - 18;
        painter.setClip(clipX, clipY, segmentWidth, 18);
        // Shifting the strip left by the slice start lines that slice up with the clip.
        painter.drawImage(this.referee, clipX - this.segmentStarts[this.zone], clipY, 20);
    }

    private void drawMessage(final Painter painter) {
        // Scrolls the message one column per paint; when drawText reports that the first character
        // has fully left the box, the string is rotated by one character ("ABC" becomes "BCA") and
        // the column count restarts.
        ++this.timer;
        if (this.timer > 0) {
            this.timer = 0;
            ++this.scrollIndex;
            if (this.scrollWrap == 1) {
                this.message = this.message.substring(1) + this.message.substring(0, 1);
                this.scrollIndex = 0;
                this.scrollWrap = 0;
            }
        }
        this.drawText(painter, this.message, true, this.centerX + 60, 8 + this.hudY, 119, 24);
    }

    private void drawField(final Painter painter) {
        // Paints the playfield above the HUD in back-to-front order: sky, crowd, stands, boards,
        // court lines, net, referee, ball shadow, players, ball and finally the near post.
        painter.setClip(0, 0, SystemInfo.getScreenWidth(), this.hudY);
        painter.setColor(0x0f79fc);
        // Blue sky from the top down to the fence row; fenceY is relative to the origin, so
        // horizonY is added.
        painter.fillRect(0, 0, SystemInfo.getScreenWidth(), this.fenceY + MatchScreen.horizonY);
        painter.setColor(0xffffff);
        // From here on (0, 0) is 120 px right of the left edge on the horizon, which is why the
        // later full-screen clips start at -120 and -horizonY.
        painter.translate(120, MatchScreen.horizonY);
        this.drawCrowd(painter);
        drawTiled(painter, this.stands[this.frame], App.game.screenC[2][0], this.crowdY, (short)65);
        drawTiled(painter, this.boardTile, App.game.screenA[1][0], this.topY, (short)65);
        drawCourtLines(painter);
        this.drawNet(painter);
        painter.setClip(-120, -MatchScreen.horizonY, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
        this.drawReferee(painter);
        painter.setClip(-120, -MatchScreen.horizonY, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
        // A green mark is drawn at the court's y under the ball while the ball is in state 1.
        if (this.ball.state == 1) {
            painter.setColor(0x00ff00);
            painter.fillRect(this.ball.screenX, this.court.drawY + 4, 20, 2);
        }
        this.court.render(painter);
        // Ball and post are clipped to stop above the status bar.
        painter.setClip(-120, -MatchScreen.horizonY, SystemInfo.getScreenWidth(), this.statusY);
        this.ball.draw(painter);
        painter.setClip(-120, -MatchScreen.horizonY, SystemInfo.getScreenWidth(), this.statusY);
        painter.setColor(0);
        this.drawNetPost(painter);
    }

    /**
     * Performs the entry actions for state n, then stores it. Cases 10 and 12 return without
     * storing: pausing keeps the state, and resuming restores it directly.
     */
    public final void setState(final int n) {
        // Every transition restarts the stands animation frame.
        this.frame = 0;
        switch (n) {
            // Start of a set: scores cleared, the set's title message built, and the teams placed.
            // An odd textIndex gives starting positions mirrored left to right and half 1.
            case 4: {
                ++this.textIndex;
                this.scores[1] = (this.scores[0] = 0);
                Kernel.instance.keyState = 0;
                this.message = "    " + this.texts[this.textIndex] + " " + this.texts[5];
                this.scrollIndex = 0;
                if ((this.textIndex & 0x1) > 0) {
                    this.court.setup(7500, 2500, -2500, -12300);
                    this.half = 1;
                }
                else {
                    this.court.setup(-12300, -2500, 2500, 7500);
                    this.half = 0;
                }
                this.ball.init(-10100);
                // With camera = ball.x + camOffset, this offset leaves the camera where it is, so
                // it does not jump when the ball is reset.
                this.camOffset = (short)(MatchScreen.camera[0] - this.ball.x);
                this.court.state[1] = (this.court.state[0] = 0);
                break;
            }
            case 2: {
                // Back to the info screen; the order is cleared and stage set to -1, so the next
                // setState(13) draws a new order.
                App.info.state = 2;
                Kernel.instance.setScreen(App.info);
                this.order = null;
                this.stage = -1;
                break;
            }
            case 0: {
                try {
                    // New match: rank recomputed, sets reset and the camera placed at its left
                    // limit for the intro walk-on.
                    this.updateRank();
                    this.wins = new byte[] { 0, 0 };
                    this.textIndex = -1;
                    Kernel.instance.keyState = 0;
                    MatchScreen.camera[0] = -9700;
                    this.scrollIndex = 0;
                    this.layoutHud();
                    Kernel.instance.setScreen(App.game);
                    this.court.setup(-14000, -14100, 500, 3000);
                    this.ball.init(-10100);
                    this.court.setAnimState(0, 2);
                    this.court.setAnimState(1, 2);
                    this.subState = 0;
                    this.side = 0;
                    this.sway = 3;
                    this.swayStep = 0;
                    this.swayTimer = 150;
                    // The message needs order and stage to be valid; an exception here is printed
                    // and the remaining setup in this block is skipped.
                    this.message = "     " + this.texts[21] + " " + this.texts[22] + " " + this.countries[this.order[this.stage]];
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case 15: {
                // Zeroing roundCount before saving stores 0 and fills all 14 order slots with -1,
                // since no index is below -1.
                this.roundCount = 0;
                this.saveState();
                this.canResume = false;
                App.menu.cursor = 0;
                Kernel.instance.setScreen(App.menu);
                break;
            }
            case 9: {
                // Winning the match loads the mascot image that paint shows in states 9, 14 and
                // 16.
                if (this.wins[0] > this.wins[1]) {
                    this.message = "    " + this.texts[13] + "    " + this.texts[17] + " " + this.texts[22] + " " + this.countries[this.order[this.stage]];
                    try {
                        this.mascot = GameImage.fromResource("/chica.png");
                    }
                    catch (Exception ex2) {}
                }
                else {
                    this.message = "  " + this.texts[19] + "    " + this.texts[20];
                }
                this.scrollIndex = 0;
                break;
            }
            case 1: {
                System.gc();
                // A serve starts with the whistle when sound is on, clears the meter and sets the
                // first aim to 6.
                if (App.menu.soundOn && this.whistleSound != null) {
                    Kernel.playPlayer(this.whistleSound, 1);
                }
                this.inPlay = true;
                Kernel.instance.keyState = 0;
                this.message = "        ";
                this.scrollIndex = 0;
                this.camOffset = 0;
                this.charge = 0;
                this.aimAngle = 6;
                // Half 0 is the player's serve from step 0, placed on team 0's side. leftKey and
                // rightKey are set only in two of the four branches; the others keep their earlier
                // values.
                if (this.half == 0) {
                    if (this.court.sideSign[0] < 0) {
                        this.court.setup(-12300, -2500, 2500, 7500);
                        this.ball.init(-10100);
                        this.rightKey = this.keyCodes[2];
                        this.leftKey = this.keyCodes[3];
                    }
                    else {
                        this.court.setup(11800, 2500, -2500, -7500);
                        this.ball.init(10100);
                    }
                    this.half = 1;
                    this.subState = 0;
                }
                else {
                    if (this.court.sideSign[0] < 0) {
                        this.court.setup(-7500, -2500, 2500, 11800);
                        this.ball.init(10100);
                    }
                    else {
                        this.leftKey = this.keyCodes[2];
                        this.rightKey = this.keyCodes[3];
                        this.court.setup(7500, 2500, -2500, -12300);
                        this.ball.init(-10100);
                    }
                    this.half = 0;
                    // Half 1 is the opponent's serve from step 3: after planDropShot(3), the aim
                    // and power come from the court's values for player 3.
                    this.subState = 3;
                    this.court.planDropShot(3);
                    // Small time-based variation of the opponent's serve
                    final byte jitter = (byte)(System.currentTimeMillis() & 0xFL);
                    // For example shotAngle 40 and jitter 7 give an aim of 52, and speedX 100
                    // gives a power of 100 - 14 = 86.
                    this.aimAngle = (byte)(this.court.shotAngle[3] + jitter + 5);
                    this.charge = (short)(this.court.speedX[3] - (jitter << 1));
                    this.countdown = 30;
                }
                // All four players start the serve standing.
                this.court.state[3] = 0;
                this.court.state[2] = 0;
                this.court.state[1] = 0;
                this.court.state[0] = 0;
                break;
            }
            case 3: {
                Kernel.instance.keyState = 0;
                this.message = null;
                // The ball is launched against its current direction with the serve's power and
                // angle; clearing charge keeps the rally's charge bar hidden.
                this.ball.launch(this.charge, this.aimAngle, (byte)(-this.ball.dir));
                this.charge = 0;
                break;
            }
            case 8: {
                System.gc();
                // State 8: when the ball's x has the same sign as team 0's side, team 0 gets the
                // point, otherwise team 1. State 18 uses the opposite rule.
                final int team = (this.ball.x < 0 && this.court.sideSign[0] < 0) || (this.ball.x > 0 && this.court.sideSign[0] > 0) ? 0 : 1;
                this.showMessage("", team);
                break;
            }
            case 18: {
                System.gc();
                final int team = (this.ball.x < 0 && this.court.sideSign[0] < 0) || (this.ball.x > 0 && this.court.sideSign[0] > 0) ? 1 : 0;
                this.showMessage("", team);
                break;
            }
            case 7: {
                System.gc();
                int team = 0;
                try {
                    this.message = "";
                    // Within plus or minus 10000 the ball's side decides as in state 18; beyond it
                    // the out text is used, and team 1 scores if player 0 or 1 touched the ball
                    // last.
                    if (this.ball.x >= -10000 && this.ball.x <= 10000) {
                        this.message = "  ";
                        team = (((this.ball.x < 0 && this.court.sideSign[0] < 0) || (this.ball.x > 0 && this.court.sideSign[0] > 0)) ? 1 : 0);
                    }
                    else {
                        this.message = "   " + this.texts[6];
                        team = ((this.court.lastPlayer <= 1) ? 1 : 0);
                    }
                }
                catch (Exception ex3) {}
                this.showMessage(this.message, team);
                break;
            }
            case 5: {
                System.gc();
                // States 5 and 6 give the point by the side recorded in endRally, with different
                // texts.
                this.showMessage("   " + this.texts[10], (this.side == 1) ? 0 : 1);
                break;
            }
            case 6: {
                System.gc();
                this.showMessage(this.texts[11] + "    ", (this.side == 1) ? 0 : 1);
                break;
            }
            case 17: {
                this.message = "  " + this.texts[23];
                // Between sets the players walk off: toward the side team 0 plays on via states 2
                // and 3, mirrored for the other side.
                if (this.court.sideSign[0] < 0) {
                    this.court.setAnimState(0, 2);
                    this.court.setAnimState(1, 2);
                    this.court.setAnimState(2, 3);
                    this.court.setAnimState(3, 3);
                    break;
                }
                this.court.setAnimState(0, 3);
                this.court.setAnimState(1, 3);
                this.court.setAnimState(2, 2);
                this.court.setAnimState(3, 2);
                break;
            }
            case 11: {
                Kernel.instance.setScreen(App.game);
                break;
            }
            case 16: {
                App.info.setState((byte)4);
                Kernel.instance.setScreen(App.info);
                this.canResume = false;
                break;
            }
            case 13: {
                // Next opponent; reaching stage 0 draws a new order of roundCount - 1 teams.
                ++this.stage;
                if (this.stage == 0) {
                    this.shuffleOrder(this.roundCount);
                }
                App.info.setState((byte) 3);
                break;
            }
            case 14: {
                // A tie counts as a set for team 1, since only a strictly higher score wins it for
                // team 0.
                if (this.scores[0] > this.scores[1]) {
                    this.message = "    " + this.texts[14] + " " + this.texts[15];
                    ++this.wins[0];
                }
                else {
                    this.message = "    " + this.texts[19] + " " + this.texts[15];
                    ++this.wins[1];
                }
                break;
            }
            case 12: {
                this.state = this.savedState;
                return;
            }
            case 10: {
                this.canResume = true;
                // The current state is kept for setState(12), and the menu opens with its cursor
                // on entry 2.
                this.savedState = this.state;
                App.menu.cursor = 2;
                Kernel.instance.setScreen(App.menu);
                return;
            }
        }
        this.state = (byte)n;
    }

    /**
     * Awards a point to the given team, blows the whistle and builds the message, then picks the
     * referee frame (subState 3 to 6) from that team's side and the ball's x. For example, if team
     * 0 plays on the negative side and the ball lands at positive x, the frame is 4.
     */
    private void showMessage(final String message, final int team) {
        if (App.menu.soundOn && this.whistleSound != null) {
            Kernel.playPlayer(this.whistleSound, 1);
        }
        this.message = message + " ";
        if (team == 0) {
            ++this.scores[0];
            this.message += this.texts[7] + " " + this.texts[8];
            if (this.court.sideSign[0] < 0) {
                if (this.ball.x > 0) {
                    this.subState = 4;
                }
                else {
                    this.subState = 5;
                }
            }
            else if (this.ball.x < 0) {
                this.subState = 3;
            }
            else {
                this.subState = 6;
            }
        }
        else {
            ++this.scores[1];
            this.message += this.texts[7] + " " + this.texts[9];
            if (this.court.sideSign[1] < 0) {
                if (this.ball.x > 0) {
                    this.subState = 4;
                }
                else {
                    this.subState = 5;
                }
            }
            else if (this.ball.x < 0) {
                this.subState = 3;
            }
            else {
                this.subState = 6;
            }
        }
        this.scrollIndex = 0;
    }

    // Perspective projection of the x coordinate only
    private static int[][] projectPoints(final int[][] array, final int[][] array2) {
        for (byte b = 0; b < 4; ++b) {
            // Subtraction binds before the shift: a corner at x -15000 and z 35000 with the camera
            // at -1000 gives (-14000 * 1024) / 35000, which is -409 after integer truncation.
            array[b][0] = (array2[b][0] - MatchScreen.camera[0] << 10) / array2[b][2];
        }
        return array;
    }

    /**
     * Projects x as projectPoints does, plus y as height below the camera: world y 0 with
     * camera[1] 1700 and z 35000 gives 1740800 / 35000, which is 49.
     */
    private static int[][] projectPointsFull(final int[][] array, final int[][] array2) {
        for (byte b = 0; b < 4; ++b) {
            array[b][0] = (array2[b][0] - MatchScreen.camera[0] << 10) / array2[b][2];
            array[b][1] = (MatchScreen.camera[1] - array2[b][1] << 10) / array2[b][2];
        }
        return array;
    }

    /**
     * Projects the first four points into short screen coordinates; results are cast to short, so
     * each projected value should fit from -32768 to 32767.
     */
    public static short[][] projectToShorts(final short[][] array, final int[][] array2) {
        for (byte b = 0; b < 4; ++b) {
            array[b][0] = (short)((array2[b][0] - MatchScreen.camera[0] << 10) / array2[b][2]);
            array[b][1] = (short)((MatchScreen.camera[1] - array2[b][1] << 10) / array2[b][2]);
        }
        return array;
    }

    private void drawNetPost(final Painter painter) {
        try {
            // Horizontal distance between the near and far post points, as a byte; its sign
            // decides whether the clip spans right or left of the far point, so the red marker
            // shows only between the posts.
            final byte b = (byte)(App.game.screenC[0][0] - App.game.screenC[1][0]);
            if (b > 0) {
                painter.setClip(App.game.screenC[1][0], App.game.screenC[1][1] - 10, b, 40);
            }
            else {
                painter.setClip(App.game.screenC[1][0] + b, App.game.screenC[0][1] - 10, -b, 40);
            }
            painter.drawImage(this.redMarker, App.game.screenC[0][0], App.game.screenC[0][1], 17);
            painter.setClip(-120, -MatchScreen.horizonY, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
            painter.drawImage(this.nearPost, App.game.screenC[0][0], App.game.screenC[0][1], 17);
        }
        catch (Exception ex) {}
    }

    /**
     * Outlines the projected court rectangle, drawing three of its four edges twice with a 1 px
     * offset to thicken them.
     */
    private static void drawCourtLines(final Painter painter) {
        final int[][] screenB = App.game.screenB;
        painter.drawLine(screenB[0][0], screenB[0][1], screenB[1][0], screenB[1][1]);
        painter.drawLine(screenB[0][0] + 1, screenB[0][1], screenB[1][0], screenB[1][1] + 1);
        painter.drawLine(screenB[1][0], screenB[1][1], screenB[2][0], screenB[2][1]);
        painter.drawLine(screenB[2][0], screenB[2][1], screenB[3][0], screenB[3][1]);
        painter.drawLine(screenB[2][0] + 1, screenB[2][1], screenB[3][0], screenB[3][1] + 1);
        painter.drawLine(screenB[0][0], screenB[0][1], screenB[3][0], screenB[3][1]);
        painter.drawLine(screenB[0][0], screenB[0][1] + 1, screenB[3][0], screenB[3][1] + 1);
    }

    private static void drawTiled(final Painter painter, final GameImage image, final int offset, final int y, final short tileWidth) {
        // Java's remainder keeps the sign, so offset -100 with tile width 65 gives -35 and a first
        // tile at -155; tiles repeat until they pass the screen width.
        int x = offset % tileWidth - 120;
        final int width = SystemInfo.getScreenWidth();
        for (; x < width; x += tileWidth) {
            painter.drawImage(image, x, y, 20);
        }
    }

    private void drawNet(final Painter painter) {
        // The net repeats every 75 px from the board row's offset; each column draws the swaying
        // net tile between two fixed strips.
        int x = App.game.screenA[1][0] % 75 - 120;
        final int width = SystemInfo.getScreenWidth();
        painter.setClip(-120, this.boardY, width, 24);
        for (; x < width; x += 75) {
            painter.drawImage(this.netTile, x, this.boardY + this.sway, 20);
            painter.drawImage(this.netStrip, x, this.boardY, 20);
            painter.drawImage(this.netStrip, x, this.boardY + 21, 20);
        }
        this.sway += this.swayStep;
        // The sway stops at each rest point (3, -15, -33, -51, 18 apart) and remembers its step.
        if ((this.sway == 3 || this.sway == -15 || this.sway == -33 || this.sway == -51) && this.swayStep != 0) {
            this.savedSwayStep = this.swayStep;
            this.swayStep = 0;
        }
        // After 150 paints the sway resumes with the remembered step, reversing at either end:
        // downward from 3 and upward from -51.
        if (--this.swayTimer <= 0) {
            this.swayStep = this.savedSwayStep;
            if (this.sway == 3) {
                this.swayStep = -1;
            }
            if (this.sway == -51) {
                this.swayStep = 1;
            }
            this.swayTimer = 150;
        }
    }

    private void drawCrowd(final Painter painter) {
        // Draws fence tiles and two crowd figures per 65 px tile. Each figure shows one 15-px row
        // of the animation strip through a clip.
        int x = App.game.screenC[3][0] % 65 - 120;
        final int width = SystemInfo.getScreenWidth();
        final int height = SystemInfo.getScreenHeight();
        // The starting row comes from waveFrames and each tile uses the next row (0, 1, 2, then 0
        // again), so neighbouring tiles are out of step and the crowd appears to wave.
        byte row = this.waveFrames[this.waveIndex];
        for (; x < width; x += 65) {
            painter.setClip(-120, -MatchScreen.horizonY, width, height);
            painter.drawImage(this.fence, x, this.fenceY, 20);
            final int clipY = this.fenceY + 10;
            painter.setClip(-120, clipY, width, 15);
            // Both figures in one tile share this y, computed before row is advanced.
            final int y = clipY - row * 15;
            painter.drawImage(this.animation, x + 16, y, 20);
            if (row++ >= 2) {
                row = 0;
            }
            painter.drawImage(this.animation, x + 49, y, 20);
        }
        // The wave moves on one row every 2 paints.
        if (--this.waveTimer <= 0) {
            this.waveTimer = 2;
            ++this.waveIndex;
            if (this.waveIndex >= this.waveFrames.length) {
                this.waveIndex = 0;
            }
        }
        painter.setClip(-120, -MatchScreen.horizonY, width, height);
    }

    /**
     * Draws text in 5x5 block glyphs made of 5-px squares inside a clipped box. The text repeats
     * from its start until x passes the right edge. An empty string or a character outside the
     * table throws, which is swallowed and ends drawing.
     */
    private void drawText(final Painter painter, final String text, final boolean scrolling, final int left, final int top, final int width, final int height) {
        try {
            int x = left;
            int y = top;
            final int right = x + width;
            painter.setClip(x, y, width, height);
            byte index = 0;
            byte column = 0;
            // A scrolling text skips the first scrollIndex columns of its first character.
            if (scrolling) {
                column = this.scrollIndex;
            }
            final byte length = (byte)text.length();
            while (true) {
                char ch = text.charAt(index);
                int minColumns = -1;
                // Digits and space are all at or below '9'; digits are kept at least 3 columns
                // wide even when those columns are blank.
                if (ch <= '9') {
                    minColumns = 3;
                    if (ch == ' ') {
                        if (scrolling & column == 2 && index == 0 && x == left) {
                            this.scrollWrap = 1;
                        }
                        // A space is (3 - column) * 4 px wide, 12 px normally; reaching the first
                        // character's column 2 while scrolling means it has left the box, so the
                        // wrap flag is raised.
                        x += 3 - column << 2;
                        if (++index == length) {
                            index = 0;
                        }
                        column = 0;
                        continue;
                    }
                    // digits are stored after the letters in the glyph table
                    ch += 43;
                }
                // Letters index from 'A' at 0, and a digit '0' becomes 48 + 43 = 91, so 91 - 65
                // gives index 26. Each entry holds five 5-bit columns, with the lowest bit as the
                // top pixel, and the shift drops the columns already scrolled.
                int bits = this.glyphBits[ch - 65] >> column * 5;
                byte col = column;
                while (col < 5) {
                    int py = top;
                    // A glyph ends at its first empty column past its minimum width, which also
                    // serves as a 5 px gap.
                    if ((bits & 0x1F) != 0 || col < minColumns) {
                        for (byte pixel = 0; pixel < 5; ++pixel) {
                            if ((bits & 0x1) > 0) {
                                painter.drawImage(this.pixel, x, py, 20);
                            }
                            bits >>= 1;
                            py += 5;
                        }
                        x += 5;
                        // Drawing stops as soon as a column passes the right edge of the box.
                        if (x > right) {
                            return;
                        }
                        col++;
                        continue;
                    }
                    // An empty column reached on the first character at the box's left edge means
                    // it has scrolled out fully.
                    if (scrolling && index == 0 && x == left) {
                        this.scrollWrap = 1;
                    }
                    x += 5;
                    break;
                }
                if (++index == length) {
                    index = 0;
                }
                // A glyph that fills all 5 columns gets its 5 px gap added here instead.
                if (col == 5) {
                    if (scrolling && column == 5) {
                        this.scrollWrap = 1;
                    }
                    x += 5;
                }
                column = 0;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Ends a rally. If the court reports a shot in progress, it goes straight to state 8.
     * Otherwise it records in side which team the ending direction points to, for states 5 and 6
     * to score, and resets the hit counts and the court's phase table.
     */
    public final void endRally(final int direction) {
        this.inPlay = false;
        if (this.court.shooting) {
            this.setState(8);
            return;
        }
        // side is 0 when the direction's sign matches team 0's side (a direction of 0 counts as
        // positive), and 1 otherwise.
        if (direction < 0) {
            if (this.court.sideSign[0] < 0) {
                this.side = 0;
            }
            else {
                this.side = 1;
            }
        }
        else if (this.court.sideSign[0] > 0) {
            this.side = 0;
        }
        else {
            this.side = 1;
        }
        this.court.hitCount[1] = 0;
        this.court.hitCount[0] = 0;
        this.court.initPhaseTable();
        this.pendingMove = 0;
    }

    // Picks count - 1 random opponents, never the player's own team
    private void shuffleOrder(int count) {
        // The pool holds the 15 indices other than ownIndex, so count can be at most 16.
        count--;
        final Vector<Integer> vector = new Vector<>();
        final Random random = new Random();
        this.order = new byte[count];
        for (int i = 0; i < 16; i++) {
            if (i != this.ownIndex) {
                vector.addElement(i);
            }
        }
        for (int i = 0; i < count; i++) {
            byte pick;
            // A random 0 to 15 is brought into range by subtracting the pool size: with 10 left,
            // 13 becomes 3. The pick is removed so no team repeats.
            for (pick = (byte)(random.nextInt() & 0xf); pick >= vector.size(); pick -= vector.size()) {}
            final Integer integer = vector.elementAt(pick);
            this.order[i] = integer.byteValue();
            vector.removeElementAt(pick);
        }
    }

    /**
     * Writes a single 26-byte row: sound flag (0 on, 1 off), roundCount, stage, ownIndex, 14 order
     * slots, both scores, both win counts, half, team 0's side, level and setsToWin. Any failure
     * is swallowed and nothing is reported.
     */
    public final void saveState() {
        try {
            final byte[][] array = { new byte[26] };
            if (App.menu.soundOn) {
                array[0][0] = 0;
            }
            else {
                array[0][0] = 1;
            }
            array[0][1] = this.roundCount;
            array[0][2] = this.stage;
            array[0][3] = this.ownIndex;
            // Order slots 4 to 17 hold order[i] while i < roundCount - 1 and -1 after that; with
            // roundCount 4, slots 4 to 6 hold the order and 7 to 17 hold -1.
            for (int i = 0; i < 14; ++i) {
                if (i < this.roundCount - 1) {
                    array[0][i + 4] = this.order[i];
                }
                else {
                    array[0][i + 4] = -1;
                }
            }
            array[0][18] = this.scores[0];
            array[0][19] = this.scores[1];
            array[0][20] = this.wins[0];
            array[0][21] = this.wins[1];
            array[0][22] = this.half;
            array[0][23] = this.court.sideSign[0];
            array[0][24] = this.level;
            array[0][25] = this.setsToWin;
            Kernel.writeRecords("PARTIDA", array);
        }
        catch (Exception ex) {}
    }

    /**
     * Sets rank from level and how far into the bracket the player is; a roundCount other than 2,
     * 4, 8 or 16 leaves rank unchanged.
     */
    private void updateRank() {
        switch (this.roundCount) {
            case 2: {
                this.rank = (byte)(this.level << 3);
                return;
            }
            case 4: {
                // For example level 2 at stage 1 of a 4-team bracket gives 8 + 3 = 11.
                this.rank = (byte)((this.level << 2) + (this.stage * 3));
                return;
            }
            case 8: {
                this.rank = (byte)((this.level << 2) + this.stage);
                return;
            }
            case 16: {
                this.rank = (byte)((this.level << 2) + (this.stage >> 1));
                break;
            }
            default: {}
        }
    }
}
