package com.elravo.fzmobile.http;

/** The outcome of a request; the failures match Constants' ERROR_CODE_* kinds. */
public enum HttpResultType {
    OK, CONNECT_TIMEOUT, AUTHORIZE, HOST_NOT_FOUND, IO, NETWORK_UNAVAILABLE
}
