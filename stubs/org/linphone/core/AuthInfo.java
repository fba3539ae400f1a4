// Stand-in for the Linphone engine's credentials (see Factory): keeps what it is given.
package org.linphone.core;

public class AuthInfo {
    public final String username, password, domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
