// Stand-in for the Facebook SDK, which is not rebuilt here: only the members the app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
