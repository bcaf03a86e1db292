package IsletJ;

import imgreader.DataAccess;

import java.util.EnumMap;
import java.util.Map;

/**
 * Settings of the current run, kept for the next one
 */
public class Parameters {
    /**
     * Static fields, so the values chosen stay for the next run in the same session.
     */
    public static boolean prenormalized = false;
    public static boolean doResize = false;
    public static boolean resizeBeforeNormalization = false;
    /** size factor of the resized images */
    public static double resizeFactor = 0.5;
    public static boolean isletsSampler = true;
    public static boolean saveNormalized = false;
    public static boolean showNormalized = false;
    /** pixels cut from each border of the read images */
    public static int crop = 0;
    /**
     * Pixel steps for islet and other pixels, set from the training dialog.
     */
    public static int fgInc = 2;
    public static int bgInc = 10;
    /** minimal diameter (pixels) of the contoured regions */
    public static double thrDiam = 20.0;

    private static final Map<Key, DataAccess> data = new EnumMap<>(Key.class);

    static {
        // Every key starts at the home folder with an empty pattern.
        String home = System.getProperty("user.home");
        for(Key key : Key.values())
            data.put(key, new DataAccess(home, ""));
        // Ground-truth file names must contain this pattern.
        data.get(Key.GT_DIR).setPattern("_gt");
        data.get(Key.CLASSIFIER_NAME).setPath(home + "/islets.model");
    }

    /**
     * The shared instance for the key, so setters change the stored settings.
     */
    public static DataAccess getData(Key key) {
        return data.get(key);
    }

    /**
     * A folder, or the classifier file for CLASSIFIER_NAME
     */
    public static String getPath(Key key) {
        return data.get(key).getPath();
    }

    /**
     * Comma-separated patterns; empty when not set
     */
    public static String getPattern(Key key) {
        // Never returns null, so callers can split the result or test it for emptiness.
        String pattern = data.get(key).getPattern();
        return pattern == null ? "" : pattern;
    }
}
