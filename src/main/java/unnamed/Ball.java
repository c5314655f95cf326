package unnamed;

import app.App;
import javax.gameui.GameImage;
import javax.gameui.Painter;

/**
 * Proyectil con vuelo parabólico, rebotes y animación propia.
 */
public final class Ball {

    /** Estado "en reposo". */
    public static final byte STATE_STILL = 0;
    /** Estado "volando" tras el lanzamiento. */
    public static final byte STATE_FLYING = 1;
    /** Estado de vuelo tras un rebote en el piso. */
    public static final byte STATE_DOWN = 2;

    /** Tabla de senos en pasos de 3 grados (0..90), escalada a 32768. */
    public static char[] sinTable = new char[]{
            0, 1714, 3425, 5126, 6812, 8480, 10125, 11743, 13327, 14876, 16384, 17846, 19260, 20621,
            21926, 23170, 24351, 25465, 26509, 27481, 28377, 29196, 29935, 30591, 31164, 31651, 32051, 32364,
            32588, 32723, 32768};

    /** Estado actual del proyectil ({@link #STATE_STILL}, {@link #STATE_FLYING} o {@link #STATE_DOWN}). */
    public byte state;
    /** Hoja de frames del proyectil mientras {@link #frame} es negativo. */
    public GameImage ballImage;
    /** Imagen dibujada mientras {@link #bounceTimer} es distinto de 0. */
    public GameImage sandImage;
    /** Imagen dibujada cuando {@link #bounceTimer} está entre -5 y 5. */
    public GameImage crashImage;
    /** Imagen del destello que se dibuja en la posición de salida. */
    public GameImage hitImage;
    /** Hoja de frames usada mientras {@link #frame} es 0 o mayor. */
    public GameImage bfImage;
    /** Temporizador de la animación de rebote (hay rebote en curso si ≠ 0). */
    private byte bounceTimer;
    /** Posición X actual de la bala en coordenadas "globales" (mismas unidades que la cámara). */
    public int x;
    /** Posición Y actual de la bala en coordenadas "globales". */
    public int y;
    /** Divisor de escala aplicado a la conversión de coordenadas globales → pantalla. */
    private int scale;
    /** Potencia del último lanzamiento. */
    public short power;
    /** Velocidad horizontal inicial calculada con seno. */
    private int vx;
    /** Velocidad vertical inicial calculada con seno. */
    private int vy;
    /** Ángulo de elevación con el que se disparó (0..90). */
    public byte launchAngle;
    /** Contador de tiempo acumulado, usado para integrar la trayectoria. */
    private int time;
    /** Cuadrado del tiempo en el tick anterior. */
    private int prevEnergy;
    /** Cuadrado del tiempo en el tick actual. */
    private int energy;
    /** Incremento del tiempo por tick. */
    private byte accel;
    /** Desplazamiento horizontal por tick. */
    public int windForce;
    /** Desplazamiento vertical inicial por tick. */
    private int verticalPull;
    /** X desplazada 200 unidades en el sentido del movimiento; se usa para detectar el cruce por 0. */
    public int targetX;
    /** X de la bala en el tick anterior (usado para detectar el cruce por 0). */
    private int prevX;
    /** Cantidad de rebotes restantes. */
    private byte bounces;
    /** Coordenada X en pantalla donde se dibuja la bala. */
    public short drawX;
    /** Coordenada Y en pantalla donde se dibuja la bala. */
    public short drawY;
    /** Dirección del disparo (-1, 0, +1). */
    public byte dir;
    /** Posición de llegada prevista en unidades de pantalla. */
    public int screenX;
    /** X de llegada prevista por {@link #simulate(int)}, con un desvío aleatorio. */
    public int worldX;
    /** Índice de frame actual de la animación alternativa (cuando ≥ 0). */
    public byte frame;
    /**
     * Tabla de animaciones: cada fila empieza con la longitud y sigue con los
     * índices {@code y} de la imagen a mostrar.
     */
    private byte[][] animations = new byte[][]{

            {4, 0, 1, 2},

            {4, 2, 1, 0},

            {10, 0, 0, 0, 1, 1, 1, 2, 2, 2},

            {10, 2, 2, 1, 1, 0, 0, 0, 0, 0},

            {2, 0},

            {2, 3}
    };
    /** Animación actual; una de {@link #animations}. */
    private byte[] frames;
    /** Índice del frame dentro de {@link #frames} que se está mostrando. */
    private byte frameIndex;
    /** Indica que la bala ya está descendiendo; se actualiza cada tick. */
    public boolean descending = false;
    /** X inicial usada para dibujar el destello. */
    private int startX;
    /** Y inicial usada para dibujar el destello. */
    private int startY;
    /** Contador del destello de salida. */
    private byte flash; // = 0;


