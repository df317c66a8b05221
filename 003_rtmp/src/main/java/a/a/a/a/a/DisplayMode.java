package a.a.a.a.a;

/**
 * Display modes.
 */
public final class DisplayMode {

    /**
     * How a frame fills the view: fit inside, or crop to fill.
     */
    public static final class FillMode {
        public static final int FIT = 0;
        public static final int CROP = 1;

        /**
         * Holds constants only and is never instantiated.
         */
        private FillMode() {
        }
    }

    private DisplayMode() {
    }
}
