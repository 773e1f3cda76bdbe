/*
 * Narrows a file picker's listing to files whose extension matches a configured list, leaving
 * directories, and modes that do not show files, as the superclass decides. setExtensionFilter
 * stores the list after checking that every entry contains a dot. isItemVisible consults that list
 * for each item the superclass would already show. An empty list, or a ".*" entry, lets every file
 * through.
 */
package app.dialog;

import java.io.File;
import java.util.ArrayList;

import com.nononsenseapps.filepicker.FilePickerFragment;


public class FileListDialog extends FilePickerFragment {

    /**
     * Returns the path text from its last dot onward, dot included; for example "/sd/track.GPX"
     * gives ".GPX". The search covers the whole path, not just the file name, and the result is
     * null when there is no dot.
     */
    private String getFileExtension(File f) {
        String s = f.getPath();

        int i = s.lastIndexOf(".");
        if (i < 0) {
            return null;
        }
        return s.substring(i);
    }


    @Override
    protected boolean isItemVisible(File file) {
        boolean visible = super.isItemVisible(file);

        if (visible) {

            if (isDir(file)) {
                //directory
                return visible;
            }

            // the extension filter applies only in the modes that show files
            if (this.mode != MODE_FILE && this.mode != MODE_FILE_AND_DIR) {
                return visible;
            }


            if (this.extensionFilter.size() == 0) {
                return visible;
            }

            String extension = getFileExtension(file);
            for (String filterExtension : this.extensionFilter) {

                if (filterExtension.equalsIgnoreCase(".*")) {
                    return visible;
                }

                // Case is ignored, so a ".gpx" entry matches ".GPX"; a file with no dot never
                // matches here.
                if (extension != null && filterExtension.equalsIgnoreCase(extension)) {
                    return true;
                }
            }
            // Reached only when no entry matched and none was ".*".
            visible = false;
        }

        return visible;
    }

    private ArrayList<String> extensionFilter = new ArrayList<>();

    public void setExtensionFilter(ArrayList<String> exts) {
        for (String ext : exts) {
            if (!ext.contains(".")) {
                throw new RuntimeException("Extension filter should contain dot");
            }
        }
        // The caller's list itself is kept, so later changes to it change the filter.
        extensionFilter = exts;
    }

}
