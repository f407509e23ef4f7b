/*
 * Stand-in for the Dropbox Java SDK's FileMetadata of a file in the stand-in's folder.
 */
package com.dropbox.core.v2.files;

import java.io.File;
import java.util.Date;

public class FileMetadata {

    private final Date serverModified;

    FileMetadata(File file) {
        // Local file time, not Dropbox's server time.
        serverModified = new Date(file.lastModified());
    }

    public Date getServerModified() {
        return serverModified;
    }
}
