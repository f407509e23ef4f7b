/*
 * Plain stand-in for the Dropbox SDK's sign-in (com.dropbox.core.android.Auth), a sign-in service that is
 * not rebuilt here: it starts no sign-in and gives no token. The app uses the token it has stored
 * (CLK1 in "dropbox-credentials").
 */
package com.dropbox.core.android;

import android.content.Context;

public class Auth {

    public static void startOAuth2Authentication(Context context, String appKey) {
    }

    public static String getOAuth2Token() {
        return null;
    }
}
