/*
 * Chooses which readings per sensor type a capture keeps in its result.
 */
package seldera.cardiff.ac.uk.sensing;

public enum ReadingMode {
    FIRST_READING,
    LAST_READING,
    ALL_READINGS
}
