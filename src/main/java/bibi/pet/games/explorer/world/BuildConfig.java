package bibi.pet.games.explorer.world;

public final class BuildConfig {
    public static final String APPLICATION_ID = "bibi.pet.games.explorer.world";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "firebase";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.0.5";

    public BuildConfig() {
    }
}
