/*
 * Stand-in for the Dropbox Java SDK (com.dropbox.core), whose client talks only to Dropbox's own servers.
 * The stand-in keeps the account's files in a folder on this machine (see DbxClientV2).
 */
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }
}
