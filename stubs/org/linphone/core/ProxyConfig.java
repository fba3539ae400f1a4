// Stand-in for the Linphone engine's account (see Factory): keeps identity, server, registering
// flag and the last registration state.
package org.linphone.core;

public class ProxyConfig {
    private Address identity;
    private String serverAddr;
    private boolean register;
    RegistrationState state = RegistrationState.None;

    public void setIdentityAddress(Address address) {
        identity = address;
    }

    public Address getIdentityAddress() {
        return identity;
    }

    public void setServerAddr(String addr) {
        serverAddr = addr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void enableRegister(boolean enable) {
        register = enable;
    }

    public boolean registerEnabled() {
        return register;
    }

    public RegistrationState getState() {
        return state;
    }
}
