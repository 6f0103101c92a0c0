/*
 * Holds one mock test's id, date text, time spent, percent correct and topic index as passed to
 * the constructor.
 */
package results;

public class MockTestResult {
    private long id;
    private String date;
    private int timeSpent;
    private int percentCorrect;
    private int topicIndex;

    public MockTestResult(long id, String date, int timeSpent, int percentCorrect, int topicIndex) {
        this.id = id;
        this.date = date;
        this.timeSpent = timeSpent;
        this.percentCorrect = percentCorrect;
        this.topicIndex = topicIndex;
    }
}
