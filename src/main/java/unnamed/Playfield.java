/*
 * Keeps the four court players in parallel arrays indexed 0 to 3, where index >> 1 is the team
 * (players 0 and 1 form team 0, players 2 and 3 team 1) and sideSign says which half of x each
 * team holds. setup allocates every array and must run before the other methods; loadAssets must
 * run before render can draw sprites. Each tick, updateAiStates picks walk or stand animations,
 * updatePhysics moves players by the per-step x offsets, flies jumps, detects ball contact and
 * runs the state machine of players 2 and 3, and render advances the animation steps and draws.
 * The Ball object from App.game is shared, and contact results reach it through ball.launch and
 * direct field writes.
 */
package unnamed;

import app.App;
import javax.gameui.GameImage;
import javax.gameui.Painter;
import javax.gameui.SystemInfo;

/**
 * The four players on the court: positions, animations, movement of the
 * players that are not controlled, ball contact and drawing.
 */

public final class Playfield {

    /**
     * Two sheets, chosen per player by k >> 1 in render, so each team draws from one sheet.
     */
    private SpriteSheet[] sheets;
    public int[][] positions; // world position [player][x, height, depth]
    /**
     * Filled from positions by MatchScreen.projectToShorts in setup and read by render as each
     * sprite's draw point.
     */
    public short[][] bounds; // screen (x,y) per player
    private short[] drawX; // marker x on the status line
    public short drawY; // status line y
    /**
     * Source for the status line markers; render clips it to an 11 by 13 cell.
     */
    private GameImage ballImage;
    /**
     * Drawn under a player only while airborne is set for that player.
     */
    private GameImage shadowImage;
    public short groundY; // ground line in screen coordinates
    /**
     * Set to 1 once a contact is handled so the same contact is not handled again next tick;
     * cleared when the ball leaves the player's reach.
     */
    private byte[] hitFlags;
    /**
     * Indexed by team; holds a player index 0 to 3, set by assignLeader and read by
     * updateAiStates, updatePhysics and render.
     */
    public byte[] leaders; // player that goes for the ball next, per team

    // {end step, restart step, frames...} per animation
    private byte[][] animFrames = {
            // index 0
            {6, 2, 8, 10, 15, 10},
            // index 1
            {8, 2, 0, 1, 2, 3, 4, 3},
            // index 2
            {10, 2, 3, 22, 0, 19, 1, 20, 2, 21},
            // index 3
            {10, 2, 21, 2, 20, 1, 19, 0, 22, 3},
            // index 4
            {4, 2, 5, 9},
            // index 5
            {3, 2, 16},
            // index 6
            {3, 2, 5},
            // index 7
            {4, 2, 5, 6},
            // index 8
            {6, 2, 5, 6, 7, 6},
            // index 9
            {4, 2, 16, 14},
            // index 10
            {3, 2, 24},
            // index 11
            {3, 2, 16},
            // index 12
            {7, 2, 18, 11, 12, 13, 24},
            // index 13
            {5, 2, 24, 25, 26},
            // index 14
            {5, 2, 17, 27, 28},
            // index 15
            {4, 2, 14, 16},
            // index 16
            {8, 2, 0, 1, 2, 3, 4, 3},
            // index 17
            {6, 2, 5, 6, 5, 2},
            // index 18
            {6, 2, 16, 25, 26, 24}};

    // {next animation, 0, ticks per step...} per animation
    private byte[][] animNext = {
            // index 0
            {0, 0, 4, 4, 4, 4},
            // index 1
            {17, 0, 1, 1, 1, 1, 2, 2},
            // index 2
            {2, 0, 1, 1, 1, 1, 1, 1, 1, 1},
            // index 3
            {3, 0, 1, 1, 1, 1, 1, 1, 1, 1},
            // index 4
            {0, 0, 1, 10},
            // index 5
            {0, 0, 10},
            // index 6
            {0, 0, 10},
            // index 7
            {0, 0, 2, 3},
            // index 8
            {0, 0, 1, 1, 4, 1},
            // index 9
            {0, 0, 1, 10},
            // index 10
            {0, 0, 1},
            // index 11
            {10, 0, 15},
            // index 12
            {0, 0, 1, 1, 3, 1, 1},
            // index 13
            {10, 0, 1, 2, 4},
            // index 14
            {10, 0, 1, 2, 4},
            // index 15
            {11, 0, 5, 1},
            // index 16
            {17, 0, 1, 1, 1, 1, 2, 2},
            // index 17
            {0, 0, 1, 1, 1, 1},
            // index 18
            {0, 0, 4, 5, 70, 2}};

    // {shot angle base, reach, x step per animation step...} per animation
    public short[][] stepOffsets = {
            // index 0
            {0, 200, 0, 0, 0, 0},
            // index 1
            {0, 200, 180, 180, 180, 180, 0, 0, 0},
            // index 2
            {0, 200, 180, 180, 180, 180, 180, 180, 180, 180},
            // index 3
            {0, 200, -180, -180, -180, -180, -180, -180, -180, -180},

            // index 4
            {0, 200, 0, 0},
            // index 5
            {78, 200, 0},
            // index 6
            {85, 250, 0},
            // index 7
            {88, 300, 0, 0},
            // index 8
            {100, 1000, 0, 0, 0, 0},
            // index 9
            {80, 450, 0, 0},
            // index 10
            {0, 200, 0},
            // index 11
            {0, 200, 0},
            // index 12
            {0, 400, 0, 100, 100, 10, 10},
            // index 13
            {0, 200, 360, 360, 360},
            // index 14
            {0, 200, -360, -360, -360},
            // index 15
            {80, 450, 60, 20},
            // index 16
            {0, 200, -180, -180, -180, -180, 0, 0, 0},

            // index 17
            {0, 0, 0, 0, 0, 0},
            // index 18
            {0, 0, 0, 0, 0, 0}};

