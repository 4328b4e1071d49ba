/*
 * Checked exception for a failed server request, with an optional cause.
 */
package com.evvavo.sdk.android.datasource.server;

public class ServerException extends Exception {

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
