// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.model.access.AnonymousIdentity.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    public static class Builder {
        private String name;

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        /** Only the name is read back here. */
        public Builder withEmailIdentifier(String email) {
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(name);
        }
    }

    private final String name;

    private AnonymousIdentity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
