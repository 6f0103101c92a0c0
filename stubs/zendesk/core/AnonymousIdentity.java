// Stand-in for Zendesk's AnonymousIdentity: holds the email it is given.
package zendesk.core;

public final class AnonymousIdentity implements Identity {
    private final String email;

    private AnonymousIdentity(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * This stub's Builder sets only the email; Zendesk's also accepts a name identifier.
     */
    public static final class Builder {
        private String email;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(email);
        }
    }
}
