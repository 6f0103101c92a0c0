package app.casestudy;

import java.util.List;

/**
 * One row of the case study list: a header, or a case study with the scores of its questions.
 */
public class CaseStudyItem {
  private String key;
  private boolean header;
  private List<AnswerRecord> answerRecords;

  public CaseStudyItem(String key, boolean header, List<AnswerRecord> answerRecords) {
    this.key = key;
    this.header = header;
    this.answerRecords = answerRecords;
  }

  public String getKey() {
    return key;
  }

  public boolean isHeader() {
    return header;
  }

  public List<AnswerRecord> getAnswerRecords() {
    return answerRecords;
  }
}
