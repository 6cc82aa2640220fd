package com.elravo.fzmobile.exceptions;

/** Thrown when the device can't be logged in to the SDK host. */
public class LoginFailedException extends Exception {
    public LoginFailedException(String message) {
        super(message);
    }
}
