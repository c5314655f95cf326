package unnamed;

import app.App;
import javax.gameui.GameImage;
import javax.gameui.Painter;
import javax.gameui.SystemInfo;

/**
 * Pantalla de ayuda del juego. Muestra la playa, una chica animada (boca y
 * ojos) y las páginas de texto cargadas desde {@code /ayuda.txt}, con una
 * animación de demostración según la página.
 */
public final class HelpScreen extends Screen {

    /** mapa de teclas del {@link Kernel}. */
    private short[] keys;

    /** fuente bitmap. */
    private BitmapFont font;

    /** todos los textos de ayuda cargados desde {@code /ayuda.txt}. */
    private String[] helpTexts;

    /** líneas de la página actual (con saltos de línea según el ancho). */
    private String[] lines;

    /** índice de la página actual. */
    private byte page;

    /** alto de fila (incluye spacing). */
    private byte lineHeight;

    /** contador de ticks hasta el siguiente paso. */
    private byte delay;

    /**
     * Temporizador de la animación de la boca. Cuando {@code <= 0}
     * avanza al siguiente frame.
     */
    private byte blinkTimer;

    /**
     * Contador de pasos de la animación de la boca (ver {@link #mouthFrame}).
     * Pasado el último paso, se reinicia a 0 al azar.
     */
    private byte frameCounter;

    /** Indice actual de la secuencia de boca. */
    private byte mouthFrame;
    /**
     * Frames de la boca; cada entrada es la fila de la hoja de imagen a mostrar.
     */
    private byte[] mouthFrames = new byte[]{-1, 0, -1, 1};

    /**
     * Estado actual de la animación de los ojos. Cuando está en 0, los ojos
     * están abiertos; al activarse el parpadeo, {@code blinkState} avanza por
     * la secuencia {@link #eyeFrames} y vuelve a 0.
     */
    private byte blinkState;
    /**
     * Frames de los ojos; cada entrada es la fila de la hoja de imagen a mostrar.
     */
    private byte[] eyeFrames = new byte[]{-1, 0, 1, 0};

    /** Campo de juego de la animación de demostración. */
    private Playfield scroller = new Playfield();

    /** Imagen de la playa (parte superior). */
    private GameImage playerImage;

    /** Imagen de la chica. */
    private GameImage girlImage;

    /** Hoja de frames de la boca. */
    private GameImage mouthImage;

    /** Hoja de frames de los ojos. */
    private GameImage eyesImage;

    public final boolean enter() {
        keys = Kernel.instance.keyMap;
        // On this screen, getScreenWidth gives vertical extents and getScreenHeight gives
        // horizontal ones.
        MatchScreen.horizonY = (short) (SystemInfo.getScreenWidth() - 124);
        // font is loaded in activate, so enter must run after it.
        lineHeight = (byte) (font.lineHeight + 3);
        setPage(0);
        return true;
    }

    /**
     * Selecciona la página indicada, configura el {@link #scroller} y formatea
     * el texto correspondiente.
     *
     * @param index índice de la página (0..10)
     */
    private void setPage(int index) {
        page = (byte) index;
        String text = "";
        // Every page change resets the playfield and camera, so the demo restarts from the same
        // place.
        scroller.setup(-5000, -28000, 5000, 5000);
        scroller.sideSign[0] = -1;
        scroller.sideSign[1] = 1;
        scroller.drawY = (short) SystemInfo.getScreenWidth();
        MatchScreen.camera[0] = -5000;
        switch (page) {
            case 0:
                // Pages read helpTexts[0..15], so /ayuda.txt must yield at least 16 entries.
                text = helpTexts[1];
                scroller.state[0] = 0;
                break;
            case 1:
                text = new StringBuffer()
                        .append(helpTexts[0]).append(" ")
                        .append(helpTexts[2]).toString();
                scroller.state[0] = 2;
                break;
            case 2:
                text = new StringBuffer()
                        .append(helpTexts[0]).append(" ")
                        .append(helpTexts[3]).toString();
                scroller.state[0] = 0;
                // The first demo step comes after 30 ticks. Pages 4..6 keep whatever delay was
                // left.
                delay = 30;
                break;
            case 3:
                text = new StringBuffer()
                        .append(helpTexts[4]).append(":\n")
                        .append(helpTexts[5]).toString();
                scroller.state[0] = 0;
                delay = 30;
                break;
            case 4:
            case 5:
            case 6:
                text = new StringBuffer()
                        .append(helpTexts[0]).append(" ")
                        .append(helpTexts[2 + page]).toString();
                break;
            case 7:
                text = helpTexts[9];
                scroller.state[0] = 0;
                break;
            case 8:
                text = new StringBuffer()
                        .append(helpTexts[10]).append('\n')
                        .append(helpTexts[11])
                        .toString();
                break;
            case 9:
                text = new StringBuffer()
                        .append(helpTexts[12]).append('\n')
                        .append(helpTexts[13])
                        .toString();
                break;
            case 10:
                text = new StringBuffer()
                        .append(helpTexts[14]).append('\n')
                        .append(helpTexts[15])
                        .toString();
                break;
        }
        int w = SystemInfo.getScreenHeight();
        // Wrap width example: a horizontal extent of 240 gives ((240-135)>>1) + 60 = 112 pixels.
        lines = App.splitText(null, font, ((w - 135) >> 1) + 60, text);
    }

