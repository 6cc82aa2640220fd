package com.elravo.fzmobile.exceptions;

/** Thrown when SDK data is asked for before it has been loaded. */
public class FzNotReadyException extends Exception {
    public FzNotReadyException(String message) {
        super(message);
    }
}
