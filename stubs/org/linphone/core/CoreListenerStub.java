// Stand-in for the Linphone engine's listener base class (see Factory): empty callbacks.
package org.linphone.core;

public class CoreListenerStub {
    public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
    }
}
