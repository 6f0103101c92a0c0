package com.lanrizo.theorytest.questions;

/**
 * The running value of last_correct_attempts: above 0 the question was answered right the last
 * score times in a row, below 0 wrong the last -score times, 0 never answered.
 */
public class AnswerScore {
    public static int nextScore(int score, boolean correct) {
        if (correct) {
            // A right answer after wrong ones (or none) restarts the streak at 1.
            return score > 0 ? score + 1 : 1;
        } else {
            return score < 0 ? score - 1 : -1;
        }
    }
}
