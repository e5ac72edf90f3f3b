package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.typhon.encryption;

/**
 *
 * An exception that indicates for some reason encryption is not possible
 *
 */
public class CryptNotPossibleException extends Throwable {
}
