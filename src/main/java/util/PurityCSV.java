package util;

import IsletJ.ExtTable;
import IsletJ.Key;
import IsletJ.Parameters;

import ij.IJ;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The purity of each image in a CSV file of the output folder
 */
public class PurityCSV {

    private static final String HEADER = "Image,Purity";

    /**
     * Writes the header
     * @return the CSV's path
     */
    public static String writeHeader() {
        String file = new File(Parameters.getPath(Key.OUTPUT_DIR), "purity.csv").getPath();
        // A null table writes the header alone, emptying any earlier file.
        write(file, null);
        return file;
    }

    /**
     * Rewrites the file from the whole table; title is the image just added
     */
    public static void saveData(String title, ExtTable table, String file) {
        // The whole file is rewritten each time, so the table must hold every row so far.
        write(file, table);
        IJ.showStatus("Purity of " + title + " saved to " + file);
    }

    private static void write(String file, ExtTable table) {
        try (PrintWriter out = new PrintWriter(file)) {
            out.println(HEADER);
            for(int i = 0; table != null && i < table.size(); ++i)
                out.println(table.getLabel(i) + "," + table.getValue("Purity", i));
        } catch(IOException e) {
            // The error goes to a dialog; the caller is not told.
            IJ.error("Cannot write " + file + ": " + e.getMessage());
        }
    }
}
