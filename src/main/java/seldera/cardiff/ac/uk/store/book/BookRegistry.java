/*
 * Caches one Book per name and keeps the names of opened books as a String array under the key
 * hardbacks, in a book named cardboard.library. init must be called first, because openBook
 * refuses to build books without the application context. A name is added when its book is first
 * opened and removed when deleteBook runs.
 */
package seldera.cardiff.ac.uk.store.book;

import io.paperdb.PaperDbException;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BookRegistry, cooperative with Book.
 */
public class BookRegistry {

    private static final ConcurrentHashMap<String, Book> books = new ConcurrentHashMap<>();
    private static Context appContext = null;

    public static Book getBook(String bookName) {
        // Both reserved names are refused here, while openBook itself accepts cardboard.library,
        // which the registry uses internally.
        if (bookName.equals("io.paperdb")) {
            throw new PaperDbException("io.paperdb name is reserved for default library name");
        }
        if (bookName.equals("cardboard.library")) {
            throw new PaperDbException("cardboard.library name is reserved by Cardboard");
        }
        return openBook(bookName);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static void deleteBook(String bookName) {
        synchronized (books) {
            books.remove(bookName);
            unregisterBook(bookName);
        }
    }

    public static String[] getBookNames() {
        Book cardboard = openBook("cardboard.library");
        return cardboard.read("hardbacks");
    }

    private static Book openBook(String bookName) {
        if (appContext == null) {
            throw new PaperDbException("Paper.init is not called");
        }

        // This lock is reentrant, and registerBook calls back into openBook on the same thread
        // while it is held.
        synchronized (books) {
            Book book = books.get(bookName);
            if (book == null) {
                book = new Book(appContext, bookName);
                // The book is cached before registerBook runs. When cardboard.library is opened
                // for the first time it registers itself in its own list, and the inner openBook
                // call finds it cached instead of recursing again.
                books.put(bookName, book);
                registerBook(bookName);
            }
            return book;
        }
    }

    private static void registerBook(String bookName) {
        if (bookName != null) {
            String[] bookArrays = getBookNames();
            if (bookArrays != null) {
                HashSet<String> bookSet = new HashSet<>(Arrays.asList(bookArrays));
                if (!bookSet.contains(bookName)) {
                    // Sized for the existing names plus the new one, so toArray fills this array
                    // and returns it.
                    String[] names = new String[bookSet.size() + 1];
                    bookSet.add(bookName);
                    openBook("cardboard.library").write("hardbacks", bookSet.toArray(names));
                }
            } else {
                openBook("cardboard.library").write("hardbacks", new String[]{bookName});
            }
        }
    }

    private static void unregisterBook(String bookName) {
        String[] bookArrays = getBookNames();
        if (bookArrays != null) {
            HashSet<String> bookSet = new HashSet<>(Arrays.asList(bookArrays));
            if (bookSet.contains(bookName)) {
                String[] names = {};
                if (bookSet.size() > 0) {
                    // bookSet contains the name at this point, so its size is at least one and the
                    // array fits the names left after removal.
                    names = new String[bookSet.size() - 1];
                }
                bookSet.remove(bookName);
                bookSet.toArray(names);

                openBook("cardboard.library").write("hardbacks", names);
            }
        }
    }

}
