/*
 * Stand-in for the Dropbox Java SDK's UploadUploader: writes a stream into the stand-in's folder.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadUploader {

    private final File file;

    UploadUploader(File file) {
        this.file = file;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        file.getParentFile().mkdirs();
        try {
            // Overwrites existing files, unlike the SDK's default add mode.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        return new FileMetadata(file);
    }
}
