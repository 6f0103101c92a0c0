package app.casestudy;

/**
 * The score kept for one case study question (the streak of AnswerScore).
 */
public class AnswerRecord {
  private int score;

  public AnswerRecord(int score) {
    this.score = score;
  }

  public int getScore() {
    return score;
  }
}
