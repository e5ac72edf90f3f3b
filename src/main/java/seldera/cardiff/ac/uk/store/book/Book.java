/*
 * Extends the Paper library's Book with a list of keys, stored in the same book under a reserved
 * key. write and delete keep that list in step, and getKeys, count, readAll and toJson rely on it.
 * The constructor creates an empty key list when none exists. BookRegistry calls the protected
 * constructor and caches one instance per name, and destroy also removes the book from that
 * registry.
 */
package seldera.cardiff.ac.uk.store.book;

import io.paperdb.PaperDbException;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import seldera.cardiff.ac.uk.filter.FilterConfig;
import seldera.cardiff.ac.uk.logging.Logger;

public class Book extends io.paperdb.Book {

    private String name;

    /**
     * Reserved key under which the list of stored keys is kept.
     */
    private static final String KEYSTORE_NAME = "cardboard.hardback.keystore";

    protected Book(Context appContext, String bookName) {
        super(appContext, bookName);
        this.name = bookName;
        ensureKeystore();
    }

    private void saveKeystore(ArrayList<String> keystore) {
        super.write(KEYSTORE_NAME, keystore);
    }

    /**
     * Synchronized, as removeFromKeystore, so that two threads changing the cached book's key list
     * at once do not lose a key.
     */
    private synchronized void addToKeystore(String key) {
        // Reading, changing and writing the list happen as one step under the book's lock. A key
        // that is already present is not added twice.
        ArrayList<String> keystore = loadKeystore();
        if (!keystore.contains(key)) {
            keystore.add(key);
            keystore.trimToSize();
            saveKeystore(keystore);
        }
    }

    private void ensureKeystore() {
        if (!super.exist(KEYSTORE_NAME)) {
            super.write(KEYSTORE_NAME, new ArrayList<String>(0));
        }
    }

    private synchronized void removeFromKeystore(String toBeRemoved) {
        ArrayList<String> keystore = loadKeystore();
        if (keystore.contains(toBeRemoved)) {
            keystore.remove(toBeRemoved);
            keystore.trimToSize();
            saveKeystore(keystore);
        }
    }

    private ArrayList<String> loadKeystore() {
        return super.read(KEYSTORE_NAME);
    }

    /**
     * Stores new value, overrides old if exist
     *
     * @param key
     * @param value
     * @return
     */
    public <T> Book write(String key, T value) {

        // The reserved key is rejected so a caller cannot overwrite the key list.
        if (key.equals(KEYSTORE_NAME)) {
            throw new PaperDbException("Invalid key - reserved by Cardboard");
        }
        // The value is written before its key is listed, so if the write throws, the key is not
        // added.
        super.write(key, value);
        addToKeystore(key);

        // Only books whose name starts with kae log their writes. The VALUE label goes straight to
        // standard out whatever Logger.enabled is, while the lines around it print only when
        // logging is enabled.
        if (this.name.startsWith("kae")) {

            Logger.printBlankLine();
            Logger.printBlankLine();
            Logger.printLine("WRITTEN TO BOOK: " + this.name);
            Logger.printLine("   KEY: " + key);
            System.out.print("   VALUE: ");

            try {

                Logger.printObject(value);

            } catch (Exception ex) {

                Logger.printLine("ERROR");

            }

            Logger.printBlankLine();
            Logger.printBlankLine();

        }

        return this;
    }

    /**
     * Returns all stored keys as List<String>
     *
     * @return List<String> with all stored keys
     */
    public List<String> getKeys() {
        ArrayList<String> keystore = loadKeystore();
        return keystore == null ? new ArrayList<String>(0) : keystore;
    }

    /**
     * Reads all stored objects to List<Object>
     *
     * @return List<Object> with all stored objects
     */
    public <T> List<T> readAll(Class type) {
        // Keys whose value cannot be read or cast to the type are skipped silently, so the list
        // can be shorter than count().
        List<String> allKeys = getKeys();
        List<T> list = new ArrayList<>(allKeys.size());
        for (String key : allKeys) {
            try {
                Object val = super.read(key);
                list.add((T) type.cast(val));
            } catch (Exception ex) {
// ignored
            }
        }
        return list;
    }

    /**
     * Deletes value by key
     *
     * @param key
     */
    @Override
    public void delete(String key) {
        super.delete(key);
        removeFromKeystore(key);
    }

    public int count() {
        return loadKeystore().size();
    }

    @Override
    public <T> T read(String key, T defaultValue) {
        return super.read(key, defaultValue);
    }

    @Override
    public boolean exist(String key) {
        return super.exist(key);
    }

    @Override
    public <T> T read(String key) {
        return super.read(key);
    }

    public JSONArray toJson() throws JSONException {

        FilterConfig filterConfig = new FilterConfig(true);

        // Serializes every stored value with the Gson built from FilterConfig(true), the same
        // settings Logger uses, then parses the text into a JSONArray.
        String json = filterConfig.build().toJson(readAll(Object.class));

        return new JSONArray(json);

    }

    @Override
    public void destroy() {
        // After the storage is destroyed the registry forgets the book, so a later getBook with
        // this name builds a new instance.
        super.destroy();
        BookRegistry.deleteBook(name);
    }
}
