// Stand-in for com.nononsenseapps.filepicker.Utils (NoNonsense file picker), because no registry here serves it.
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.io.File;

public class Utils {

    /** The file behind a picked file Uri. */
    public static File getFileForUri(Uri uri) {
        // Takes the whole path, where the library strips a leading root segment first.
        return new File(uri.getPath());
    }
}
