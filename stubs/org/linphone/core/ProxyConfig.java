// Stand-in for the Linphone engine's account (see Factory): keeps identity, server and the
// registering flag.
package org.linphone.core;

public class ProxyConfig {
    private Address identity;
    private String serverAddr;
    private boolean register;

    public void setIdentityAddress(Address address) {
        identity = address;
    }

    public Address getIdentityAddress() {
        return identity;
    }

    public void setServerAddr(String addr) {
        serverAddr = addr;
    }

    public void enableRegister(boolean enable) {
        register = enable;
    }

    public boolean registerEnabled() {
        return register;
    }
}
