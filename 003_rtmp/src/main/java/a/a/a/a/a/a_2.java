package a.a.a.a.a;

/**
 * Display modes.
 */
public final class a_2 {

    /**
     * How a frame fills the view: a fit inside, b crop to fill.
     */
    public static final class a_3 {
        public static final int a = 0;
        public static final int b = 1;

        private a_3() {
        }
    }

    private a_2() {
    }
}
