/*
 * Collects nine display and hardware figures into one float array in a fixed order, reading
 * display metrics, memory info and processor count from the system at call time.
 */
package seldera.cardiff.ac.uk.device.monitor.hardware;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Reads the display and hardware figures of the device.
 */
public class DeviceSpecReader {

    /**
     * @return in fixed order: width and height in pixels, density, density dpi, x and y dpi,
     * refresh rate, processor count, total memory in MB
     */
    public static float[] getSpecs(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full display size, including areas taken by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);

        // Integer figures are widened to float; totalMem is in bytes, so 2147483648 bytes become
        // 2048 MB.
        return new float[]{
                metrics.widthPixels,
                metrics.heightPixels,
                metrics.density,
                metrics.densityDpi,
                metrics.xdpi,
                metrics.ydpi,
                activity.getWindowManager().getDefaultDisplay().getRefreshRate(),
                Runtime.getRuntime().availableProcessors(),
                memory.totalMem / (1024f * 1024f)
        };
    }
}
