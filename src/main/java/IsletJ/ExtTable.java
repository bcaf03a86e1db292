package IsletJ;

import ij.measure.ResultsTable;

/**
 * Tables whose rows carry a 1/0 validity flag column.
 */
public class ExtTable extends ResultsTable {
    /** column that marks a row valid (1) or not (0) */
    public static final String RT_VALID = "Valid";
}
