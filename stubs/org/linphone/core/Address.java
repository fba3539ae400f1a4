// Stand-in for the Linphone engine's SIP address (see Factory): keeps the URI it was made from.
package org.linphone.core;

public class Address {
    private final String uri;

    Address(String uri) {
        this.uri = uri;
    }

    public String asStringUriOnly() {
        return uri;
    }
}
