package com.telbelia.j2em;

/** Estado de la pantalla emulada, compartido por el emulador y la API del teléfono. */
public final class DisplayState {
    public static boolean headless;
    public static int screenWidth;
    public static int screenHeight;
    /** El emulador pinta cada cuadro con un Painter nuevo: doble buffer propio. */
    public static boolean active = true;
}
