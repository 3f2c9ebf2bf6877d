/*
 * Stand-in for the UNAD ad SDK's error: why an init or a load failed.
 */
package com.unad.sdk.dto;

public class UnadError {
    private final String message;

    public UnadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
