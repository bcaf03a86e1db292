/*
 * Shared text constants; FINISHED_T is shown when a run ends.
 */
package IsletJ;

public class StrDefs {
    public static final String FINISHED_T = "Finished";
}
