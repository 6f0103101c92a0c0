/*
 * One question's flag state, keyed by its accepted id, with its row id and flag time. All four
 * values are set in the constructor and only read after that.
 */
package app.theory.db;

public class FlaggedQuestion {
    private long id;
    private String acceptedId;
    private boolean flagged;
    private long date;

    public FlaggedQuestion(long id, String acceptedId, boolean flagged, long date) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.flagged = flagged;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getAcceptedId() {
        return acceptedId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    // flagged_time, in seconds since 2001.
    public long getDate() {
        return date;
    }
}
