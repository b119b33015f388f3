/*
 * Checked exception that network, order and parsing failures in the SDK carry as a message.
 */
package com.lanvelor.fnsdk.core;

public class SsjjFNException extends Exception {

    private static final long serialVersionUID = 1L;

    public SsjjFNException(String msg) {
        super(msg);
    }
}
