/*
 * Stand-in for the Dropbox Java SDK's DbxRequestConfig and its builder.
 */
package com.dropbox.core;

public class DbxRequestConfig {

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder();
    }

    public static class Builder {

        public DbxRequestConfig build() {
            return new DbxRequestConfig();
        }
    }
}
