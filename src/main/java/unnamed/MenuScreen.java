/*
 * Drives the game's title and main menu as one Screen that steps through states: an operator logo
 * (-1), a splash image (0), an intro where two pieces drop and bounce (-2), the menu itself (1),
 * and a closing image shown before the kernel stops (2). update advances the state each frame, and
 * paint draws whichever state is current. In the menu, key presses move a cursor through four
 * levels: the top list, then round count, level and sets to win. These levels write their choices
 * into App.game before starting a match. The menu tune is loaded on activate and closed on
 * release.
 */
package unnamed;

import app.App;
import javax.gameui.GameImage;
import javax.gameui.Painter;
import javax.gameui.SystemInfo;

public final class MenuScreen extends Screen {
    /**
     * Font line height plus two, set on each enter.
     */
    public static byte lineHeight;
    private String[] labels;
    private BitmapFont font;

    private byte state = 1;
    /**
     * Frames left in the current timed state; the starting 45 is used by the logo state.
     */
    private short timer = 45;

    private GameImage image;
    private GameImage background;
    private GameImage pointer;

    public byte cursor = 0;
    /**
     * 0 is the top list, 1 round count, 2 level and 3 sets to win.
     */
    private byte menuLevel;
    /**
     * Highest cursor value at the current level; on levels 1 to 3 it is the back entry.
     */
    private byte maxIndex;
    /**
     * Offset added to the arrows, swinging between -2 and 2.
     */
    private byte bounce = 2;
    private byte bounceDir = 1;
    private int textY;

    /**
     * Vertical offsets and speeds of the two intro pieces, then the number of frames left once
     * both rest.
     */
    private int sliderY1;
    private int sliderVel1;
    private int sliderY2;
    private int sliderVel2;
    private int countdown;

    public boolean soundOn = true;
    private Object midi;
    private long alertTime;
    private HelpScreen helpScreen;

    public MenuScreen() {
        // Starts at the logo state, replacing the field default of 1.
        state = -1;
        labels = App.splitText("/menu.txt", null, 0, null);
    }

    public final boolean enter() {
        // Clearing held keys stops a key still down from another screen from counting here.
        Kernel.instance.keyState = 0;
        font = App.getFont();
        lineHeight = (byte)(font.lineHeight + 2);

        try {
            // Coming back from help drops that screen.
            if (helpScreen != null) { helpScreen.deactivate(); helpScreen = null; }
        } catch (Exception e) {}

        try {
            // During the intro the tune is started instead when the pieces finish.
            if (soundOn && state == 1) Kernel.playPlayer(midi, -1);
        } catch (Exception e) {}

        // Every entry starts at the top list, but cursor keeps its old value.
        menuLevel = 0;
        maxIndex = 7;
        return true;
    }

    /**
     * Closes the tune and forgets it; activate loads a new one when the kernel next activates this
     * screen.
     */
    public final void release() {
        if (midi != null) { Kernel.stopPlayer(midi); Kernel.instance.releasePlayer(midi); midi = null; }
    }

    public final void activate() {
        super.activate();
        midi = Kernel.instance.loadPlayer("/futvoley.mid", "audio/midi");
    }

    public final void deactivate() {
        super.deactivate();
        image = null;
        if (midi != null) { Kernel.instance.releasePlayer(midi); }
    }

