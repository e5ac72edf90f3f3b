/*
 * Robolectric tests for the project's storage layer: named books fetched through BookRegistry's
 * static methods, and StepSequence, which keeps a position through a list of named steps. The book
 * tests check that values and key order survive a second Host.start, that key lists follow writes,
 * deletes and concurrent writers, that books can be listed and destroyed, that reserved names are
 * refused, and that logged events export to JSON. Every test starts from the context that setUp
 * gets from Host.start.
 */
package seldera.cardiff.ac.uk.store;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.paperdb.PaperDbException;
import seldera.cardiff.ac.uk.boomerang.Host;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.SettingsUpdateEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.SystemEvent;
import seldera.cardiff.ac.uk.steps.StepSequence;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The context is kept only for StepSequence, which takes it directly; the book tests reach
        // storage through the registry alone.
        context = Host.start();
    }

    @Test
    public void valuesReadBackAfterARestart() throws Exception {
        TimeReminder reminder = new TimeReminder();
        reminder.nk = "com.example.mail-1";
        reminder.ts = 1234L;
        reminder.tt = TimeReminder.WHEN_SET;
        BookRegistry.getBook("reminders").write(reminder.nk, reminder);
        BookRegistry.getBook("reminders").write("lines", new ArrayList<>(Arrays.asList("a", "b")));

        // Starting the host a second time plays the part of a restart, so the reads below check
        // what survives it rather than what a live object still holds.
        Host.start();
        Book book = BookRegistry.getBook("reminders");
        TimeReminder read = book.read(reminder.nk);
        assertEquals(1234L, read.ts);
        assertEquals(TimeReminder.WHEN_SET, read.tt);
        // ty is never assigned above, so this checks that the value TimeReminder gives it on
        // construction survives writing and reading.
        assertEquals(TimeReminder.REMINDER_TYPE_TIME, read.ty);
        assertEquals(Arrays.asList("a", "b"), book.read("lines"));
        // Keys are listed in first-write order: the reminder key was written before "lines".
        assertEquals(Arrays.asList(reminder.nk, "lines"), book.getKeys());
        // A null key reads as null, and a missing key returns the caller's default instead of
        // failing.
        assertNull(book.read(null));
        assertEquals("none", book.read("missing", "none"));
    }

    @Test
    public void keysFollowWritesAndDeletes() {
        Book book = BookRegistry.getBook("whitelist");
        book.write("x", true);
        book.write("y", true);
        // Rewriting "x" changes only its value: the keys stay [x, y] and the count stays 2.
        book.write("x", false);
        assertEquals(Arrays.asList("x", "y"), book.getKeys());
        assertEquals(2, book.count());

        book.delete("x");
        assertEquals(Arrays.asList("y"), book.getKeys());
        assertEquals(1, book.count());
        assertFalse(book.exist("x"));
        // Only "y" is left, so reading all values as Boolean gives one entry.
        assertEquals(1, book.readAll(Boolean.class).size());
    }

    @Test
    public void keysWrittenFromTwoThreadsAreAllListed() throws Exception {
        Book book = BookRegistry.getBook("events");
        Thread[] writers = new Thread[2];
        for (int w = 0; w < writers.length; w++) {
            final String prefix = "w" + w + "-";
            writers[w] = new Thread(() -> {
                // Each thread writes 50 keys under its own prefix, "w0-0" to "w0-49" and "w1-0" to
                // "w1-49", so 100 distinct keys must be counted and none lost when both threads
                // record keys at once.
                for (int i = 0; i < 50; i++) book.write(prefix + i, i);
            });
            writers[w].start();
        }
        for (Thread writer : writers) writer.join();
        assertEquals(100, book.count());
    }

    @Test
    public void destroyDropsTheBookFromTheRegistry() {
        BookRegistry.getBook("kept").write("k", 1);
        BookRegistry.getBook("old").write("k", 1);
        // containsAll rather than equality, so other book names in the list do not fail the check.
        assertTrue(Arrays.asList(BookRegistry.getBookNames()).containsAll(Arrays.asList("kept", "old")));

        BookRegistry.getBook("old").destroy();
        assertFalse(Arrays.asList(BookRegistry.getBookNames()).contains("old"));
        assertTrue(Arrays.asList(BookRegistry.getBookNames()).contains("kept"));
        // Asking again for a destroyed name gives an empty book with count 0 rather than an error.
        assertEquals(0, BookRegistry.getBook("old").count());
    }

    @Test
    public void reservedNamesAndKeyAreRefused() {
        // Two book names and one key are reserved; using any of them throws PaperDbException.
        assertThrows(PaperDbException.class, () -> BookRegistry.getBook("io.paperdb"));
        assertThrows(PaperDbException.class, () -> BookRegistry.getBook("cardboard.library"));
        assertThrows(PaperDbException.class,
                () -> BookRegistry.getBook("b").write("cardboard.hardback.keystore", 1));
    }

    @Test
    public void toJsonGivesEachLoggedEvent() throws Exception {
        Book book = BookRegistry.getBook("set-1");
        book.write("1", new SettingsUpdateEvent(1L, "persistentNotification", false));
        book.write("2", new SystemEvent(900, 2L));

        // One JSON object per stored event, in key order "1" then "2". The settings event (1L,
        // "persistentNotification", false) shows up as ky and vl, and the system event (900, 2L)
        // as ty 900 and et 2.
        JSONArray json = book.toJson();
        assertEquals(2, json.length());
        assertEquals("persistentNotification", json.getJSONObject(0).getString("ky"));
        assertFalse(json.getJSONObject(0).getBoolean("vl"));
        assertEquals(900, json.getJSONObject(1).getInt("ty"));
        assertEquals(2L, json.getJSONObject(1).getLong("et"));
    }

    @Test
    public void stepSequenceMovesAndPersists() {
        StepSequence steps = new StepSequence(context, "intro");
        // With no step order set, the sequence reports none and nextStep returns -1.
        assertFalse(steps.hasStepOrder());
        assertEquals(-1, steps.nextStep());

        steps.setStepOrder(new String[]{"a", "b"});
        // With two steps, previousStep at the start gives -1, then nextStep counts 1 and then 2.
        assertEquals(-1, steps.previousStep());
        assertEquals(1, steps.nextStep());
        assertEquals(2, steps.nextStep());
        // A fresh StepSequence for the same name sees the end, so the position is stored through
        // the context and not only held in the object.
        assertTrue(new StepSequence(context, "intro").isAtEnd());
        // Stepping past the last step gives -1 without moving, so previousStep then returns 1.
        assertEquals(-1, steps.nextStep());
        assertEquals(1, steps.previousStep());
        assertFalse(new StepSequence(context, "intro").isAtEnd());
        // State is kept per name: "other" shares nothing with "intro".
        assertFalse(new StepSequence(context, "other").hasStepOrder());
    }
}
