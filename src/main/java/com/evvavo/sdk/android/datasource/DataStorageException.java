/*
 * Checked exception that carries a message and the cause of a failure.
 */
package com.evvavo.sdk.android.datasource;

public class DataStorageException extends Exception {

    public DataStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