    public final void keyPressed(int key) {
        if (state == 1) {
            // Skip the sound entry when no music is loaded and the resume entry when there is nothing to resume
            if (key == Kernel.instance.keyMap[10] || key == Kernel.instance.keyMap[8] || key == 52) {
                // Moving up tests entry 3 before entry 2, and moving down tests 2 before 3, so one
                // step can pass over both. For example, moving up from 4 with no tune and nothing
                // to resume lands on 1.
                if (--cursor < 0) cursor = maxIndex;
                if (cursor == 3 && midi == null && menuLevel == 0) cursor--;
                if (cursor == 2 && !App.game.canResume && menuLevel == 0) cursor--;
            }
            if (key == Kernel.instance.keyMap[11] || key == Kernel.instance.keyMap[9] || key == 54) {
                if (++cursor > maxIndex) cursor = 0;
                if (cursor == 2 && !App.game.canResume && menuLevel == 0) cursor++;
                if (cursor == 3 && midi == null && menuLevel == 0) cursor++;
            }

            // Any of three select keys acts on the entry under the cursor at the current level.
            if (key == Kernel.instance.keyMap[12] || key == Kernel.instance.keyMap[13] || key == Kernel.instance.keyMap[14]) {
                switch (menuLevel) {
                    case 0:
                        switch (cursor) {
                            case 0: menuLevel = 1; maxIndex = 3; break;
                            // This entry skips the round-count level by fixing roundCount at 2.
                            case 1: menuLevel = 2; App.game.roundCount = (byte)2; cursor = 0; maxIndex = 3; break;
                            case 2: App.game.setState(11); break;
                            case 3: soundOn = !soundOn; if (soundOn) Kernel.playPlayer(midi, -1); else Kernel.stopPlayer(midi); break;
                            case 4: helpScreen = new HelpScreen(); Kernel.instance.setScreen(helpScreen); break;
                            case 5: App.info.state = 0; Kernel.instance.setScreen(App.info); break;
                            case 6: App.info.state = 1; Kernel.instance.setScreen(App.info); break;
                            case 7: onExit(); break;
                        }
                        break;
                    case 1:
                        // The last entry goes back. The others set roundCount to 1 << (cursor+2),
                        // so entries 0, 1 and 2 give 4, 8 and 16.
                        if (cursor == maxIndex) { menuLevel = 0; maxIndex = 7; }
                        else { menuLevel = 2; App.game.roundCount = (byte)(1 << (cursor + 2)); }
                        cursor = 0;
                        break;
                    case 2:
                        // Other entries set the game level to cursor+1, that is 1 to 3.
                        if (cursor == maxIndex) { menuLevel = 0; cursor = 0; maxIndex = 7; }
                        else { menuLevel = 3; App.game.level = (byte)(cursor + 1); cursor = 0; }
                        break;
                    case 3:
                        if (cursor == maxIndex) { menuLevel = 0; cursor = 0; maxIndex = 7; break; }
                        // A new match drops any game that could have been resumed; sets to win is
                        // cursor+1.
                        App.game.canResume = false;
                        App.game.setsToWin = (byte)(cursor + 1);
                        App.game.setState(2);
                        break;
                }
            }
        }
    }

    /**
     * Saves the game state, ignoring failures, and shows /copy.png for two seconds in state 2;
     * without that image the kernel stops at once.
     */
    private void onExit() {
        Kernel.stopPlayer(midi);
        try { App.game.saveState(); } catch (Exception e) {}
        image = Kernel.loadImage("/copy");
        alertTime = System.currentTimeMillis();
        state = 2;
        if (image == null) Kernel.instance.stop(true);
    }

    public final void keyReleased(int key) {}

    public final void update() {
        try {
            switch (state) {
                case -2:
                     // Two pieces drop in and bounce until they settle, then the countdown runs
                     if (++sliderVel1 > 9) sliderVel1 = 9;
                     // Speed grows by 1 each frame up to 9. Past 13 the piece is put back at 13
                     // and bounces with three quarters of its speed reversed, with integer
                     // division rounding toward zero, so 9 becomes -6. At rest, a speed of 1 is
                     // cut to 0 on the same frame, so the pieces do come to a stop.
                     if ((sliderY1 += sliderVel1) > 13) { sliderY1 = 13; sliderVel1 = (-sliderVel1 * 3) / 4; }
                     if (++sliderVel2 > 9) sliderVel2 = 9;
                     if ((sliderY2 += sliderVel2) > 13) { sliderY2 = 13; sliderVel2 = (-sliderVel2 * 3) / 4; }
                     if (sliderY1 == 13 && sliderVel1 == 0 && sliderY2 == 13 && sliderVel2 == 0) countdown--;
                     // Any held key skips the wait.
                     boolean ready = countdown == 0 || Kernel.instance.keyState != 0;
                     if (ready) {
                        pointer = null;
                        background = null;
                        Kernel.instance.keyState = 0;
                        state = 1;
                        Kernel.playPlayer(midi, -1);
                     }
                     break;
                case 0:
                     if (image == null) {
                        // The splash replaces the 30 set on leaving the logo with 20 frames, or
                        // with 0 if the image is missing.
                        image = Kernel.loadImage("/splash");
                        if (image == null) timer = 0;
                        else timer = 20;
                     }
                     // The test uses the value before the decrement, so 20 gives 21 frames of
                     // splash.
                     if (timer-- == 0) {
                        image = null;
                        try {
                            background = GameImage.fromResource("/m.png");
                            pointer = GameImage.fromResource("/p.png");
                        } catch (Exception e) {}
                        sliderY1 = -100; sliderVel1 = 0;
                        sliderY2 = -150; sliderVel2 = 0;
                        // Two seconds in frames: 2 * (1000 / 66) = 30.
                        countdown = (int)(2L * (1000L / Kernel.instance.frameDelay));
                        state = -2;
                        timer = 30;
                     }
                     break;
                case -1:
                     if (image == null) {
                        image = Kernel.loadImage("/operador");
                        if (image == null) timer = 0;
                     }
                     // Starting from 45, the logo lasts 46 updates.
                     if (timer-- == 0) { image = null; state = 0; timer = 30; }
                     break;
                case 1:
                     if (image == null) image = Kernel.loadImage("/portada");
                     // Starting at 2 with direction 1, bounce runs 1, 0, -1, -2, -1 and so on,
                     // staying between -2 and 2.
                     if (bounce == 2 || bounce == -2) bounceDir = (byte)(-bounceDir);
                     bounce += bounceDir;
                     break;
                case 2:
                     // Stops once 2000 ms have passed since onExit.
                     if (System.currentTimeMillis() - alertTime > 2000L) Kernel.instance.stop(true);
                     break;
            }
        } catch (Exception e) {}
    }