    /**
     * This puts the projectile at rest at height 0 on X camX, showing the single-frame row
     * animations[4]. dir takes the sign of camX: -1 when negative, 1 otherwise.
     */
    public final void init(int camX) {
        state = STATE_STILL;
        x = camX;
        y = 0;
        scale = 39000;
        frames = this.animations[4];
        frameIndex = 1;
        bounceTimer = 0;
        dir = 0;
        if (camX < 0) {
            dir = DIR_RIGHT_FLAG;
        } else {
            dir = DIR_LEFT_FLAG;
        }
        frame = -1;
    }

    public final void draw(Painter painter) {
        // Global to screen: the offset from the camera is scaled by 1024/scale. With scale 39000,
        // an offset of 3900 gives 102, minus 6 = 96. The -6 centres the 12-pixel sprite and the
        // -12 puts its bottom edge at the point. Y is subtracted the other way because global Y
        // grows upward.
        drawX = (short) ((((x - MatchScreen.camera[CAMERA_X]) << 10) / scale) - 6);
        drawY = (short) ((((MatchScreen.camera[CAMERA_Y] - y) << 10) / scale) - 12);
        if (frame < 0) {
            // Shifting the sheet up by row*12 under a 12x12 clip shows only that row.
            int row = frames[frameIndex];
            painter.setClip(drawX, drawY, 12, 12);
            painter.drawImage(ballImage, drawX, drawY - (row * 12), 20);
        } else {
            drawX -= 11;
            drawY -= 9;
            painter.setClip(drawX, drawY, 23, 19);
            painter.drawImage(bfImage, drawX, drawY - (frame * 19), 20);
            // frame loops inside its block of three rows (0,1,2,0... or 3,4,5,3...), because
            // reaching a multiple of 3 steps it back by 3.
            frame++;
            if (frame % 3 == 0) {
                frame -= 3;
            }
        }
        if (bounceTimer != 0) {
            // bounceTimer starts at dir and moves 2*dir per draw until it passes ±40. With dir 1
            // it runs 1,3,...,41 and then resets, which is 21 draws. The sand clip slides with it.
            painter.setClip(drawX + bounceTimer + 6, drawY - 5, 6, 25);
            painter.drawImage(sandImage, drawX + 6, drawY - 5, 17);
            // The crash image shows only while |bounceTimer| < 5, the first draws of a bounce. The
            // wide clip is needed because it is drawn at the fixed Y 31.
            if ((bounceTimer > -5) && (bounceTimer < 5)) {
                painter.setClip(-100, -100, 200, 200);
                painter.drawImage(crashImage, drawX + 6, 31, 17);
            }
            bounceTimer = (byte) (bounceTimer + (dir << 1));
            if ((bounceTimer < -40) || (bounceTimer > 40)) {
                bounceTimer = 0;
            }
        }
        // frames[0] is the row length, so frameIndex cycles 1..frames[0]-1. For {4,0,1,2} it shows
        // rows 0,1,2.
        frameIndex = (byte) (frameIndex + 1);
        if (frameIndex == frames[0]) {
            frameIndex = 1;
        }
        if (flash > 0) {
            short flashX = (short) ((((startX - MatchScreen.camera[CAMERA_X]) << 10) / scale) - 6);
            short flashY = (short) ((((MatchScreen.camera[CAMERA_Y] - startY) << 10) / scale) - 10);
            painter.setClip(flashX, flashY, 9, 11);
            // flash starts at 8, so flash>>3 is 1 only on the first draw: row 1 once, then row 0
            // for seven draws.
            painter.drawImage(hitImage, flashX, flashY - (11 * (flash >> 3)), 20);
            flash = (byte) (flash - 1);
        }
    }