    /**
     * Filled by render from animFrames and passed as the frame number to SpriteSheet.draw.
     */
    private byte[] frameIndex; // current rendered frame per player
    /**
     * Row index into animFrames, animNext and stepOffsets; updatePhysics and updateAiStates also
     * branch on it.
     */
    public byte[] state; // current animation index per player
    /**
     * Column in the animation rows; values below 2 would read the header entries, so setAnimState
     * and the wrap in render start at 2.
     */
    private byte[] stepIndex;
    /**
     * Compared each render call with the tick count for the current step in animNext.
     */
    private byte[] stateTime; // ticks spent in current animation step

    /**
     * Starts at +1 for team 0 and -1 for team 1; launch multiplies the horizontal jump speed by
     * it.
     */
    private byte[] direction; // jump direction per player
    private byte[] mode; // 0 = not moved here, 1 = chase the ball, 2 = keep position by the leader

    public byte[] sideSign; // court side sign per team (-1 left, 1 right)
    public byte[] cooldown;
    /**
     * speedX, shotAngle and launchDir are filled before a contact by planJump, planDropShot,
     * startHitReaction or startSpike and passed to ball.launch when the ball is touched.
     */
    public short[] speedX; // shot speed
    public byte[] shotAngle;
    public byte[] launchDir; // shot direction (+1/-1)
    /**
     * Incremented by touchLeader when the same player touches again; a value of 2 in
     * App.game.court.hitCount makes updatePhysics set game state 6.
     */
    public byte[] hitCount; // repeated touches by the same player, per team
    public byte lastPlayer; // player who touched the ball last
    /**
     * True only after a contact by a player in state 15 while App.game.pendingMove is 0.
     */
    public boolean shooting;

    private Ball ball; // the match ball, shared with MatchScreen
    /**
     * airTime advances by 2 per tick, airVelX is the x step per tick, and airVelY is the vertical
     * speed scaled by 2^15 in the height formula.
     */
    public boolean[] airborne; // jump flag
    private short[] airTime;
    private short[] airVelX;
    private int[] airVelY;

    /**
     * phaseIndex picks a row of phaseSeq in initPhaseTable; phaseStep moves along that row by one
     * on every touch in touchLeader.
     */
    private byte phaseIndex;
    private byte phaseStep;
    /**
     * One slot per computer player, indexed by player & 1, so player 2 uses slot 0 and player 3
     * slot 1; aiTimer counts ticks down for the same slot.
     */
    private byte[] aiState;
    private byte[] aiTimer;
    private byte[] hops; // hops left per player knocked over by a spiked ball

    // shot type sequences of the computer team (cases of planJump)
    private byte[][] phaseSeq = {{0, 2, 0, 2}, {0, 2, 2}, {2, 0, 2},
            {0, 2, 0}, {2, 2}, {0, 2}, {2, 0, 2, 1}, {2}, {2, 2, 1},
            {0, 2, 1}, {0}, {2, 1}, {1}};

    // selection weights of the sequences
    private byte[] phaseDelays = {50, 45, 40, 35, 30, 25, 20, 16, 12,
            10, 8, 7, 6};

    /**
     * frameIndex is only allocated here, since setup does not recreate it; setup(0, 0, 0, 0) gives
     * sideSign[0] = 1 because x1 = 0 is not negative.
     */
    public Playfield() {
        frameIndex = new byte[4];
        setup(0, 0, 0, 0);
    }

    // loads the player/ball/shadow assets
    public final void loadAssets() {
        // Any failure is swallowed, so sheets or the images can stay null; render catches the
        // resulting exceptions and skips drawing.
        try {
            sheets = new SpriteSheet[2];
            // The own team's sheet is picked by App.game.ownIndex and the opponent's by the entry
            // of App.game.order at the current stage.
            sheets[0] = new SpriteSheet().load("/player.s",
                    "/ju" + App.game.ownIndex + ".pco", -1, -1);
            sheets[1] = new SpriteSheet().load("/player.s",
                    "/ju" + App.game.order[App.game.stage] + ".pco", -1, -1);

            ballImage = GameImage.fromResource("/bolitas.png");
            shadowImage = GameImage.fromResource("/sombra.png");

        } catch (Exception ex) {
        }
    }

    // releases the assets
    public final void releaseAssets() {
        // If sheets is null or unloading throws, the exception is caught before the image fields
        // are cleared, so they stay set.
        try {
            sheets[0].unload();
            sheets[1].unload();
            sheets[0] = null;
            sheets[1] = null;
            sheets = null;
            ballImage = null;
            shadowImage = null;
        } catch (Exception ex) {
        }
    }

