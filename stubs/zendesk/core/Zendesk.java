// Stand-in for Zendesk's core SDK: records the identity it is given.
package zendesk.core;

public enum Zendesk {
    INSTANCE;

    private Identity identity;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }
}
