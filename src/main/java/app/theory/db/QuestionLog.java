/*
 * One logged answer to a question, keyed by its accepted id.
 */
package app.theory.db;

public class QuestionLog {
    private long id;
    private String acceptedId;
    private Boolean result;
    private long date;

    public QuestionLog(long id, String acceptedId, int correct, long date) {
        this.id = id;
        this.acceptedId = acceptedId;
        // Any positive count reads as true and 0 or below as false, so 1 gives true and -1 gives
        // false.
        this.result = correct > 0;
        this.date = date;
    }

    public String getQuestionId() {
        return acceptedId;
    }

    public Boolean getResult() {
        return result;
    }
}