    // resets all players to the given x positions
    public final void setup(int x1, int x2, int x3, int x4) {
        try {
            shooting = false;
            // Every player starts on the ground (height 0) at the same depth 39000; only x
            // differs.
            positions = new int[4][];
            bounds = new short[4][2];
            for (byte b = 0; b < 4; b++) {
                positions[b] = new int[3];
                positions[b][1] = 0;
                positions[b][2] = 39000;
            }
            positions[0][0] = x1;
            positions[1][0] = x2;
            positions[2][0] = x3;
            positions[3][0] = x4;

            bounds = new short[4][2];
            // Projects the fresh world positions to screen coordinates, so bounds matches
            // positions right after setup.
            bounds = MatchScreen.projectToShorts(bounds, positions);
            // Used by render as the top of the 3 pixel high clip for jump shadows.
            groundY = (short) (bounds[0][1] - 3);

            state = new byte[4];
            stateTime = new byte[4];
            stepIndex = new byte[4];
            mode = new byte[4];
            // Player 0 is never moved by updateAiStates, player 2 chases the ball, players 1 and 3
            // keep a place derived from their leader's x.
            mode[0] = 0;

            mode[3] = mode[2] = mode[1] = 2;
            mode[2] = 1;

            direction = new byte[4];
            direction[1] = direction[0] = (byte) 1;
            direction[3] = direction[2] = (byte) -1;
            drawX = new short[4];
            hitFlags = new byte[4];

            leaders = new byte[2];
            leaders[0] = (byte) 0;
            leaders[1] = (byte) 2;

            // If App.game is null, the exception here is caught silently and every array allocated
            // after this line stays unset.
            drawY = (short) (App.game.statusY + 1 - MatchScreen.horizonY);

            sideSign = new byte[2];
            // The side comes from the sign of x1 alone; for example x1 = -3000 gives sideSign =
            // {-1, 1}, and x1 = 0 counts as the right side.
            if (x1 < 0) {
                sideSign[0] = -1;
            } else {
                sideSign[0] = 1;
            }
            sideSign[1] = (byte) (-1 * sideSign[0]);
            cooldown = new byte[4];
            speedX = new short[4];
            shotAngle = new byte[4];
            launchDir = new byte[4];
            hitCount = new byte[2];
            airborne = new boolean[4];
            airTime = new short[4];
            airVelX = new short[4];
            airVelY = new int[4];
            aiState = new byte[2];
            aiTimer = new byte[2];
            hops = new byte[4];

            // Holds the ball that exists in App.game when setup runs; later calls read and write
            // this same object.
            ball = App.game.ball;
        } catch (Exception ex) {
        }
    }

    // completes the court from the side read back from a saved game
    public final void restore() {
        // Rebuilds only the mirrored sign of team 1; the other arrays keep what setup gave them.
        sideSign[1] = (byte) (-1 * sideSign[0]);
    }

    /**
     * Starts an animation from its first frame: step 2 is the first entry after the two header
     * values, and stateTime 0 gives the step its full tick count.
     */
    public final void setAnimState(int idx, int anim) {
        state[idx] = (byte) anim;
        stateTime[idx] = 0;
        stepIndex[idx] = 2;
    }

    // starts a jump with the given angle (degrees) and speed
    public final void launch(int idx, int angle, int power) {
        // Exceptions, such as an index outside sinTable, are swallowed and leave the player on the
        // ground.
        try {
            byte dir = (byte) (direction[idx]);
            // angle / 3 maps the angle to a sinTable index from 0 to 30; past 30 it is mirrored
            // and the direction flipped, so angle 140 gives sd 46, then 14, with dir reversed,
            // while angle 90 gives sd 30 and vx from sinTable[0].
            int sd = (int) (angle / 3);
            if (sd > 30) {
                sd = 60 - sd;
                dir = (byte) (-dir);
            }
            // sinTable[30 - sd] and sinTable[sd] are complementary entries, giving the horizontal
            // and vertical parts of the same speed.
            int vx = power * Ball.sinTable[30 - sd];
            int vy = power * Ball.sinTable[sd];
            airVelY[idx] = vy;
            airTime[idx] = 0;
            // The horizontal part is doubled and scaled down by 2^15 once here, giving a whole
            // per-tick x step that updatePhysics adds directly.
            airVelX[idx] = (short) (dir * ((int) ((2 * vx) >> 15)));
            airborne[idx] = true;
        } catch (Exception ex) {
        }
    }