    /**
     * Any exception ends the frame's drawing without output, for instance when an intro image
     * failed to load.
     */
    public final void paint(Painter g) {
        int w = SystemInfo.getScreenWidth();
        int h = SystemInfo.getScreenHeight();
        g.setClip(0, 0, w, h);
        try {
            switch (state) {
                case -2:
                    g.setColor(0xff6600);
                    g.fillRect(0, 0, w, h);
                    // The background is centered, and the pieces are drawn 103 and 137 pixels from
                    // its left edge at their bounce heights.
                    int x0 = (w - background.getWidth()) >> 1;
                    int y0 = (h - background.getHeight()) >> 1;
                    g.drawImage(background, x0, y0, 0);
                    g.drawImage(pointer, x0 + 103, y0 + sliderY1, 0);
                    g.drawImage(pointer, x0 + 137, y0 + sliderY2, 0);
                    return;

                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, w, SystemInfo.getScreenHeight());
                    if (image != null) drawCentered(image, g);
                    return;

                case -1:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, w, h);
                    if (image != null) drawCentered(image, g);
                    return;

                case 1:
                    g.setColor(0);
                    int fillW = SystemInfo.getScreenWidth();
                    int fillH = SystemInfo.getScreenHeight();
                    g.fillRect(0, 0, fillW, fillH);
                    if (image != null) {
                        g.drawImage(image, SystemInfo.getScreenWidth() >> 1, SystemInfo.getScreenHeight() - image.getHeight(), 17);
                    }
                    String text = "";
                    switch (menuLevel) {
                        // The top list shows the entry's own label, with the sound-state label
                        // added for entry 3. The other levels take labels from 13, 16 and 19
                        // onward and use label 12 for the back entry.
                        case 0: text = labels[cursor]; if (cursor == 3) text = text + " " + (soundOn ? labels[8] : labels[9]); break;
                        case 1: text = (cursor < maxIndex) ? labels[13 + cursor] : labels[12]; break;
                        case 2: text = (cursor < maxIndex) ? labels[16 + cursor] : labels[12]; break;
                        case 3: text = (cursor < maxIndex) ? labels[19 + cursor] : labels[12]; break;
                    }
                    int textWidth = font.stringWidth(text);
                    int tx = (SystemInfo.getScreenWidth() - textWidth) >> 1;
                    // The arrows sit 5 pixels outside the text and move outward by bounce. With a
                    // screen 176 wide, text 40 wide, '<' 6 wide and bounce 2, this gives tx 68, lx
                    // 55 and rx 115.
                    int lx = (tx - font.charWidth('<') - 5) - bounce;
                    int rx = tx + textWidth + 5 + bounce;
                    textY = SystemInfo.getScreenHeight() - 32;
                    g.setColor(0xffff00);
                    font.drawString(g, "<", lx, textY, 16);
                    font.drawString(g, ">", rx, textY, 16);
                    g.setColor(0xffffff);
                    font.drawString(g, text, tx, textY, 16);
                    return;

                case 2:
                    g.setColor(0);
                    int bgW = SystemInfo.getScreenWidth();
                    int bgH = SystemInfo.getScreenHeight();
                    g.fillRect(0, 0, bgW, bgH);
                    if (image != null) drawCentered(image, g);
                    return;
            }
        } catch (Exception e) {}
    }

    private static void drawCentered(GameImage img, Painter g) {
        int cx = (SystemInfo.getScreenWidth() - img.getWidth()) >> 1;
        int cy = (SystemInfo.getScreenHeight() - img.getHeight()) >> 1;
        g.drawImage(img, cx, cy, 0);
    }

    /**
     * Kernel.onShow relies on this to lift the pause when the menu is visible again.
     */
    public final void setVisible(boolean visible) {
        Kernel.instance.paused = !visible;
    }
}
