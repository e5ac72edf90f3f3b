package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.DataSortingAndUploadScheduler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.helper_utils.DataIo;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.typhon.encryption.TyphonCrypt;
import seldera.cardiff.ac.uk.boomerang.utils.BackgroundJobManager;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;
import seldera.cardiff.ac.uk.logging.Logger;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The morning upload: each waiting data file is encrypted with TyphonCrypt and posted, with its IV
 * and the client public key, to the upload server; a file the server took is deleted. The server's
 * address is the "uploadServerUrl" setting, with R.string.upload_server_url as its default.
 */
public class DataUploadCommandReceiver extends BroadcastReceiver {

    private static boolean upload(String serverUrl, TyphonCrypt crypt, File file) throws Exception {
        String[] encrypted = crypt.encrypt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (encrypted == null) return false;
        byte[] body = new JSONObject()
                .put("name", file.getName())
                .put("data", encrypted[0])
                .put("iv", encrypted[1])
                .put("key", crypt.getClientPublicKey())
                .toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode() / 100 == 2;
        } finally {
            connection.disconnect();
        }
    }

    static void uploadAll(Context context) {
        String serverUrl = PreferenceUtils.getMainPreferences(context)
                .getString("uploadServerUrl", context.getString(R.string.upload_server_url));
        try {
            TyphonCrypt crypt = TyphonCrypt.doesCryptExist(context)
                    ? TyphonCrypt.fetchExistingCrypt(context)
                    : TyphonCrypt.Builder.build(context);
            for (String path : DataIo.getListOfDataFilesToSend(context)) {
                File file = new File(path);
                if (upload(serverUrl, crypt, file)) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // The files stay for the next upload
            Logger.printLine("Upload failed: " + e);
        }
        // The next screen-on schedules the sort and upload again
        DataSortingAndUploadScheduler.cancelAllScheduledOperations(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.printLine("@DataUploadCommandReceiver");
        final PendingResult pendingResult = goAsync();
        BackgroundJobManager.runNow(context,
                new BackgroundJobManager.BackgroundJobBlock() {
                    @Override
                    public Object run() {
                        uploadAll(context.getApplicationContext());
                        return null;
                    }
                },
                new BackgroundJobManager.OnBackgroundJobResult() {
                    @Override
                    public void run(Object object) {
                        pendingResult.finish();
                    }
                });
    }
}
