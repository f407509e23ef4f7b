/*
 * Stand-in for the Dropbox Java SDK's DbxClientV2. Dropbox's servers can't be reached from here, so the
 * account's files live in a folder on this machine: the system property "dropbox.folder", by default
 * <java.io.tmpdir>/dropbox-standin. Two installs given the same folder share one account.
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

public class DbxClientV2 {

    private final DbxUserFilesRequests files;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("'accessToken' should not be null");
        }
        File root = new File(System.getProperty("dropbox.folder",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
        files = new DbxUserFilesRequests(root);
    }

    public DbxUserFilesRequests files() {
        return files;
    }
}
