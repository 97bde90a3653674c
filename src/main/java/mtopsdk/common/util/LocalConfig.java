package mtopsdk.common.util;

/**
 * Switches the app sets for itself.
 */
public class LocalConfig {
    private static final LocalConfig instance = new LocalConfig();

    /**
     * These have the same names as RemoteConfig's fields but are separate values.
     */
    public boolean enableSpdy = true;
    public boolean enableSsl = true;

    public static LocalConfig getInstance() {
        return instance;
    }
}
