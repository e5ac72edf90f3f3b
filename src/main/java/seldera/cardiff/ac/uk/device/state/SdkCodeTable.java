package seldera.cardiff.ac.uk.device.state;

import android.os.Build;

public class SdkCodeTable {
    private static final int[] codesApi19 = new int[]{9,10,5,8,4,11,6,2};
    private static final int[] codesApi18 = new int[]{9,10,5,8,4,11,6,2};
    private static final int[] codesApi16 = new int[]{9,10,5,8,4,11,6,2};

    /**
     * The same static array is returned on every call for API 16 and up, so callers must not
     * modify it. Below API 16 it is a new empty array.
     */
    public static int[] getCodes(){
        if (Build.VERSION.SDK_INT >= 19) {
            return codesApi19;
        } else if (Build.VERSION.SDK_INT >= 18) {
            return codesApi18;
        } else if (Build.VERSION.SDK_INT >= 16) {
            return codesApi16;
        } else {
            return new int[0];
        }
    }
}
