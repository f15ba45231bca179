// Stand-in for Google Play services maps/location (com.google.android.gms), written for this project; only the members the app calls.
package com.google.android.gms.common.api;

public final class Api {
}
