/*
 * One category's display and progress data: its topic index, name, lock state, pass percentage and
 * question count. The question count is the only field that can change after construction.
 */
package categories;

public class CategoryStats {
    private long id;
    private long topicIndex;
    private String name;
    private String image;
    private boolean locked;
    private int passPercentage;
    private int questionCount;

    public CategoryStats(long id, long topicIndex, String name, String image, boolean locked, int passPercentage, int questionCount) {
        this.id = id;
        this.topicIndex = topicIndex;
        this.name = name;
        this.image = image;
        this.locked = locked;
        this.passPercentage = passPercentage;
        this.questionCount = questionCount;
    }

    public long getTopicIndex() {
        return topicIndex;
    }

    public String getName() {
        return name;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getPassPercentage() {
        return passPercentage;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    /**
     * Lets a caller replace the count after the object is built.
     */
    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }
}
