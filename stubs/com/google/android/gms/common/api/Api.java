// Stand-in for Google Play services' sign-in, which is not rebuilt here.
package com.google.android.gms.common.api;

public class Api<O> {
}
