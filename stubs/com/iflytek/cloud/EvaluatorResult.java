/*
 * Gives back its XML string unchanged.
 */
package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's evaluation result (the real SDK is not available here).
 * Holds the result XML that SpeechEvaluator writes.
 */
public class EvaluatorResult {

    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
