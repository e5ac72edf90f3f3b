/*
 * Stand-in: the storage library that seldera.cardiff.ac.uk.store.book.Book was built on is served by
 * no registry. This is its unchecked storage failure, written for this project.
 */
package io.paperdb;

public class PaperDbException extends RuntimeException {

    public PaperDbException(String message) {
        super(message);
    }

    public PaperDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
