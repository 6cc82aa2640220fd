package com.elravo.fzmobile.http;

/** Timeouts of one request, in milliseconds. */
public class HttpRequestConfig {
    public int connectTimeout = 15000;
    public int readTimeout = 30000;
}
