/*
 * Plain stand-in for Google's ads consent SDK (com.google.ads.consent), an ads service that is not
 * rebuilt here. It keeps no consent: reset() has nothing to forget.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void reset() {
    }
}