    // walks the players that stand still or walk towards their targets
    public final void updateAiStates() {
        // Only players standing (state 0) or walking (states 2 and 3, whose x steps are +180 and
        // -180) are redirected, so jumps and shots are never interrupted here.
        for (byte idx = (byte) 0; idx < 4; idx++) {
            try {
                if (state[idx] == 0 || state[idx] == 3 || state[idx] == 2) {
                    switch (mode[idx]) {
                        case 0:
                            break;

                        case 1:
                            int ballX = ball.worldX;
                            int side = sideSign[1];
                            // The chaser only reacts while ball.worldX is within ±10000 and on
                            // team 1's half; the ±120 band stops it from jittering, e.g. ball at
                            // 4000 and player at 3800 gives 3800 < 3880, so it walks right.
                            if (ball.worldX >= -10000
                                    && ball.worldX <= 10000) {
                                if (ballX > 0 && side > 0
                                        || ballX < 0 && side < 0) {
                                    int x = positions[idx][0];
                                    if (x < ballX - 120) {
                                        state[idx] = 2;
                                        break;
                                    }
                                    if (x > ballX + 120) {
                                        state[idx] = 3;
                                        break;
                                    }
                                    state[idx] = 0;
                                } else if (idx == 2) {
                                    updateTargetState(
                                            2, positions[3][0]);
                                } else {
                                    updateTargetState(
                                            3, positions[2][0]);
                                }
                            }
                            break;

                        case 2:
                            try {
                                // The place comes from the x of the player's own team leader; a
                                // leader in mode 2 uses its own x.
                                updateTargetState(idx, positions[
                                                leaders[idx >> 1]][
                                        0]);
                            } catch (Exception ex) {
                            }
                            break;

                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private void planJump(int playerIdx) {
        byte phase;
        try {
            // Once phaseStep runs past the end of the row, the out of range access lands in the
            // catch and gives phase 3, the drop shot; phaseSeq itself only holds 0, 1 and 2.
            phase = phaseSeq[phaseIndex][phaseStep];
        } catch (Exception ex) {
            phase = 3;
        }
        switch (phase) {
            case 0:
                // Pulls the animation's base angle towards 90 by three quarters, e.g. base 78
                // gives 90 - (12 >> 2) = 87; speed is 45 plus the low three bits of the clock, 45
                // to 52.
                shotAngle[playerIdx] = (byte) (90 - ((90 - stepOffsets[state[playerIdx]][0]) >> 2));
                speedX[playerIdx] = (short) (45 + (System.currentTimeMillis() & 7));
                // The shot always goes towards x growing when team 1 is on the left, otherwise
                // towards x shrinking.
                if (sideSign[1] < 0) {
                    launchDir[playerIdx] = (byte) 1;
                    break;
                }
                launchDir[playerIdx] = (byte) (-1);
                break;
            case 1:
                // Same as phase 0 with a shift of 3, so base 78 gives 89, and a faster speed of 60
                // to 67.
                shotAngle[playerIdx] = (byte) (90 - ((90 - stepOffsets[state[playerIdx]][0]) >> 3));
                speedX[playerIdx] = (short) (60 + (System.currentTimeMillis() & 7));
                if (sideSign[1] < 0) {
                    launchDir[playerIdx] = (byte) 1;
                    break;
                }
                launchDir[playerIdx] = (byte) (-1);
                break;
            case 2:
                int diff;
                // Asks Ball.computeCorrection for angle, direction and speed aimed at x 0 with
                // angle 70.
                short[] t = Ball.computeCorrection(playerIdx, 0, (byte) 70);
                shotAngle[playerIdx] = (byte) t[0];
                launchDir[playerIdx] = (byte) t[1];
                speedX[playerIdx] = t[2];
                // The speed is doubled only when players 2 and 3 stand less than 2500 apart.
                if ((diff = positions[2][0] - positions[3][0]) <= -2500 || diff >= 2500) {
                    break;
                }
                speedX[playerIdx] = (short) (speedX[playerIdx] << 1);
                break;
            case 3:
                planDropShot(playerIdx);
                break;
            default:
                break;
        }
    }

    /**
     * Aims the shot at team 0's court: far apart players (5000 or more) get the midpoint of the
     * two with speed raised by a quarter, e.g. 80 becomes 100; players whose distances from the
     * centre sum to over 10000 get x = 3000 on team 0's side at angle 55; otherwise x = 7000 on
     * that side.
     */
    public final void planDropShot(int idx) {

        int d1 = distanceTo(0, positions[1][0]);

        short[] t;
        final byte launchAngle = ball.calcAngle(positions[idx][0]);
        if (d1 >= 5000) {
            t = Ball.computeCorrection(idx,
                    (positions[0][0] + positions[1][0]) >> 1, launchAngle);
            t[2] = (short) ((t[2] * 5) >> 2);
        } else if (distanceTo(0, 0) + distanceTo(1, 0) > 10000) {
            t = Ball.computeCorrection(idx, sideSign[0] * 3000,
                    (byte) 55);
        } else {
            t = Ball.computeCorrection(idx, sideSign[0] * 7000,
                    launchAngle);
        }

        // Only angle and speed are taken from the correction; the direction comes from sideSign
        // below.
        shotAngle[idx] = (byte) t[0];

        speedX[idx] = t[2];
        if (sideSign[1] < 0) {
            launchDir[idx] = (byte) 1;
            return;
        }
        launchDir[idx] = (byte) (-1);
    }

    // horizontal distance from player to target
    public final int distanceTo(int idx, int target) {
        // Absolute difference, e.g. player at -3000 and target 2000 gives 5000.
        int d = target - positions[idx][0];
        if (d < 0) {
            return -d;
        }
        return d;
    }

    // walks a player towards its place for the given x
    private void updateTargetState(int idx, int x) {
        int r;
        if (sideSign[idx >> 1] < 0) {
            // On the left side the place follows x at a quarter rate: x = -9000 gives -2500 +
            // (-4000 >> 2) = -3500, x = 2000 gives -7500 + 500 = -7000; on the right side r is
            // only ever 2500 or 7500.
            if (x < -5000) {
                r = -2500 + ((x + 5000) >> 2);

            } else {
                r = -7500 + (x >> 2);
            }

        } else if (x > 5000) {
            r = 2500;

        } else {
            r = 7500;
        }

        int px;
        if ((px = positions[idx][0]) < r - 120) {
            state[idx] = 2;
        } else if (px > r + 120) {
            state[idx] = 3;
        } else {
            state[idx] = 0;
        }
    }

    // moves the players and handles jumps, ball contact and the computer team
    public final void updatePhysics() {
        // Each player is handled in three parts (walking, flight, ball contact), and the first two
        // have their own catch, so a failure in one does not stop the others.
        for (byte idx = (byte) 0; idx < 4; idx++) {
            try {
                // The current animation's per-step offset moves the player, e.g. +180 per tick in
                // state 2.
                positions[idx][0] += stepOffsets[(byte) state[idx]][(byte) stepIndex[idx]];
                // Outside game state 17 each player is held on its own half, at least 500 from x =
                // 0.
                if (App.game.state != 17) {
                    if (sideSign[idx >> 1] < 0 && positions[idx][0] > -500) {
                        positions[idx][0] = -500;
                    }
                    if (sideSign[idx >> 1] > 0 && positions[idx][0] < 500) {
                        positions[idx][0] = 500;
                    }
                }
            } catch (Exception ex) {
            }
            try {
                // Height follows airVelY * t / 2^15 - 5 * t^2 with t = airTime; for airVelY
                // 3276800, t = 2 gives 200 - 20 = 180, and the player lands at t = 20, after 10
                // ticks.
                if (airborne[idx]) {
                    positions[idx][0] += airVelX[idx];
                    airTime[idx] += 2;
                    positions[idx][1] = 0 + ((airVelY[idx] * airTime[idx]) >> 15)
                            - ((int) 5 * airTime[idx] * airTime[idx]);
                    // A player at the last step of state 12 whose ball.frame is -1 jumps to step 3
                    // of state 18 with stateTime 69, so that 70-tick step ends after two render
                    // calls.
                    if (state[idx] == 12 && stepIndex[idx] == animFrames[(byte) state[idx]].length - 1
                            && ball.frame == -1) {
                        stateTime[idx] = (byte) (animNext[18][3] - 1);
                        state[idx] = 18;
                        stepIndex[idx] = 3;
                    }
                    // On landing a player in state 18 bounces again while hops remain, with power
                    // 45 * hops: 135, 90, then 45; other states switch to animation 10.
                    if (positions[idx][1] <= 0) {
                        positions[idx][1] = 0;
                        airborne[idx] = false;
                        if (state[idx] == 18) {
                            if (hops[idx] > 0) {
                                launch(idx,
                                        140,
                                        45 * hops[idx]--);

                            }
                        } else {
                            setAnimState(idx, 10);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // Contact is checked only in game state 3: the ball must be within the animation's
            // reach (column 1 of stepOffsets) of the player's x and between 0 and 1700 above the
            // player's height.
            if (App.game.state == 3) {
                int pdx = ball.x;
                int pdy = ball.y - positions[idx][1];

                int pdz = stepOffsets[state[idx]][1];

                if (hitFlags[idx] == 0) {
                    if (pdx > positions[idx][0] - pdz && pdx < positions[idx][0] + pdz && pdy > 0 && pdy < 1700) {
                        switch (state[idx]) {
                            case 0:
                            case 2:
                            case 3:
                            case 11:
                                shooting = false;
                                // A standing or walking player other than team 1's leader returns
                                // a weak ball (power 65 or less): the direction flips, the last
                                // wind step is undone, and the wind is reversed and halved, e.g.
                                // 40 becomes -20.
                                if (idx != leaders[1] && ball.power <= 65) {
                                    ball.dir = (byte) (-ball.dir);
                                    ball.x -= ball.windForce;
                                    ball.windForce = -ball.windForce;
                                    ball.windForce = ball.windForce >> 1;
                                    touchLeader(idx);
                                    // If the ball's frame is not negative, it is set to -1 and the
                                    // player is knocked into state 18 with up to three further
                                    // hops.
                                    if (ball.frame >= 0) {
                                        ball.frame = (byte) (-1);
                                        setAnimState(idx, 18);
                                        launch(idx, 130, 180);
                                        App.game.setState(18);
                                        hops[idx] = 3;
                                    }

                                }
                                break;
                            case 8:
                                // ball too high for a player of the first team: skip this player
                                if (pdy > 1300 && idx < 2) {
                                    // continue skips the rest of this player's tick, so hitFlags
                                    // stays 0 and the contact can still happen on a later tick.
                                    continue;
                                }
                                // fall through
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 15:
                                // Flat shots (angle below 80) gain a quarter of the incoming ball
                                // power, e.g. power 80 adds 20.
                                if (ball.frame >= 0 && shotAngle[idx] < 80) {
                                    speedX[idx] += (short) (ball.power >> 2);
                                }

                                if (state[idx] != 15 || App.game.pendingMove != 0) {
                                    shooting = false;

                                } else {
                                    shooting = true;
                                }

                                touchLeader(idx);
                                ball.launch(speedX[idx], shotAngle[idx], launchDir[idx]);

                                break;
                            case 12:
                                shooting = false;
                                touchLeader(idx);
                                ball.launch(speedX[idx], shotAngle[idx], launchDir[idx]);
                                // After the ball is launched, its frame is set from its new
                                // direction: 3 when moving towards x shrinking, else 0.
                                if (ball.dir < 0) {
                                    ball.frame = (byte) 3;
                                    break;
                                }
                                ball.frame = (byte) 0;
                                break;
                            case 13:
                            case 14:
                                shooting = false;
                                // States 13 and 14 only touch the ball when it is less than 800
                                // above the player.
                                if (pdy < 800) {
                                    touchLeader(idx);
                                    ball.launch(speedX[idx], shotAngle[idx], launchDir[idx]);
                                }
                                break;
                            default:
                                break;
                        }
                        // These checks run after any contact in reach, even for states that did
                        // nothing to the ball; if both hold, state 6 is set last.
                        if (App.game.pendingMove == 4) {
                            App.game.setState(5);
                        }
                        if (App.game.court.hitCount[(byte) (idx & 1)] == 2) {
                            App.game.setState(6);
                        }
                        hitFlags[idx] = 1;
                    }

                } else if (pdx < positions[idx][0] - pdz || pdx > positions[idx][0] + pdz || pdy > 1800) {
                    hitFlags[idx] = 0;
                }

                // computer team
                if (idx > 1) {
                    if (ball.descending) {
                        byte player = (byte) idx;
                        int dist = positions[player][0] - ball.x;
                        switch (state[player]) {
                            case 0:
                            case 2:
                            case 3:
                            case 11:
                                if (dist < 0) {
                                    dist = -dist;
                                }
                                try {
                                    switch (aiState[player & 1]) {
                                        case 0:
                                            // Within 1800 of the ball: a high ball (above 1700)
                                            // makes team 1's leader jump straight up (angle 90)
                                            // only for a strong ball (power above 82) between 2500
                                            // and 4500 high; a low ball arms state 1 with a timer
                                            // 20 ticks shorter than prediction[2], never below 0.
                                            if (dist < 1800) {
                                                int[] prediction = ball.simulate(positions[player][0]);
                                                if (ball.y > 1700) {
                                                    if (player == leaders[1] && ball.y < 4500 && ball.power > 82
                                                            && ball.y > 2500) {
                                                        // Jump power grows with height, capped at 220, e.g.
                                                        // ball.y 3200 gives (1600 >> 5) + 120 = 170.
                                                        int aim = (ball.y - 1600) >> 5;
                                                        if (aim > 100) {
                                                            aim = 100;
                                                        }
                                                        aim += 120;
                                                        setAnimState(
                                                                player, 11);
                                                        launch(player,
                                                                90,
                                                                aim);
                                                        aiState[player & 1] = 3;
                                                    }
                                                    break;
                                                }
                                                aiState[player & 1] = 1;
                                                aiTimer[player & 1] = (byte) (prediction[2] - 20);
                                                if (aiTimer[player & 1] < 0) {
                                                    aiTimer[player & 1] = (byte) 0;
                                                }
                                            }
                                            break;

                                        case 1:
                                            // Once the timer runs out, the player waits without
                                            // counting further until within 1000 of the ball and
                                            // less than 1700 below it.
                                            if (aiTimer[player & 1] <= 0) {
                                                int heightDiff = ball.y - positions[player][1];
                                                if (dist < 1000 && heightDiff < 1700) {
                                                    byte newState;
                                                    // classifyDistance only returns 5 to 9, so this
                                                    // branch is always taken; state 5 becomes 9 once
                                                    // phaseStep has reached the end of the current
                                                    // sequence.
                                                    if ((newState = classifyDistance(
                                                            positions[player][0],
                                                            positions[player][1])) >= 0) {
                                                        if (newState == 5
                                                                && phaseSeq[phaseIndex].length == phaseStep) {
                                                            newState = (byte) 9;
                                                        }
                                                        setAnimState(
                                                                player,
                                                                newState);
                                                    }
                                                    planJump(player);
                                                    // Back to waiting, with contact re-armed so the new
                                                    // animation can hit the ball.
                                                    aiState[player & 1] = 0;
                                                    hitFlags[player] = 0;
                                                }
                                                break;

                                            }
                                            aiTimer[player & 1]--;
                                            break;

                                        case 2:
                                            // Counts down and, within 1200 of the ball, jumps like
                                            // the leader in case 0, then moves to case 5 with a
                                            // 6-tick timer.
                                            if (--aiTimer[player & 1] <= 0 && dist < 1200) {
                                                int aim = (ball.y - 1600) >> 5;
                                                if (aim > 100) {
                                                    aim = 100;
                                                }
                                                aim += 120;
                                                setAnimState(
                                                        player, 11);
                                                aiTimer[player & 1] = 6;
                                                launch(player,
                                                        90,
                                                        aim);
                                                aiState[player & 1] = 5;
                                            }
                                            break;

                                        case 3:
                                            // After the leader's jump: a ball above 3500 with the
                                            // player over 1500 high starts a hit reaction and
                                            // moves to case 6; a ball between 2500 and 3500
                                            // replans a spike at players 0 and 1 on each such
                                            // tick.
                                            if (player == leaders[1]) {
                                                if (ball.y > 3500) {
                                                    if (positions[player][1] > 1500) {
                                                        startHitReaction(
                                                                player);
                                                        aiState[player & 1] = 6;
                                                    }
                                                    break;
                                                }
                                                if (ball.y > 2500) {
                                                    startSpike(
                                                            player,
                                                            (byte) 0);
                                                }
                                            }
                                            break;

                                        case 5:
                                            // When the timer runs out, picks the animation for the
                                            // current distance, plans the shot and sets -5, which
                                            // the default case counts back to 0.
                                            if (--aiTimer[player & 1] <= 0) {
                                                byte newState;
                                                if ((newState = classifyDistance(
                                                        positions[player][0],
                                                        positions[player][1])) >= 0) {
                                                    setAnimState(player,
                                                            newState);
                                                }
                                                aiState[player & 1] = -5;
                                                planJump(player);
                                            }
                                            break;

                                        case 6:
                                            // Waits until the player stands or walks again before
                                            // a new approach.
                                            if (state[player] == 0 || state[player] == 3
                                                    || state[player] == 2) {
                                                aiState[player & 1] = (byte) 0;
                                            }
                                            break;

                                        default:
                                            // Negative values count up by one per tick that
                                            // reaches here, so -5 blocks a new approach for five
                                            // such ticks.
                                            if (aiState[player & 1] < 0) {
                                                aiState[player & 1]++;
                                            }
                                            break;
                                    }
                                } catch (Exception ex) {
                                    break;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    // counts a touch of the ball by the given player
    private void touchLeader(byte leaderId) {
        // phaseStep advances on every touch by either team, which moves the computer team along
        // its shot sequence.
        phaseStep++;

        if (App.game.inPlay) {
            App.game.setState(18);
        }
        // A repeat touch by the same player counts in hitCount at index leaderId & 1; a touch by
        // another player increments App.game.pendingMove and becomes lastPlayer.
        if (leaderId == lastPlayer) {
            hitCount[leaderId & 1]++;
        } else {
            App.game.pendingMove++;
            lastPlayer = leaderId;
        }
    }

    // classifies a player action depending on height and distance to
    // the ball
    public final byte classifyDistance(int x, int y) {
        int d;
        if ((d = x - ball.x) < 0) {
            d = -d;
        }
        byte cls;
        if (d < 700) {
            if ((d = ball.y - y) <= 400) {
                cls = (byte) 6;
            } else if (d <= 700) {
                cls = (byte) 7;
            } else if (d <= 1300) {
                cls = (byte) 8;
            } else if (d <= 1700) {
                cls = (byte) 5;
            } else {
                cls = (byte) 9;
            }
        } else {
            // Farther away, d is flipped for players left of 0, so a positive d means ball.worldX
            // lies on the side of the player that faces x = 0; then distance bands or
            // ball.heightAt(x) pick the animation.
            d = x - ball.worldX;
            if (x < 0) {
                d = -d;
            }
            if (d > 0) {
                if (d > 600) {
                    cls = (byte) 8;
                } else if (d > 200) {
                    cls = (byte) 6;
                } else if ((d = ball.heightAt(x)) <= 700) {
                    cls = (byte) 6;
                } else if (d <= 1200) {
                    cls = (byte) 7;
                } else if (d <= 1500) {
                    cls = (byte) 8;
                } else if (d <= 1700) {
                    cls = (byte) 5;
                } else {
                    cls = (byte) 9;
                }
            } else if ((d = ball.heightAt(x)) <= 500) {
                cls = (byte) 6;
            } else if (d <= 800) {
                cls = (byte) 7;
            } else if (d <= 1400) {
                cls = (byte) 8;
            } else if (d <= 1700) {
                cls = (byte) 5;
            } else {
                cls = (byte) 9;
            }
        }
        return cls;
    }

    public final void assignLeader(int x) {
        int idx0;
        int idx1;

        // x picks team 0 when it lies on team 0's half; x = 0 or the other half picks team 1.
        if ((x < 0 && sideSign[((byte) 0)] == -1) || (x > 0 && sideSign[((byte) 0)] == 1)) {
            idx0 = (byte) 0;
            idx1 = (byte) 1;
        } else {
            idx0 = (byte) 2;
            idx1 = (byte) 3;
        }
        int dx;
        int dx2;
        // Together with the toggle below, this leaves the nearer of the two players as leader,
        // with ties going to the second player; e.g. distances 800 and 2000 make the first player
        // leader.
        if ((dx = x - positions[idx0][0]) < 0) {
            dx = -dx;
        }
        if ((dx2 = x - positions[idx1][0]) < 0) {
            dx2 = -dx2;
        }
        if (dx < dx2) {
            leaders[(byte) (idx0 >> 1)] = (byte) idx1;
        } else {
            leaders[(byte) (idx0 >> 1)] = (byte) idx0;
        }
        int newLeader = idx1;
        int oldLeader = idx0;

        final int team;
        if (leaders[team = oldLeader >> 1] == oldLeader) {
            leaders[team] = (byte) newLeader;
        } else {
            leaders[team] = (byte) oldLeader;
        }
        // A leader that is the team's first player, made the last touch and has hitCount 1 at its
        // index & 1 hands the lead to the second player.
        if (lastPlayer == leaders[team]
                && hitCount[leaders[team] & 1] == 1
                && leaders[team] == oldLeader) {
            leaders[team] = (byte) newLeader;
        }
        // Both players first keep position; then team 0's leader is left unmoved and team 1's
        // leader chases the ball.
        mode[newLeader] = mode[oldLeader] = 2;
        if (team == 0) {
            mode[leaders[team]] = 0;
        } else {
            mode[leaders[team]] = 1;
        }
        // Resets the computer state slot at leader & 1, so a new approach starts from case 0.
        aiState[leaders[team] & 1] = 0;
    }

    // advances the animations and draws players, shadows and status markers
    public final void render(Painter painter) {
        try {
            try {
                byte idx = 0;
                while (idx < 4) {

                    // Maps world x to the marker line, e.g. 5000 gives 5000 / 91 - 5 = 49, clamped
                    // to ±130.
                    drawX[idx] = (short) ((positions[idx][0] / 91) - 5);
                    if (drawX[idx] < -130) {
                        drawX[idx] = -130;
                    }
                    if (drawX[idx] > 130) {
                        drawX[idx] = 130;
                    }
                    idx++;
                }
            } catch (Exception ex) {
            }
            byte idx = 0;
            while (idx < 4) {
                try {

                    // Animations advance once per render call, so their speed follows the frame
                    // rate; a step past the row's end wraps to the restart step and switches to
                    // the next animation from animNext.
                    if (stepIndex[idx] >= animFrames[state[idx]][0]) {
                        stepIndex[idx] = animFrames[state[idx]][1];
                        state[idx] = animNext[state[idx]][0];
                        stateTime[idx] = 0;
                    }
                    frameIndex[idx] = animFrames[state[idx]][stepIndex[idx]];

                    stateTime[idx]++;
                    // A step lasts its tick count plus one call, e.g. state 4 shows frame 5 for 2
                    // calls and frame 9 for 11 calls, then restarts at step 2 as state 0.
                    if (stateTime[idx] > animNext[state[idx]][stepIndex[idx]]) {
                        stepIndex[idx]++;
                        if (stepIndex[idx] >= animFrames[state[idx]][0]) {
                            stepIndex[idx] = animFrames[state[idx]][1];
                            state[idx] = animNext[state[idx]][0];
                        }
                        stateTime[idx] = 0;
                    }
                } catch (Exception ex) {
                }
                idx++;
            }

            for (byte k = (byte) 0; k < 4; k++) {
                byte frame = frameIndex[k];
                short x = bounds[k][0], y = bounds[k][1];
                if (airborne[k]) {
                    // Shadow width grows with height, e.g. 1280 high gives 20 pixels on each side
                    // of the player's x; each half is clipped separately, and the clip is then
                    // reset to the full screen offset by the horizon.
                    int shadowWidth = positions[k][1] >> 6;
                    // shadow of a jumping player, drawn as two clipped halves
                    painter.setClip(bounds[k][0] - shadowWidth, groundY, shadowWidth, 3);
                    painter.drawImage(shadowImage, bounds[k][0], groundY, 17);
                    painter.setClip(bounds[k][0], groundY, shadowWidth, 3);
                    painter.drawImage(shadowImage, bounds[k][0], groundY, 17);
                    painter.setClip(-120,
                            -MatchScreen.horizonY,
                            SystemInfo.getScreenWidth(),
                            SystemInfo.getScreenHeight());
                }

                // Team on the left draws unflipped (0), team on the right with flag 1.
                if (sideSign[(byte) (k >> 1)] < 0) {
                    sheets[(byte) (k >> 1)].draw(painter, frame, x, y, 0);
                } else {
                    sheets[(byte) (k >> 1)].draw(painter, frame, x, y, 1);
                }
            }
        } catch (Exception ex) {
        }

        // player markers on the status line, the first leader raised
        try {
            for (byte k = (byte) 0; k < 4; k++) {

                // The clip shows one 11 by 13 cell of ballImage; the team shifts it 11 pixels left
                // and being team 0's leader raises it 13 pixels, picking a different cell.
                painter.setClip(drawX[k], drawY, 11, 13);
                int offset;
                if (leaders[(byte) 0] == k) {
                    offset = 13;
                } else {
                    offset = 0;
                }
                painter.drawImage(ballImage, drawX[(byte) k] - (11 * (k >> 1)), drawY - offset, 20);
            }
        } catch (Exception ex) {
        }
    }

    // picks a weighted random shot sequence for the computer team
    public final void initPhaseTable() {
        // Builds running totals of the weights, raised by 2 * stage * i so later, shorter
        // sequences grow more likely at higher stages; at stage 0 they run 50, 95, 135 and so on
        // up to 304.
        phaseStep = ((byte) 0);

        short[] t;

        int length = (t = new short[phaseSeq.length]).length;
        t[((byte) 0)] = (short) phaseDelays[((byte) 0)];
        for (int i = 1; i < length; i++) {
            t[i] = (short) (t[i - 1] + (phaseDelays[i]) + ((App.game.stage * i) << 1));
        }

        // The low 15 bits of the clock (0 to 32767) scale to a pick from 0 to the last total, so
        // the loop below stops at the latest at the last index.
        short random = (short) (0 + ((int) (System.currentTimeMillis() & 0x7fffL)));

        short pick;

        pick = (short) (random * t[length - 1] / 32767);

        phaseIndex = (byte) 0;

        try {
            // Picks the first sequence whose running total is at least pick, e.g. pick 100 at
            // stage 0 gives index 2.
            while (pick > t[phaseIndex]) {
                phaseIndex++;
            }

        } catch (Exception ex) {
            phaseIndex--;
        }

    }

    /**
     * Lifts the player by 800 and sets a shot whose angle grows with distance from the centre,
     * e.g. 6000 away gives -19 + 18 = -1, at speed 130 towards the other half, then starts
     * animation 12 with contact re-armed.
     */
    public final void startHitReaction(byte idx) {
        positions[idx][1] += 800;
        shotAngle[idx] = (byte) (-19 + distanceTo(idx, 0) * 3 / 1000);
        speedX[idx] = 130;
        if (sideSign[idx >> 1] < 0) {
            launchDir[idx] = 1;
        } else {
            launchDir[idx] = -1;
        }
        setAnimState(idx, 12);
        hitFlags[idx] = 0;
        cooldown[idx] = 4;
    }

    public final void startSpike(byte idx, byte d) {
        short[] t;
        if (sideSign[idx >> 1] < 0) {
            // The target is (±6000 + x of player d + x of player d + 1) >> 1, e.g. players at 4000
            // and 6000 give (6000 + 10000) >> 1 = 8000, shot at angle 20.
            t = Ball.computeCorrection(idx, 6000 + (positions[d][0] + positions[d + 1][0]) >> 1, (byte) 20);
        } else {
            t = Ball.computeCorrection(idx, -6000 + (positions[d][0] + positions[d + 1][0]) >> 1, (byte) 20);
        }

        shotAngle[idx] = (byte) t[0];
        launchDir[idx] = (byte) t[1];
        speedX[idx] = t[2];

        // Animation 15 makes the next contact in updatePhysics launch the ball with these values
        // and may set shooting.
        setAnimState(idx, 15);
        cooldown[idx] = 4;
        hitFlags[idx] = 0;
    }
}
