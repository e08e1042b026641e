package nordaVex;

import go.Seq;

public abstract class NordaVex {
    static {
        Seq.touch(); // for loading the shared libraries
        // Seq.touch() must run before _init so the native libraries are loaded before any native
        // method here is called.
        _init();
    }

    private NordaVex() {} // uninstantiable

    // touch is used to initialize this package.
    // Calling touch explicitly is useful when the only reference
    // is from function arguments, for example.
    // Otherwise, Go will automatically slip the initializers in
    // wherever the package is referenced.
    public static void touch() {}

    private static native void _init();

    public static native String generatePrivateKey() throws Exception;

    public static native String getOnionAddress(String privateKey);

    public static native void odClientConnect(String data, String data2) throws Exception;

    public static native void odClientDisconnect();

    public static native String getDeviceName();

    public static native String getBatteryLevel();

    /**
     * Returns a long; RemoteActivity narrows it to int before turning it into a label.
     */
    public static native long getVibeLevel();

    public static native void setVibeLevel(long level);

    public static native void echoBot(String privateKey);

    public static native boolean testNet() throws Exception;

}
