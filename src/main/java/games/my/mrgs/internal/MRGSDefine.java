/*
 * Holds SDK-wide constants; the private constructor keeps the class from being instantiated.
 */
package games.my.mrgs.internal;

/**
 * Fixed values of the SDK.
 */
public final class MRGSDefine {
    /**
     * The key that stored tokens are encoded with; it must never change, or saved sessions are lost.
     */
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "mrgs.pasteboard.applications.v1";

    private MRGSDefine() {
    }

    /**
     * Returns its argument unchanged.
     */
    public static String show_encript_string(String value) {
        return value;
    }
}
