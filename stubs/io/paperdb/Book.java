/*
 * Stand-in: the storage library that seldera.cardiff.ac.uk.store.book.Book extends is served by no
 * registry, so this replacement, written for this project, keeps a named book as one folder under
 * the app's files folder, one file a key, each value serialised by Kryo.
 */
package io.paperdb;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Paper's own Book can list its keys with getAllKeys, but this stub has no way to enumerate the
 * files in its folder, so keys can be read back only one at a time by name.
 */
public class Book {

    private static final ThreadLocal<Kryo> KRYO = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            Kryo kryo = new Kryo();
            kryo.setRegistrationRequired(false);
            kryo.setReferences(true);
            kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
            return kryo;
        }
    };

    private final File folder;

    public Book(Context context, String name) {
        folder = new File(new File(context.getFilesDir(), "io.paperdb"), name);
    }

    private File fileFor(String key) {
        try {
            return new File(folder, URLEncoder.encode(key, "UTF-8") + ".pt");
        } catch (UnsupportedEncodingException e) {
            throw new PaperDbException("Can't encode key " + key, e);
        }
    }

    public synchronized <T> Book write(String key, T value) {
        if (key == null) throw new PaperDbException("Key can't be null");
        if (value == null) throw new PaperDbException("Value can't be null");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new PaperDbException("Can't create book folder " + folder);
        }
        File file = fileFor(key);
        File tmp = new File(folder, file.getName() + ".tmp");
        try (Output output = new Output(new FileOutputStream(tmp))) {
            KRYO.get().writeClassAndObject(output, value);
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            throw new PaperDbException("Can't write key " + key, e);
        }
        if (!tmp.renameTo(file)) throw new PaperDbException("Can't save key " + key);
        return this;
    }

    public <T> T read(String key) {
        return read(key, null);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T read(String key, T defaultValue) {
        if (key == null || !fileFor(key).isFile()) return defaultValue;
        try (Input input = new Input(new FileInputStream(fileFor(key)))) {
            return (T) KRYO.get().readClassAndObject(input);
        } catch (IOException | RuntimeException e) {
            throw new PaperDbException("Can't read key " + key, e);
        }
    }

    public synchronized boolean exist(String key) {
        return key != null && fileFor(key).isFile();
    }

    public synchronized void delete(String key) {
        if (key != null) fileFor(key).delete();
    }

    public synchronized void destroy() {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        folder.delete();
    }
}