    public final void activate() {
        super.activate();
        font = App.getFont();
        helpTexts = App.splitText("/ayuda.txt", null, 0, null);
        scroller.loadAssets();
        playerImage = Kernel.loadImage("/playa");
        girlImage = Kernel.loadImage("/chica");
        mouthImage = Kernel.loadImage("/boca_t");
        eyesImage = Kernel.loadImage("/ojos_t");
    }

    public final void deactivate() {
        super.deactivate();
        int i;
        try {
            i = helpTexts.length - 1;
            // The loop stops before index 0, but dropping the array releases it anyway. The catch
            // covers a deactivate that runs before the texts were loaded.
            while (i > 0) {
                helpTexts[i] = null;
                i--;
            }
            helpTexts = null;
        } catch (Exception ex) {
        }
        try {
            i = lines.length - 1;
            while (i > 0) {
                lines[i] = null;
                i--;
            }
            lines = null;
        } catch (Exception ex) {
        }
        scroller.releaseAssets();
        System.gc();
    }

    public final void release() {
    }

    /**
     * Maneja las teclas: {@code keys[13]} y {@code keys[14]} salen de la ayuda,
     * {@code keys[12]} avanza (o sale tras la última página), {@code keys[8]}
     * retrocede y {@code keys[9]} avanza.
     */
    public final void keyPressed(int key) {
        // There is no return after leaving, so the later checks still run against the same key.
        if ((key == keys[13]) || (key == keys[14])) {
            Kernel.instance.setScreen(App.menu);
        }
        // This key leaves the help after page 10, while keys[9] just stops there.
        if (key == keys[12]) {
            if (page < 10) {
                setPage(page + 1);
            } else {
                Kernel.instance.setScreen(App.menu);
            }
        }
        if ((key == keys[8]) && (page > 0)) {
            setPage(page - 1);
        }
        if ((key == keys[9]) && (page < 10)) {
            setPage(page + 1);
        }
    }