    /**
     * This is also used for bounces (power/3 at the same angle) and for the deflection at X = 0
     * (angle + 45).
     */
    public final void launch(int power, int launchAngle, byte dir) {
        frame = -1;
        // Angles above 90 are mirrored so the table index stays within 0..30: 105 becomes 75.
        if (launchAngle > 90) {
            launchAngle = 180 - launchAngle;
        }
        this.launchAngle = (byte) launchAngle;
        this.dir = dir;
        this.power = (short) power;
        if (state == STATE_STILL) {
            state = STATE_FLYING;
            // bounces is set only when leaving STATE_STILL, so relaunches from update keep
            // counting down. Example: angle 30 gives 60/10+1 = 7, and angle 90 gives 1.
            bounces = (byte) (((90 - launchAngle) / 10) + 1);
        }
        int sine;
        // index = angle/3 selects the sine, and sinTable[30 - index] is then the cosine.
        int index = launchAngle / LAUNCH_ANGLE_STEP;
        if (index < 0) {
            index = -index;
            sine = -sinTable[index];
        } else {
            sine = sinTable[index];
        }
        // vx and vy carry the 32768 table scale, which >> 15 removes. Example: power 100 at 45
        // degrees gives 400*23170 = 9268000, and >>15 = 282, so verticalPull is 282 and windForce
        // is dir*282.
        power = power << 2;
        this.accel = 1;
        this.vx = power * sinTable[30 - index]; // mas fuerza horizontal cuanto mas flat
        this.vy = power * sine; // mas fuerza vertical cuanto mas parado
        this.time = 0;
        this.windForce = dir * ((this.accel * this.vx) >> 15);
        this.verticalPull = (this.vy * this.accel) >> 15;
        prevEnergy = 0;
        descending = false; //resetea aterrizaje
        int[] result;
        if (dir > 0) {
            result = simulate(20000);
        } else {
            result = simulate(-20000);
        }
        worldX = result[0];
        // Example: worldX 9100 gives 100 - 4 - 1 = 95.
        screenX = (worldX / 91) - 4 - 1;
        // desvío pseudoaleatorio según el reloj y el nivel
        final short deviation = (short) (100 + ((char) System.currentTimeMillis() & 0xffff) * (450 - (App.game.level << 5) - (App.game.level << 1)) / 65535);
        // deviation is 100 plus the clock's low 16 bits times (450 - 34*level) / 65535. At level 5
        // it falls in 100..380. Above level 13 the factor turns negative and the deviation drops
        // below 100.
        worldX += deviation;
        try {
            // The clock's low two bits pick one of the first four animations.
            int rnd = (int) (System.currentTimeMillis() & 0x3);
            frames = animations[rnd & 0xffff];
            frameIndex = 1;
        } catch (Exception e) {
        }
        startX = x;
        startY = y;
        flash = 8;
        App.game.court.assignLeader(worldX);
    }


    /**
     * Altura estimada de la trayectoria en la X dada; -40 si el cálculo falla.
     */
    public final int heightAt(int x) {
        try {
            final int dx;
            if (x > this.x) {
                dx = x - this.x;
            } else {
                dx = this.x - x;
            }
            // t is the number of ticks needed to cover dx at windForce per tick. A windForce of 0
            // divides by zero and lands in the catch, which returns -40.
            int t = dx / (windForce < 0 ? -windForce : windForce);
            // Summing the per-tick rise from update gives pull*t - 5t². Example: pull 282, dx
            // 2820, windForce 282 give t = 10 and (282-50)*10 = 2320 above the current y.
            int y = ((verticalPull - (5 * accel * t)) * t);
            return this.y + y;
        } catch (Exception e) {
            return -40;
        }
    }

