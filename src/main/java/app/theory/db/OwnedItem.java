/*
 * One purchased item as stored: its row id, name, purchase token and user id. All four are set in
 * the constructor and not changed afterwards.
 */
package app.theory.db;

public class OwnedItem {
    private long id;
    private String name;
    private String uniqueId;
    private String userId;

    public OwnedItem(long id, String name, String uniqueId, String userId) {
        this.id = id;
        this.name = name;
        this.uniqueId = uniqueId;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // The purchase token, stored as unique_id.
    public String getToken() {
        return uniqueId;
    }
}
