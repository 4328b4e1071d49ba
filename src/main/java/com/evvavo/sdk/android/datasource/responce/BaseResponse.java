package com.evvavo.sdk.android.datasource.responce;

/**
 * A server reply: responseStatus is "OK", "OK_EMPTY" or "ERROR"; message and errorCode come with
 * an ERROR.
 */
public class BaseResponse {
    public String responseStatus;
    public String message;
    public int errorCode;
}
