/*
 * Holds one answer choice of a question as passed to the constructor; only its image, text and
 * correctness can be read, and nothing in the class changes them.
 */
package questions;

public class AnswerItem {
    private long id;
    private String image;
    private String text;
    private String acceptedId;
    private boolean correct;

    public AnswerItem(long id, String image, String text, String acceptedId, boolean correct) {
        this.id = id;
        this.image = image;
        this.text = text;
        this.acceptedId = acceptedId;
        this.correct = correct;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public boolean isCorrect() {
        return correct;
    }
}
