package javax.gameui;

public class SystemInfo {
    public static int getScreenWidth() {
        return com.telbelia.j2em.Config.screenWidth;
    }

    public static int getScreenHeight() {
        return com.telbelia.j2em.Config.screenHeight;
    }
}
