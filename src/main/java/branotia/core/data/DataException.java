/*
 * A checked exception that carries a message together with the failure that caused it.
 */
package branotia.core.data;

/**
 * Stored or cryptographic data that can't be read or made: a keystore, key or cipher failure.
 */
public class DataException extends Exception {
    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
