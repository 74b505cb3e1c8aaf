/*
 * Fields fixed at construction; toString joins code and description.
 */
package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's error (the real SDK is not available here): a plain code
 * and description.
 */
public class SpeechError {

    private final int errorCode;
    private final String errorDescription;

    public SpeechError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return "SpeechError " + errorCode + ": " + errorDescription;
    }
}