    /**
     * Calcula la corrección necesaria para apuntar hacia una posición.
     *
     * <p>Resultado: {@code [0]} = magnitud, {@code [1]} = sentido de la rotación
     * ({@code -1} o {@code 1}), {@code [2]} = número de pasos.</p>
     *
     * @param i        índice de la base propia
     * @param basket   X objetivo (0 = la base contraria)
     * @param magnitud magnitud del disparo
     * @return vector de corrección: {@code [0]}=magnitud, {@code [1]}=sentido,
     * {@code [2]}=pasos
     */
    public static short[] computeCorrection(int i, int basket, byte magnitud) {
        final short[] res = new short[3];
        // This gives the partner index: 0↔1 and 2↔3, with bit 0 flipped.
        byte shiftBasket = (byte) (i & 2);
        if ((i & 1) == 0) {
            shiftBasket = (byte) (shiftBasket + 1);
        }
        res[0] = magnitud;
        // Steps shrink for stronger shots: magnitud 60 gives 80 units per step, and 40 gives 120.
        final short dim = (short) (80 + (2 * (60 - magnitud)));
        int target;
        if (basket == 0) {
            target = App.game.court.positions[shiftBasket][BASKET_COL_X];
        } else {
            target = basket;
        }
        target -= App.game.court.positions[i][BASKET_COL_X];
        // 75% de correcion.
        if ((target = target - (target >> 2)) > 0) {
            res[1] = 1;
            res[2] = (short) (target / dim);
        } else {
            res[1] = -1;
            res[2] = (short) (-target / dim);
        }
        return res;
    }

    /**
     * Avanza la física del proyectil un tick, maneja el rebote en el piso y
     * el cruce por X = 0.
     */
    public final void update() {
        switch (this.state) {
            case STATE_STILL:
                return;
            case STATE_DOWN:
            case STATE_FLYING:
                prevX = x;

                this.x += windForce; // x(t)=posicion inicial+(velocidad inicial*t)
                // Since time starts at 0 with prevEnergy 0, drop runs 0, 5, 15, 25..., that is
                // 5*(2t-1) after the first tick, a constant pull of 10 per tick².
                energy = time * time; // y(t)=vel inicial*sen(angulo) * t - 1/2 g*t^2
                int drop = 5 * (energy - prevEnergy); // vel_inicial*tiempo - aceleracion*tiempo*tiempo
                this.y += verticalPull - drop; // giro de los ejes, y invierto el signo de la variacion.
                prevEnergy = energy;
                // descending turns true once the per-tick drop exceeds the upward pull, and stays
                // true until the next launch.
                if (drop > verticalPull) {
                    descending = true;

                }

                if (this.y <= 0) { // toco el piso
                    if (App.game.state == 3) {
                        App.game.setState(7);
                    }

                    // y is clamped to 0 before relaunching, so the bounce starts from the floor.
                    this.y = 0;
                    this.bounces--;
                    if (bounces > 0) {
                        this.state = STATE_DOWN;
                        // This relaunches with a third of the power. launch resets time, so the
                        // bounce follows its own arc, and being in STATE_DOWN keeps bounces from
                        // being reset.
                        this.launch(this.power / LAUNCH_ANGLE_STEP, this.launchAngle, this.dir);
                    } else {
                        this.state = STATE_STILL;
                        frames = animations[5];
                        frameIndex = 1;
                    }
                    // A sand trail starts only if none is running.
                    if (bounceTimer == 0) {
                        bounceTimer = dir;
                    }
                }
                this.time += accel;
                if (windForce > 0) {
                    // targetX leads x by 200 in the direction of travel, so the crossing of X = 0
                    // is detected 200 units early and x then jumps to targetX. Example: prevX -250
                    // and x -150 moving right give targetX 50 > 0, which triggers it.
                    targetX = x + 200;
                } else {
                    targetX = x - 200;
                }
                // cruce por X = 0
                if (((targetX > 0) && (prevX < 0)) || ((targetX < 0) && (prevX > 0))) {
                    x = targetX;
                    // Height bands at the crossing: below 1300 stops here, 1300..1999 bounces
                    // back, 2000..2199 deflects upward, and 2200 or more passes over.
                    if (y < 2200) {
                        if (this.y < 1300) {
                            if (App.game.state == 3) {
                                App.game.setState(8);
                            }
                            return;
                        }
                        if (this.y < 2000) {
                            this.dir = 0;
                            this.x -= windForce;
                            // This reverses and halves the horizontal speed: 282 becomes -141.
                            windForce = 0 - (windForce >> 1);
                            prevX = x; // asi puede pasar de nuevo su punto.
                            return;
                        }
                        x += windForce;
                        // The deflection raises the angle by 45, and launch mirrors it above 90:
                        // 60 gives 105, which is launched as 75.
                        this.launch(this.power / LAUNCH_ANGLE_STEP, this.launchAngle + 45, this.dir);
                        if (App.game.court.shooting) {
                            App.game.setState(8);
                        } else {
                            App.game.endRally(targetX);
                        }
                        return;
                    }
                    if (App.game.court.shooting) {
                        App.game.setState(8);
                    } else {
                        App.game.endRally(targetX);
                    }
                }
                break;
        }

    }

