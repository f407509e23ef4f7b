/*
 * Stand-in for the Dropbox Java SDK's file requests, done on the stand-in's folder (see DbxClientV2).
 * A missing path fails as Dropbox fails it: a DbxException naming the SDK's error.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;

public class DbxUserFilesRequests {

    private final File root;

    public DbxUserFilesRequests(File root) {
        this.root = root;
    }

    private File file(String path) {
        return new File(root, path);
    }

    /**
     * Returns nothing, unlike the SDK, where deleteV2 returns a DeleteResult.
     */
    public void deleteV2(String path) throws DbxException {
        File file = file(path);
        if (!file.exists()) {
            throw new DbxException("DeleteErrorException: path/not_found " + path);
        }
        delete(file);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public DbxDownloader<FileMetadata> download(String path) throws DbxException {
        File file = file(path);
        // A folder also fails as not_found here, where Dropbox reports path/not_file.
        if (!file.isFile()) {
            throw new DbxException("DownloadErrorException: path/not_found " + path);
        }
        return new DbxDownloader<>(file, FileMetadata::new);
    }

    public UploadUploader upload(String path) throws DbxException {
        return new UploadUploader(file(path));
    }

    public FileMetadata getMetadata(String path) throws DbxException {
        File file = file(path);
        if (!file.exists()) {
            throw new DbxException("GetMetadataErrorException: path/not_found " + path);
        }
        return new FileMetadata(file);
    }
}
