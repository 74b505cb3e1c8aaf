package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's init callback (the real SDK is not available here). The app
 * always passes null for it to SpeechEvaluator.createEvaluator.
 */
public interface InitListener {

    /** code 0 means the evaluator is ready. */
    void onInit(int code);
}
