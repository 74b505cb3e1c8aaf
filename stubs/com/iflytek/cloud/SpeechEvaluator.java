/*
 * Scores a reading by matching the words of a handed-in sentence against the text, where the SDK
 * records audio and scores it. The queue of heard sentences and the one listening evaluation are
 * static, so every evaluator shares them under the class lock.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the cloud speech SDK's speech evaluator (the real SDK and its service are not
 * available here). It does the evaluator's part from real input: its microphone is the static
 * call hear(sentence), which hands it what the child said.
 * <p>
 * startEvaluating listens: onBeginOfSpeech comes first; when a sentence is heard, onEndOfSpeech
 * and then onResult(result, true) with the result XML
 * {@code <xml_result><read_chapter content="TEXT" total_score="S"/></xml_result>}, where S is the
 * share of the text's words found in the sentence (case and punctuation ignored) times 5. When
 * nothing is heard within the "speech_timeout" parameter (ms, 5000 when unset), onEndOfSpeech and
 * then onError with code ERROR_NO_SPEECH. All callbacks run on the main thread, posted to its
 * looper; the timeout is a delayed post there too.
 * <p>
 * A sentence heard while nobody listens waits (in order) for the next startEvaluating.
 * SpeechUtility.createUtility empties the microphone.
 */
public class SpeechEvaluator {

    /** Error code given when nothing is heard before the speech timeout. */
    public static final int ERROR_NO_SPEECH = 10118;

    /** Sentences heard while nobody listened, oldest first. */
    private static final ArrayDeque<String> heard = new ArrayDeque<>();

    /** The evaluation now listening, or null. */
    private static Evaluation listening;

    private final HashMap<String, String> parameters = new HashMap<>();

    /** Returns null until SpeechUtility.createUtility has run. */
    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        if (SpeechUtility.utility == null) {
            return null;
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /**
     * Starts listening for a reading of text. A new evaluation replaces one still listening,
     * which then gets no more callbacks. params is not used. Returns 0.
     */
    public int startEvaluating(String text, String params, EvaluatorListener listener) {
        String timeout = parameters.get("speech_timeout");
        final Evaluation evaluation = new Evaluation(this, text, listener);
        synchronized (SpeechEvaluator.class) {
            if (listening != null) {
                listening.handler.removeCallbacks(listening);
            }
            listening = evaluation;
            evaluation.handler.post(() -> listener.onBeginOfSpeech());
            // A queued sentence is scored at once, so no timeout is posted for it.
            String sentence = heard.poll();
            if (sentence != null) {
                evaluation.hear(sentence);
            } else {
                evaluation.handler.postDelayed(evaluation, timeout == null ? 5000 : Long.parseLong(timeout));
            }
        }
        return 0;
    }

    /** Stops this evaluator's listening, if it listens, and releases it. Returns true. */
    public boolean destroy() {
        synchronized (SpeechEvaluator.class) {
            if (listening != null && listening.evaluator == this) {
                listening.handler.removeCallbacks(listening);
                listening = null;
            }
        }
        return true;
    }

    /**
     * The microphone: the child says sentence. The evaluation now listening scores it; if none
     * is listening, it waits for the next startEvaluating. May be called from any thread.
     */
    public static void hear(String sentence) {
        synchronized (SpeechEvaluator.class) {
            if (listening != null) {
                listening.hear(sentence);
            } else {
                heard.add(sentence);
            }
        }
    }

    /** Forgets what was heard and stops listening (called by SpeechUtility.createUtility). */
    static void reset() {
        synchronized (SpeechEvaluator.class) {
            heard.clear();
            if (listening != null) {
                listening.handler.removeCallbacks(listening);
                listening = null;
            }
        }
    }

    /** Share of the words of text found in sentence, times 5 (0 for a text without words). */
    static float score(String text, String sentence) {
        List<String> expected = words(text);
        if (expected.isEmpty()) {
            return 0f;
        }
        List<String> said = words(sentence);
        int found = 0;
        for (String word : expected) {
            // Each spoken word counts once.
            if (said.remove(word)) {
                found++;
            }
        }
        // For the text "Go go home" and the sentence "go home", 2 of 3 words are found, which
        // gives 5 * 2 / 3 ≈ 3.33.
        return 5f * found / expected.size();
    }

    /** Lower-case words; apostrophes are dropped, other punctuation separates words. */
    static List<String> words(String s) {
        List<String> words = new ArrayList<>();
        if (s == null) {
            return words;
        }
        // For example, "Don't STOP!" gives [dont, stop].
        for (String word : s.toLowerCase(Locale.ROOT).replaceAll("['\u2019]", "").split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    static String resultXml(String text, float score) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_result><read_chapter content=\""
                + escape(text) + "\" total_score=\"" + score + "\"/></xml_result>";
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One startEvaluating call; as a Runnable it is the timeout. */
    private static class Evaluation implements Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        final SpeechEvaluator evaluator;
        final String text;
        final EvaluatorListener listener;

        Evaluation(SpeechEvaluator evaluator, String text, EvaluatorListener listener) {
            this.evaluator = evaluator;
            this.text = text;
            this.listener = listener;
        }

        /** Scores sentence and posts the result. Called with the class lock held. */
        void hear(String sentence) {
            listening = null;
            handler.removeCallbacks(this);
            final EvaluatorResult result = new EvaluatorResult(resultXml(text, score(text, sentence)));
            handler.post(() -> {
                listener.onEndOfSpeech();
                listener.onResult(result, true);
            });
        }

        /** Nothing was heard in time. */
        @Override
        public void run() {
            synchronized (SpeechEvaluator.class) {
                // A timeout that fires after a sentence was heard, or after another evaluation
                // took over, finds listening changed and does nothing.
                if (listening != this) {
                    return;
                }
                listening = null;
            }
            listener.onEndOfSpeech();
            listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech heard before the timeout"));
        }
    }
}
