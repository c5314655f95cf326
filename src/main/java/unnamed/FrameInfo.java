package unnamed;

public final class FrameInfo { 

    // ===================================================================================
    // FIELDS:

    public short id, srcWidth, srcHeight,
                 offsetX, offsetY;
    public javax.a.a.f image;
    public short srcX, srcY;
    public short[][] hitboxes;


}
