package a.a.a.a.a;

/**
 * Rotations of a frame, as indexes of 0, 90, 180 and 270 degrees.
 */
public final class Rotation {
    /**
     * A value times 90 gives the degrees; QuadCoords uses it as an index into ImageOrientation.
     */
    public static final int NORMAL = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private Rotation() {
    }
}
