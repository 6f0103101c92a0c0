package app.resources;

public abstract class ResourceIds {
    // Android resource id
    public static final int resourceId = 2131231106;
}
