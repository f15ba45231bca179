// Stand-in for MultipleImageSelect (com.darsh.multipleimageselect), written for this project; only the members the app calls.
package com.darsh.multipleimageselect.helpers;

public class Constants {
    public static final int REQUEST_CODE = 2000;
    public static final String INTENT_EXTRA_LIMIT = "limit";
    public static final String INTENT_EXTRA_IMAGES = "images";
}
