/*
 * One stored test run: when it ran, how long it took, whether it was a mock test, its result and
 * the vehicle index. All are fixed at construction and read through getters.
 */
package app.theory.db;

public class TestLog {
    private long id;
    private long date;
    private int duration;
    private boolean mock;
    private float result;
    private int vehicleIndex;

    public TestLog(long id, long date, int duration, boolean mock, float result, int vehicleIndex) {
        this.id = id;
        this.date = date;
        this.duration = duration;
        this.mock = mock;
        // The result is kept as a float, so fractional scores survive storage.
        this.result = result;
        this.vehicleIndex = vehicleIndex;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isMock() {
        return mock;
    }

    public float getResult() {
        return result;
    }

    public int getVehicleIndex() {
        return vehicleIndex;
    }
}
