/*
 * Ignores params, from which the SDK reads its app id.
 */
package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the cloud speech SDK's start-up entry (the real SDK and its service are not
 * available here). Until createUtility has run, SpeechEvaluator.createEvaluator returns null,
 * as with the real SDK. Each call starts the stand-in afresh: its microphone is emptied.
 */
public class SpeechUtility {

    /** The utility made by the last createUtility call; null before the first. */
    static SpeechUtility utility;

    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility();
        SpeechEvaluator.reset();
        return utility;
    }
}
