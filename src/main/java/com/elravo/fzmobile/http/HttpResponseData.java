package com.elravo.fzmobile.http;

public class HttpResponseData {
    public HttpResultType result;
    /** The HTTP status, or 0 when no answer came. */
    public int returnCode;
    public String response = "";
}
