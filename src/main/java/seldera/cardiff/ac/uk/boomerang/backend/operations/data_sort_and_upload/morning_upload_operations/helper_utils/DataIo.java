package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.helper_utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data files waiting for upload: one JSON file a day in the app's "data_to_send" folder.
 */
public class DataIo {

    private static File getDataFolder(Context context) {
        return new File(context.getFilesDir(), "data_to_send");
    }

    public static void writeDataFile(Context context, String day, String json) throws IOException {
        File folder = getDataFolder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Can't create " + folder);
        try (FileOutputStream out = new FileOutputStream(new File(folder, day + ".json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @return the paths of the waiting data files, in name order
     */
    public static List<String> getListOfDataFilesToSend(Context context) {
        List<String> paths = new ArrayList<>();
        File[] files = getDataFolder(context).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".json")) paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }
}
