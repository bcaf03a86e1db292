package imgreader;

/**
 * A folder (or file) with the pattern its file names must hold
 */
public class DataAccess {
    private String path;
    /**
     * Equals path until the path really changes.
     */
    private String oldPath;
    private String pattern;

    public DataAccess(String path, String pattern) {
        this.path = path;
        this.oldPath = path;
        this.pattern = pattern;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path used before the last change of path; the path itself until then
     */
    public String getOldPath() {
        return oldPath;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPath(String path) {
        // Setting the same path again keeps oldPath. A null path throws here.
        if( ! path.equals(this.path) ) {
            oldPath = this.path;
            this.path = path;
        }
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
