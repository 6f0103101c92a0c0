/*
 * Holds one question with its answer choices, its topic index, its flag state and its
 * correct-attempt streak, all set once through the constructor. No setters exist, so a changed
 * flag or streak in the database needs a newly read object. The answers list is stored as passed
 * rather than copied, so changes made to it by whoever holds the same list show through
 * getAnswers.
 */
package questions;

import java.util.List;

public class QuestionWithAnswers {
    private long id;
    private String acceptedId;
    private String image;
    private String question;
    private String explanation;
    private List<AnswerItem> answers;
    private long topicIndex;
    private boolean flagged;
    private int lastCorrectAttempts;

    public QuestionWithAnswers(long id, String acceptedId, String image, String question, String explanation, List<AnswerItem> answers, long topicIndex, boolean flagged, int lastCorrectAttempts) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.image = image;
        this.question = question;
        this.explanation = explanation;
        this.answers = answers;
        this.topicIndex = topicIndex;
        this.flagged = flagged;
        this.lastCorrectAttempts = lastCorrectAttempts;
    }

    public long getId() {
        return id;
    }

    public String getAcceptedId() {
        return acceptedId;
    }

    public String getQuestion() {
        return question;
    }

    // The live list: TheoryDatabase fills it while reading the answers.
    public List<AnswerItem> getAnswers() {
        return answers;
    }

    public long getTopicIndex() {
        return topicIndex;
    }

    public boolean isFlagged() {
        return flagged;
    }

    // The streak of last_correct_attempts (see AnswerScore).
    public int getLastCorrectAttempts() {
        return lastCorrectAttempts;
    }
}
