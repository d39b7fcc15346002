package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's error (no registry serves the SDK): why an answer could not
 * be read.
 */
public class UiError {
    public final int errorCode;
    public final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
