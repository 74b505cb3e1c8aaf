/*
 * Mutable holder that ResultParser fills; score stays 0 until set.
 */
package app.util.result;

/**
 * A speech evaluation result: the total score on the evaluator's 0-to-5 scale.
 */
public class EvaluationResult {
    public float score;
}
