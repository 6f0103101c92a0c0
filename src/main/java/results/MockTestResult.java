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

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public int getPercentCorrect() {
        return percentCorrect;
    }

    public int getTopicIndex() {
        return topicIndex;
    }
}
