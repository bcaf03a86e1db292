/*
 * Joins the comma-separated patterns of the given keys, in lower case and in key order; keys with
 * empty patterns add nothing, and pieces are not trimmed.
 */
package imgreader;

import IsletJ.Key;
import IsletJ.Parameters;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lower-case, comma-separated patterns of the given keys
 */
public class PatternList extends ArrayList<String> {

    public PatternList(Key... keys) {
        for(Key key : keys) {
            String pattern = Parameters.getPattern(key);
            if( ! pattern.isEmpty() )
                addAll(Arrays.asList( pattern.toLowerCase().split(",") ));
        }
    }
}
