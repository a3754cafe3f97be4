/*
 * Checked exception with only a message, thrown by HttpClient, Offer and the settings load.
 */
package com.cyvenor.common;

/**
 * A failed call to the offerwall's server, or an answer that could not be used.
 */
public class ApiException extends Exception {
    public ApiException(final String message) {
        super(message);
    }
}
