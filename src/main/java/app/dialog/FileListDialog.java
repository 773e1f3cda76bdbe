package app.dialog;

import java.io.File;
import java.util.ArrayList;

import picker.FilePicker;


public class FileListDialog extends FilePicker {

    private String getFileExtension(File f) {
        String s = f.getPath();

        // The extension keeps its dot and is cut at the last dot of the whole path, e.g.
        // "a/track.GPX" gives ".GPX" and "dir.x/file" gives ".x/file"; no dot gives null.
        int i = s.lastIndexOf(".");
        if (i < 0) {
            return null;
        }
        return s.substring(i);
    }


    @Override
    protected boolean isItemVisible(File file) {
        boolean z = super.isItemVisible(file);

        if (z) {

            if (isDirectory(file)) {
                //directory
                return z;
            }

            // the extension filter applies only in modes 0 and 2
            if (this.mode != 0 && this.mode != 2) {
                return z;
            }


            // An empty filter shows every file.
            if (this.extensionFilter.size() == 0) {
                return z;
            }

            String extension = getFileExtension(file);
            for (String filterExtension : this.extensionFilter) {

                // A ".*" entry shows every file, including files with no extension.
                if (filterExtension.equalsIgnoreCase(".*")) {
                    return z;
                }

                if (extension != null && filterExtension.equalsIgnoreCase(extension)) {
                    return true;
                }
            }
            z = false;
        }

        return z;
    }

    private ArrayList<String> extensionFilter = new ArrayList<>();

    public void setExtensionFilter(ArrayList<String> exts) {
        for (String ext : exts) {
            // Entries must contain a dot because they are compared, ignoring case, with extensions
            // that keep the dot; the list itself is stored, not copied.
            if (!ext.contains(".")) {
                throw new RuntimeException("Extension filter should contain dot");
            }
        }
        extensionFilter = exts;
    }

}