    /**
     * Calcula un ángulo a partir de una distancia horizontal y la altura Y actual.
     *
     * @param distance distancia horizontal (se usa su valor absoluto)
     * @return {@code 90 - distance / 220 - (y / 110 + 6)}
     */
    public final byte calcAngle(int distance) {
        if (distance < 0) {
            distance = -distance;
        }
        // Example: distance 2200 at y 1100 gives 90 - 10 - (10 + 6) = 64.
        return (byte) ((short) (90 - (distance / 220)) - ((y / 110) + 6));
    }

    /**
     * Simula la trayectoria parabólica sin modificar el estado actual del proyectil.
     * Integra la física paso a paso hasta que la bala alcanza el X límite en
     * dirección {@link #dir}. Devuelve el X de cruce, la altura Y en ese punto
     * y la cantidad de ticks consumidos.
     *
     * @param vdir X límite de la simulación
     * @return array {@code [xCrossing, yAtCrossing, ticks]}; si no hubo cruce, `xCrossing = 0`
     */
    public final int[] simulate(int vdir) {
        int maxX = 0;
        int maxY = 0;
        short minY = 0;
        boolean wasBelow300 = false;
        final int[] next = new int[]{maxX, maxY, minY};
        try {
            int px = this.x;
            int py = this.y;
            // vx and vy hold the tick counter and the previous squared tick. They are copied so
            // the same integration as update runs on locals.
            int vx = this.time;
            int vy = this.prevEnergy;

            // The floor for prediction is 300, not 0. A start at or below 300 gets one grace step
            // under it, and the next dip stops the run.
            if (py <= 300) {
                wasBelow300 = true;
            }
            short time = 0;
            while (true) {
                // The loop runs while px is short of vdir in the direction of dir. With dir 0 it
                // does nothing.
                if (!(((dir < 0) && (px > vdir)) || ((dir > 0) && (px < vdir)))) {
                    break;
                }
                px += windForce;
                int sq = vx * vx;
                py += verticalPull - (5 * (sq - vy));
                vy = sq;
                if (py <= 300) {
                    // si empezó bajo 300 se tolera un paso más antes de cortar
                    if (!wasBelow300) {
                        py = 300;
                        break;
                    }
                    wasBelow300 = false;
                }
                vx += accel;
                time++;
            }

            // result[0] gets px only when the run stopped short of vdir. A path that reaches vdir
            // leaves it 0.
            if (((vdir < x) && (px > vdir)) || ((vdir > x) && (px < vdir))) {
                maxX = px;
            }
            maxY = py;
            // The third slot holds the tick count.
            minY = time;
            next[0] = maxX;
            next[1] = maxY;
            next[2] = minY;
        } catch (Exception e) {
        }
        return next;
    }

    /**
     * This matches the 3-degree spacing of sinTable, and it also divides the power on each
     * relaunch.
     */
    private static final int LAUNCH_ANGLE_STEP = 3;
    private static final int BASKET_COL_X = 0;
    private static final int CAMERA_X = 0;
    private static final int CAMERA_Y = 1;
    private static final int DIR_RIGHT_FLAG = -1;
    private static final int DIR_LEFT_FLAG = 1;
}
