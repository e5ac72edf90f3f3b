/*
 * Exercises the path from log books to the upload server: the nightly sort turns each finished
 * day's books into one data file and deletes those books, and the morning upload sends each file
 * encrypted with TyphonCrypt and removes it once it has been sent. Both steps run by firing the
 * alarms DataSortingAndUploadScheduler registers rather than by calling the receivers. The upload
 * tests run the Python server from stubs/ as a child process on a free port, point the
 * uploadServerUrl preference at it and read what it saved into a temporary directory; tearDown
 * stops the process.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.SystemEvent;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.DataSortingAndUploadScheduler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations.DataSortingCommandReceiver;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations.helper_utils.DataToUploadCompiler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.DataUploadCommandReceiver;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.helper_utils.DataIo;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.typhon.encryption.TyphonCrypt;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nightly sort and the morning upload, encrypted with TyphonCrypt, to the stand-in server of
 * stubs/ started as the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Milliseconds in a day, 86,400,000, held as a long so daysAgo * DAY in midnight is computed
     * in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context context;
    private ShadowAlarmManager alarms;
    /**
     * Child process of the current server; null until startServer runs, which is why tearDown
     * checks it.
     */
    private Process server;
    /**
     * Temporary directory passed to the server, which saves each upload it receives there as a
     * file.
     */
    private File uploads;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        uploads = Files.createTempDirectory("uploads").toFile();
    }

    @After
    public void tearDown() {
        if (server != null) server.destroy();
    }

    /**
     * Gets a free port from the OS by binding port 0 and closing the socket, starts the server on
     * it, then tries to connect every 50 ms. It returns the port on the first successful
     * connection and rethrows the last failure after 102 failed attempts, about five seconds.
     */
    private int startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/upload_server.py", String.valueOf(port), uploads.getPath())
                .inheritIO().start();
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return port;
            } catch (Exception notYet) {
                if (tries > 100) throw notYet;
                Thread.sleep(50);
            }
        }
    }

    /**
     * Sends the first scheduled alarm whose PendingIntent targets the given receiver class, then
     * calls Host.idle before returning; it throws when no alarm targets that receiver, so a test
     * fails if scheduling never happened.
     */
    private void fire(Class<?> receiver) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver);
    }

    /**
     * Start of today minus whole days, e.g. midnight(2) is today's midnight less 172,800,000 ms;
     * the test books carry these values in their names, and the sort's day list is compared
     * against them.
     */
    private static long midnight(int daysAgo) {
        return TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis() - daysAgo * DAY;
    }

    /** Log books for two days past and for today. */
    private void logThreeDays() {
        // Two books for the day two back, one for yesterday and one for today, each named
        // prefix-midnight, plus a reminders book with no day in its name; only the first two days
        // count as past.
        BookRegistry.getBook("900-" + midnight(2)).write("1", new SystemEvent(900, 1L));
        BookRegistry.getBook("kae-" + midnight(2)).write("2", new SystemEvent(3, 2L));
        BookRegistry.getBook("901-" + midnight(1)).write("3", new SystemEvent(901, 3L));
        BookRegistry.getBook("901-" + midnight(0)).write("4", new SystemEvent(901, 4L));
        BookRegistry.getBook("reminders").write("5", new SystemEvent(0, 5L));
    }

    @Test
    public void encryptionRoundTrips() throws Exception {
        // No crypt exists before the builder runs; building and encrypting once stores one that
        // fetchExistingCrypt can reload.
        assertFalse(TyphonCrypt.doesCryptExist(context));
        String[] sealed = TyphonCrypt.Builder.build(context).encrypt("{\"a\":1}");
        assertTrue(TyphonCrypt.doesCryptExist(context));

        // After building, the crypt store must hold no entry named serverPrivateKey.
        assertFalse(context.getSharedPreferences("typhon-crypt-store", Context.MODE_PRIVATE).contains("serverPrivateKey"));

        TyphonCrypt fetched = TyphonCrypt.fetchExistingCrypt(context);
        assertEquals("{\"a\":1}", fetched.decrypt(sealed[0], sealed[1]));
        // Changes only the last character of the first element, to 1 if it was 0 and to 0
        // otherwise, so it always differs; decrypt must then return null rather than any text.
        char last = sealed[0].charAt(sealed[0].length() - 1);
        String changed = sealed[0].substring(0, sealed[0].length() - 1) + (last == '0' ? '1' : '0');
        assertNull(fetched.decrypt(changed, sealed[1]));
    }

    @Test
    public void nightlySortWritesOneFilePerPastDay() throws Exception {
        logThreeDays();
        // The undumped days are the two past ones, oldest first; today's book and reminders are
        // not included.
        assertEquals(Arrays.asList(String.valueOf(midnight(2)), String.valueOf(midnight(1))),
                DataToUploadCompiler._whatDaysDoWeHaveUndumpedDataFar(context));
        DataSortingAndUploadScheduler.scheduleIfNeeded(context);
        fire(DataSortingCommandReceiver.class);

        // One file per past day; the first holds the day two back, with one key per book name
        // mapping to an array of that book's events, so exactly two keys.
        List<String> files = DataIo.getListOfDataFilesToSend(context);
        assertEquals(2, files.size());
        JSONObject first = new JSONObject(new String(Files.readAllBytes(new File(files.get(0)).toPath()), StandardCharsets.UTF_8));
        assertEquals(900, first.getJSONArray("900-" + midnight(2)).getJSONObject(0).getInt("ty"));
        assertEquals(3, first.getJSONArray("kae-" + midnight(2)).getJSONObject(0).getInt("ty"));
        assertEquals(2, first.length());
        // Sorted books are deleted while today's book and reminders remain, so asking again finds
        // no undumped days.
        List<String> books = Arrays.asList(BookRegistry.getBookNames());
        assertFalse(books.contains("900-" + midnight(2)));
        assertTrue(books.contains("901-" + midnight(0)));
        assertTrue(books.contains("reminders"));
        assertTrue(DataToUploadCompiler._whatDaysDoWeHaveUndumpedDataFar(context).isEmpty());
    }

    @Test
    public void morningUploadSendsEachFileEncrypted() throws Exception {
        // Two files wait to be sent, named 100 and 200, holding JSON in the shape the sort writes.
        DataIo.writeDataFile(context, "100", "{\"900-100\":[{\"ty\":900}]}");
        DataIo.writeDataFile(context, "200", "{\"901-200\":[]}");
        DataSortingAndUploadScheduler.scheduleIfNeeded(context);

        // With the server down the files wait
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("uploadServerUrl", "http://localhost:" + startServer() + "/upload").commit();
        // The URL still points at the port of a server that has been stopped and waited for, so
        // this upload cannot connect and both files must remain.
        server.destroy();
        server.waitFor();
        fire(DataUploadCommandReceiver.class);
        assertEquals(2, DataIo.getListOfDataFilesToSend(context).size());

        // A new server on a new port, and the scheduler is asked again before the second firing.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("uploadServerUrl", "http://localhost:" + startServer() + "/upload").commit();
        DataSortingAndUploadScheduler.scheduleIfNeeded(context);
        fire(DataUploadCommandReceiver.class);

        // After a full upload no files wait and no early-morning PendingIntent remains.
        assertTrue(DataIo.getListOfDataFilesToSend(context).isEmpty());
        assertNull(DataSortingAndUploadScheduler.getEarlyMorningPendingIntent(context));
        File[] received = uploads.listFiles();
        // Sorted by path so the upload of file 100 comes first; the server saved its name, key,
        // data and iv, and key must equal the client public key.
        Arrays.sort(received);
        assertEquals(2, received.length);
        JSONObject upload = new JSONObject(new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("100.json", upload.getString("name"));
        assertEquals(TyphonCrypt.fetchExistingCrypt(context).getClientPublicKey(), upload.getString("key"));

        // The server opens it with its own private key and the client public key that came with it
        List<String> serverKey = Files.readAllLines(new File("stubs/upload_server_key.txt").toPath());
        // Decrypts from the server's side by swapping roles in a separate preference store: the
        // client public key from the upload goes in serverPublicKey and the last line of the
        // server key file in clientPrivateKey, and fetchExistingCrypt is then given that store's
        // name.
        context.getSharedPreferences("server", Context.MODE_PRIVATE).edit()
                .putString("serverPublicKey", upload.getString("key"))
                .putString("clientPrivateKey", serverKey.get(serverKey.size() - 1)).commit();
        TyphonCrypt server = TyphonCrypt.fetchExistingCrypt(context, "server");
        JSONArray events = new JSONObject(server.decrypt(upload.getString("data"), upload.getString("iv")))
                .getJSONArray("900-100");
        assertEquals(900, events.getJSONObject(0).getInt("ty"));
    }

    @Test
    public void debugMenuListsWhatWaits() throws Exception {
        // With the logs of three days and one waiting file, the debug dialog lists the two
        // undumped days, a separator, then 100.json, each entry followed by a comma and a space.
        logThreeDays();
        DataIo.writeDataFile(context, "100", "{}");
        Host.finishSetup(context);
        Host.grantAccess(context);
        BoomerangActivity activity = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        Host.idle();

        shadowOf(activity).clickMenuItem(R.id.action_debug);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(midnight(2) + ", " + midnight(1) + ",    ------------   100.json, ", message);
    }
}
