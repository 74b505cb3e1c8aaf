/*
 * Per evaluation: begin, end, then result or error.
 */
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for the cloud speech SDK's evaluation callback (the real SDK is not available here).
 * The stand-in calls these on the main thread; it never calls onVolumeChanged or onEvent.
 */
public interface EvaluatorListener {

    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
