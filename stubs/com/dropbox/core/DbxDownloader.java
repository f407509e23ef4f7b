/*
 * Stand-in for the Dropbox Java SDK's DbxDownloader: copies a file of the stand-in's folder to a stream.
 */
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.Function;

public class DbxDownloader<R> {

    private final File file;
    private final Function<File, R> result;

    public DbxDownloader(File file, Function<File, R> result) {
        this.file = file;
        this.result = result;
    }

    public R download(OutputStream out) throws DbxException, IOException {
        try {
            Files.copy(file.toPath(), out);
        } finally {
            // Closes out here; the SDK's download leaves the caller's stream open.
            out.close();
        }
        return result.apply(file);
    }
}
