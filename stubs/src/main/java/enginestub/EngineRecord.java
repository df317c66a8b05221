package enginestub;

/**
 * Stand-in engine's call record, for tests: each call that the project's code made into the
 * engine stand-in (libtxrtmpsdk, built from stubs/src/main/c), one line each.
 */
public final class EngineRecord {
	static {
		System.loadLibrary("txrtmpsdk");
	}

	private EngineRecord() {
	}

	public static native String[] lines();

	public static native void clear();
}
