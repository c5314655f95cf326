/*
 * Full-screen information panel that shows rules, credits, team selection, a loss message or a win
 * message, chosen by the state byte. activate loads the font, the interface strings and the frame
 * and flag images. setState reads texts and imageX, so activate must run before enter, which
 * replays setState with the current state. setState lays out the panel through setPanel and wraps
 * the message into lines. paint draws those lines with a vertical scroll, then the state's flags,
 * then the frame image on top, while keyPressed moves the flag selection or leaves the screen.
 */
package unnamed;

import app.App;
import javax.gameui.GameImage;
import javax.gameui.Painter;
import javax.gameui.SystemInfo;

public final class InfoScreen extends Screen {

    // ===================================================================================
    // FIELDS:

    public byte state;

    private BitmapFont font;
    private GameImage image;
    private GameImage flags;
    /**
     * lines holds the wrapped lines of the current message and is rebuilt by every setState call.
     */
    private String[] texts, lines; // "texts" para cargar el "interfase.txt"
    private short[] keyCodes;


    /**
     * scrollOffset is the panel-relative y of the first line, and scrollLimit is the value it
     * restarts from.
     */
    private short scrollOffset, scrollLimit; // variables para el scroll del mensaje
    /**
     * scrollStep is added to scrollOffset once per paint. selected is the flag index 0..15 used in
     * state 2.
     */
    private byte scrollStep, selected;
    private short panelX, panelY, textX;
    private short panelWidth, panelHeight;
    /**
     * This is the anchor passed to BitmapFont.drawString: 1 centres the text on textX and 0
     * left-aligns it.
     */
    private int textCentered;

    private int imageX, imageY;

   
    //...........................................................................................
    // LOGIC:


    public final boolean enter() {
        // Key table entries 8 to 11 move the flag selection, and entries 12 to 14 confirm.
        keyCodes = Kernel.instance.keyMap;
        setState(state);
        return true;
    }
   
