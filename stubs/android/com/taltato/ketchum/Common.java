// Stand-in for the light-strip device SDK's Common (the device can't be had). The model checks
// answer from android.os.Build.MODEL, so a run poses as a supported phone by setting the model to
// a device code of Glyph (for example "22111", or "22111I", which also counts as 22111).
package com.taltato.ketchum;

import android.os.Build;

public class Common {

    public static boolean is20111() {
        return isModel(Glyph.DEVICE_20111);
    }

    public static boolean is22111() {
        return isModel(Glyph.DEVICE_22111);
    }

    public static boolean is23111() {
        return isModel(Glyph.DEVICE_23111);
    }

    public static boolean is23113() {
        return isModel(Glyph.DEVICE_23113);
    }

    public static boolean is24111() {
        return isModel(Glyph.DEVICE_24111);
    }

    public static boolean is25111() {
        return isModel(Glyph.DEVICE_25111);
    }

    /**
     * The side of the square light matrix.
     */
    public static int getDeviceMatrixLength() {
        return 25;
    }

    private static boolean isModel(String device) {
        return Build.MODEL != null && Build.MODEL.startsWith(device);
    }
}
