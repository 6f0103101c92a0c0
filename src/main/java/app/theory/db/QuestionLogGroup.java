/*
 * One group of logged answers sharing a date and topic index; answers maps each accepted id to its
 * logged value.
 */
package app.theory.db;

import java.util.Map;

public class QuestionLogGroup {
    private long date;
    private int topicIndex;
    private Map<String, Long> answers;

    public QuestionLogGroup(long date, int topicIndex, Map<String, Long> answers) {
        this.date = date;
        this.topicIndex = topicIndex;
        this.answers = answers;
    }
}
