package a.a.a.a.a;

/**
 * Rotations of a frame, as indexes: a 0, b 90, c 180, d 270 degrees.
 */
public final class r {
    public static final int a = 0;
    public static final int b = 1;
    public static final int c = 2;
    public static final int d = 3;

    private r() {
    }
}