    /**
     * Avanza la física del {@link #scroller} y dispara el siguiente paso de
     * animación del playfield según la página actual.
     */
    public final void update() {
        scroller.updatePhysics();
        // Once the demo player gets past -1000 it is sent back to -9000, which keeps it on the
        // left.
        if (scroller.positions[0][0] > -1000) {
            scroller.positions[0][0] = -9000;
        }
        scroller.bounds = MatchScreen.projectToShorts(scroller.bounds,
                scroller.positions);
        scroller.bounds[0][1] = (short) (scroller.bounds[0][1] - 10);
        scroller.sideSign[0] = -1;
        switch (page) {
            case 2:
                delay = (byte) (delay - 1);
                if (delay <= 0) {
                    // Page 2 repeats the launch every 40 ticks, after an initial 30.
                    scroller.groundY = (short) (scroller.bounds[0][1] - 3);
                    scroller.setAnimState(0, (byte) 11);
                    scroller.launch(0, 90, 200);
                    delay = 40;
                } else {
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                delay = (byte) (delay - 1);
                if (delay <= 0) {
                    // The clock's low two bits choose a state from 5..8.
                    scroller.setAnimState(0, (byte) (5 + (System.currentTimeMillis() & 3)));
                    delay = 38;
                } else {
                    return;
                }
                break;
            case 8:
            case 9:
            case 10:
                // After a launch, reaching 1000 in state 11 switches to 15 on page 8 and to 12 on
                // pages 9 and 10.
                if ((scroller.positions[0][1] >= 1000)
                        && (scroller.state[0] == 11)) {
                    if (page == 8) {
                        scroller.setAnimState(0, 15);
                    } else {
                        scroller.setAnimState(0, 12);
                    }
                }
                delay = (byte) (delay - 1);
                if (delay <= 0) {
                    if (page == 10) {
                        // Page 10 picks state 14 or 13 depending on which side of 0 the player
                        // stands.
                        if (scroller.positions[0][0] >= 0) {
                            scroller.setAnimState(0, 14);
                        } else {
                            scroller.setAnimState(0, 13);
                        }
                    } else {
                        scroller.setAnimState(0, 11);
                        scroller.launch(0, 90, 200);
                    }
                    delay = 40;
                } else {
                    return;
                }
                break;
        }
    }

    /**
     * Pinta la pantalla: fondo del cielo, playa, la chica animada, el recuadro
     * con el texto y la animación del playfield.
     *
     * <p>El parpadeo de los ojos y la boca se decide con el reloj del sistema
     * en lugar de generar números aleatorios.</p>
     */
    public final void paint(Painter g) {
        int _y;
        int _x;
        int j;

        //  fondo
        g.setColor(0x73bcfd);
        g.fillRect(0, 0, SystemInfo.getScreenHeight(), 74);

        g.drawImage(playerImage, 0, 74, 20);
        g.setColor(0);
        _y = (74 + playerImage.getHeight());
        _x = SystemInfo.getScreenHeight();
        g.fillRect(0, _y, _x, SystemInfo.getScreenWidth());
        _x = SystemInfo.getScreenHeight() - 135;
        _y += 6;
        g.drawImage(girlImage, _x, _y, 20);
        // boca: cambia de frame cada 2 llamadas
        blinkTimer = (byte) (blinkTimer - 1);
        // The mouth advances every second paint. frameCounter 1..3 shows mouthFrames[1..3]. Index
        // 0 is never shown because the counter grows before use.
        if (blinkTimer <= 0) {
            blinkTimer = 2;
            frameCounter = (byte) (frameCounter + 1);
            byte rand = (byte) System.currentTimeMillis();
            if (frameCounter > 3) {
                mouthFrame = -1;
                // Past 3, the mouth stays hidden until the clock's low byte, read as signed,
                // exceeds 50, which is 77 of 256 values.
                if (rand > 50) {
                    frameCounter = 0;
                }
            } else {
                mouthFrame = mouthFrames[frameCounter];
            }
        }
        g.setClip(_x + 75, _y + 58, 18, 16);
        // Row -1 draws the sheet below the 16-pixel clip, so nothing shows.
        g.drawImage(mouthImage, _x + 75, _y + 58 - (mouthFrame * 16), 20);
        // parpadeo de los ojos: el inicio lo decide el reloj del sistema.
        if (blinkState > 0) {
            blinkState = (byte) (blinkState + 1);
            if (blinkState >= eyeFrames.length) {
                blinkState = 0;
            }
        } else {
            // A signed low byte above 120 covers 7 of 256 values, so blinks start rarely. A blink
            // runs rows 0,1,0 and then returns to -1, which draws nothing.
            if ((byte) System.currentTimeMillis() > 120) {
                blinkState = 1;
            }
        }
        g.setClip(_x + 68, _y + 35, 32, 17);
        g.drawImage(eyesImage, _x + 68, _y + 35 - (eyeFrames[blinkState] * 17), 20);
        j = SystemInfo.getScreenHeight();
        g.setClip(0, 0, j, SystemInfo.getScreenWidth());

        // recuadro con el texto
        _y = (74 + playerImage.getHeight());
        g.setColor(0xff0000);
        j = SystemInfo.getScreenHeight()-1;
        g.drawRect(0, _y, j, SystemInfo.getScreenWidth()-_y-1);
        g.setColor(0xffffff);

        j = (_y + 4);
        _x = ((_x + 30) >> 1);
        _y = 0;
        // lines is filled by setPage, so painting before enter would fail here.
        while (_y < lines.length) {
            font.drawString(g, lines[_y], _x, j, 1);
            j += lineHeight;
            _y++;
        }
        // animación del playfield
        g.translate(120, 64);
        scroller.render(g);

    }

    public final void setVisible(boolean visible) {
        // Hiding the screen pauses the kernel, and showing it resumes.
        Kernel.instance.paused = !visible;
    }
}