    public final void activate() {
        super.activate();

        font = App.getFont();
        texts = App.splitText("/interfase.txt", null, 0, null);
        try {
            image = GameImage.fromResource("/interfase.png");
            imageX = (SystemInfo.getScreenWidth() - image.getWidth()) >> 1;
            imageY = (short)((SystemInfo.getScreenHeight() - image.getHeight()) >> 1);

            flags = GameImage.fromResource("/banderas.png");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    public final void deactivate() {
        super.deactivate();
        for (int i = 0; i < texts.length; ++i)
            texts[i] = null;
        try {
            image = null;
            flags = null;
        } catch (Exception e) {}
    }  

    public final void release() {
        try {
            for (byte i = 0; i < lines.length; ++i)
                lines[i] = null;
        } catch (Exception e) {}
    }

    public final void keyPressed(int key) {
        switch (state) {
            case 2:
                // mueve la seleccion por la cuadricula de 4x4 banderas
                if(key == keyCodes[8])  { if ((selected -= 4) < 0)  selected += 16; }
                if(key == keyCodes[9])  { if ((selected += 4) >= 16) selected -= 16; }
                // Moving left from column 0 wraps to column 3 of the same row. 4 becomes 3,
                // (3+1)%4 is 0, so it becomes 7; likewise 0 becomes -1 and then 3.
                if(key == keyCodes[10]) { if ((--selected + 1) % 4 == 0) selected += 4; }
                // Moving right from column 3 wraps to column 0: 7 becomes 8, which is a multiple
                // of 4, so it becomes 4.
                if(key == keyCodes[11]) { if (++selected % 4 == 0)   selected -= 4; }
                if (key == keyCodes[13] || key == keyCodes[12] || key == keyCodes[14]) {
                    try {
                        // The chosen flag index becomes the player's team before the game switches
                        // state.
                        App.game.ownIndex = selected;
                        App.game.setState(13);
                    } catch (Exception e) { e.printStackTrace(); }

                    return;
                }
                break;

            case 3:
                // On the loss screen, any key sends the game back to its state 0.
                App.game.setState(0);
                break;

            default:
                // States 0, 1 and 4 leave for the menu only on a confirm key.
                if(key == keyCodes[13] || key == keyCodes[12] || key == keyCodes[14])
                        Kernel.instance.setScreen(App.menu);

                break;
        }
    }

    public final void keyReleased(int key) {
    }

    //...........................................................................................
    // PLOTTING:

    public final void update() {
    }

    public final void paint(Painter painter) {
        painter.setColor(0x000000);
        painter.fillRect(0, 0, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
        painter.setColor(0x395235);
        painter.fillRect(panelX, panelY, panelWidth, panelHeight);
        painter.setColor(0xffffff);
        // The clip is set in screen coordinates before the translate. Lines are then positioned
        // relative to the panel top but still cut at the panel edges.
        painter.setClip(panelX, panelY, panelWidth, panelHeight);
        painter.translate(0, panelY);

        // Aqui pinta la ventana donde aparecerán los mensajes
        int i = 0;
        int y = (int)scrollOffset;
        if (scrollOffset <= 0) {
            y = (int)(scrollOffset % font.lineHeight);
            i = (int)(-scrollOffset / font.lineHeight);
        }
        if (i < lines.length)
            do {
                // Drawing stops at the first line that would start below the panel.
                if (y >= panelHeight)
                    break;
                font.drawString(painter, lines[i], textX, y, textCentered);
                y += font.lineHeight;
            } while (++i < lines.length);

        painter.translate(0, -panelY);

        // Scrolling advances once per paint. After the text has moved (2 + lines.length)
        // MenuScreen.lineHeight units above the panel top, it restarts from scrollLimit. When
        // scrollStep is 0 the offset never changes.
        if ((scrollOffset = (short)(scrollOffset + scrollStep)) < -(2 + lines.length) * MenuScreen.lineHeight)
            scrollOffset = scrollLimit;

        i = panelX + 20;
        y = panelY + 60;

        switch (state) {
            case 0:
            case 1:
                break;

            case 2:
                font.drawString(painter, App.game.countries[selected], textX, y + 80, 1);
                painter.setColor(0xffff00);
                // Flags form a 4x4 grid of 22x16 cells spaced 25 by 19 pixels. The selected flag
                // gets a yellow box 3 pixels larger on every side.
                for (byte j = 0; j < 16; ++j) {
                    int k = panelX + 20 + (j % 4) * 25;
                    int l = panelY + 60 + (j >> 2) * 19;
                    if (j == selected) {
                        painter.setClip(0, 0, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
                        painter.fillRect(k-3, l-3, 28, 22);
                    }
                    painter.setClip(k, l, 22, 16);
                    // banderas.png stacks the flags in 16-pixel bands, with flag j at y = 16*j.
                    // Shifting the image up by that amount and clipping to 22x16 shows just one
                    // flag.
                    painter.drawImage(flags, k, l - (j << 4), 0x14);
                }
                break;

            case 3:
                y = panelY + (panelHeight >> 1) + 16;
                font.drawString(painter, texts[3], i + 44 + 3, y, 1);
                painter.setClip(i, y, 176, 16);
                // The player's flag is drawn at the left and the opponent's flag (order[stage]) 66
                // pixels to its right, with texts[3] centred between them.
                painter.drawImage(flags, i, y - (App.game.ownIndex << 4), 0x14);
                painter.drawImage(flags, i + 66, y - (App.game.order[App.game.stage] << 4), 0x14);
                break;
        }

        // The full-screen clip is restored so the frame image is drawn over everything.
        painter.setClip(0, 0, SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight());
        painter.drawImage(image, imageX, imageY, 0x14);
    }

    public final void setState(byte newState) {
        switch (this.state = newState) {
            case 0:
                // Rules and credits scroll, left-aligned, wrapped to the panel width minus 20.
                setPanel(imageX + 12, imageY + 77, 163, 191, 0, 0, true, false);
                lines = App.splitText("/rules.txt", App.font, (int)panelWidth - 20, null);
                break;

            case 1:
                setPanel(imageX + 12, imageY + 77, 163, 191, 0, 0, true, false);
                lines = App.splitText("/about.txt", App.font, (int)panelWidth - 20, null);
                break;
               
            case 2: // Seleccione su equipo
                lines = App.splitText(null, App.font, 100, texts[0]);
                setPanel(imageX + 12, imageY + 77, 163, 191, 0, 30, false, true);
                // This overrides the centred textX that setPanel just computed, so it must come
                // after setPanel. The text is centred 70 pixels into the panel, to the right of
                // the flag grid.
                textX = (short)(panelX + 20 + 50);
                selected = 0;
                break;

            case 3: // Perdio
                setPanel(imageX + 12, imageY + 77, 163, 191, 0, 30, false, true);
                textX = (short)(panelX + 20 + 50);
                lines = App.splitText(null, App.font, 100,
                                        texts[1] +
                                        " " +
                                        App.game.countries[App.game.order[App.game.stage]] +
                                        "\n\n" +
                                        texts[2]);
                break;

            case 4: // Gano el juego
                // The win screen puts its image at the top and uses the rest of the screen below
                // it as a full-width scrolling panel.
                imageY = 0;
                image = Kernel.loadImage("/final_scr");

                setPanel(0, image.getHeight(), SystemInfo.getScreenWidth(), SystemInfo.getScreenHeight() - image.getHeight(), 0, 0, true, true);

                lines = App.splitText(null, App.font, (int)panelWidth - 20,
                                        texts[4] +
                                        "\n" +
                                        texts[5] +
                                        "\n\n" +
                                        texts[6]);
                break;
        }
    }   

    private void setPanel(int x, int y, int width, int height, int start, int end, boolean scroll, boolean centered) {
        panelX = (short)x;
        panelY = (short)y;
        panelWidth = (short)width;
        panelHeight = (short)height;
        if (centered) {
            // For the standard width of 163, the text is centred at panelX + 81.
            textX = (short)(panelX + (width >> 1));
            textCentered = 1;
        } else
        {
            textX = panelX;
            textCentered = 0;
        }
        // Scrolling panels start with the text just below the panel bottom and move it up 2 pixels
        // per paint. Fixed panels place the text at y = end and never move it.
        if (scroll)
           scrollOffset = scrollLimit = panelHeight;
        else {
            scrollOffset = scrollLimit = (short)end;
            scrollStep = 0;
            return;
        }
        scrollStep = -2;
    }

    public final void setVisible(boolean visible) {
        // Hiding the screen pauses the kernel, and showing it resumes.
        Kernel.instance.paused = !visible;
    }
}
