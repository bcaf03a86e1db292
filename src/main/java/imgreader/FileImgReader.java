/*
 * Lists a folder's files once, at build time: it keeps names with an image extension that, in
 * lower case, contain the pattern and none of the excluded parts, sorts them, and then opens each
 * one to keep only those ImageJ can read and, when byImage is set, those that are 24-bit RGB. That
 * list is fixed afterwards. getImage opens the matching file again on each call, crops it and
 * titles it with its file name. The Builder gathers the options before build.
 */
package imgreader;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The images of a folder whose names hold its pattern, in name order
 */
public class FileImgReader implements Reader {

    public static class Builder {
        private final DataAccess data;
        private List<String> pattEx = new ArrayList<>();
        private boolean byImage = false;
        private int crop = 0;

        public Builder(DataAccess data) {
            this.data = data;
        }

        /**
         * Lower-case name parts of files to leave out
         */
        public Builder pattEx(List<String> pattEx) {
            this.pattEx = pattEx;
            return this;
        }

        /**
         * true: only RGB images count
         */
        public Builder getByImage(boolean byImage) {
            this.byImage = byImage;
            return this;
        }

        /**
         * Pixels cut from each border
         */
        public Builder crop(int crop) {
            this.crop = crop;
            return this;
        }

        public FileImgReader build() {
            return new FileImgReader(this);
        }
    }

    private final List<File> files;
    private final int crop;

    private FileImgReader(Builder b) {
        crop = b.crop;
        // A null pattern is treated as empty.
        String pattern = b.data.getPattern() == null ? "" : b.data.getPattern().toLowerCase();
        // listFiles gives null when the path is not a readable folder; that case yields an empty
        // list.
        File[] all = new File(b.data.getPath()).listFiles(File::isFile);
        files = Arrays.stream(all == null ? new File[0] : all)
            .filter(f -> f.getName().toLowerCase().matches(".*\\.(tiff?|png|jpe?g|bmp|gif)")
                && f.getName().toLowerCase().contains(pattern))
            .filter(f -> b.pattEx.stream().noneMatch(p -> f.getName().toLowerCase().contains(p)))
            .sorted()
            .filter(f -> {
                // Every candidate is fully opened once here only for this check; getImage opens it
                // again later.
                ImagePlus imp = IJ.openImage(f.getPath());
                return imp != null && ( ! b.byImage || imp.getBitDepth() == 24 );
            })
            .collect(Collectors.toList());
    }

    @Override
    public int getNImages() {
        return files.size();
    }

    @Override
    public ImagePlus getImage(String name) {
        for(File f : files) {
            // An empty name takes the first listed file; otherwise the file name without its
            // extension must equal name exactly, case included.
            if( name.isEmpty() || baseName(f.getName()).equals(name) ) {
                ImagePlus imp = IJ.openImage(f.getPath());
                if( crop > 0 ) {
                    // Cuts crop pixels from each side, e.g. a 1000x800 image with crop 10 becomes
                    // 980x780, starting at (10, 10).
                    imp.setRoi(new Roi(crop, crop, imp.getWidth() - 2*crop, imp.getHeight() - 2*crop));
                    imp = imp.crop();
                }
                // Set after cropping, so the title is the file name with its extension.
                imp.setTitle(f.getName());
                return imp;
            }
        }
        return null;
    }

    @Override
    public List<String> getNames() {
        return files.stream().map(File::getName).collect(Collectors.toList());
    }

    public static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole; "a.b.tif" gives "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
