// Stand-in for the Linphone engine's core (see Factory). It keeps listeners, accounts, the current
// call and the video window, and reports the results of the app's own actions at once. The network
// side (an incoming call, the registrar's answer, the far end answering) is played by a test
// through receiveCall, registrarAnswers and farEndAnswers.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private ProxyConfig defaultProxyConfig;
    private volatile Call currentCall;
    private Object videoWindow;
    private boolean videoDisplay;
    private String videoSize;
    private int inCallTimeout;
    private int iterations;

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public void addProxyConfig(ProxyConfig config) {
        proxyConfigs.add(config);
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** Each registering account goes into Progress until the registrar answers. */
    public void start() {
        for (ProxyConfig config : proxyConfigs) {
            if (config.registerEnabled()) {
                registrationChanged(config, RegistrationState.Progress);
            }
        }
    }

    /** The stand-in reports everything at once, so an iteration only counts. */
    public void iterate() {
        iterations++;
    }

    public boolean isNetworkReachable() {
        return true;
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    public void enableVideoDisplay(boolean enable) {
        videoDisplay = enable;
    }

    public void setPreferredVideoSizeByName(String name) {
        videoSize = name;
    }

    public void setInCallTimeout(int seconds) {
        inCallTimeout = seconds;
    }

    public void setNativeVideoWindowId(Object window) {
        videoWindow = window;
    }

    public Object getNativeVideoWindowId() {
        return videoWindow;
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        Call call = new Call(this, address, params);
        currentCall = call;
        changeState(call, Call.State.OutgoingInit);
        changeState(call, Call.State.OutgoingProgress);
        return call;
    }

    /** Network side: a call arrives from the given SIP URI. */
    public Call receiveCall(String fromUri) {
        Call call = new Call(this, new Address(fromUri), new CallParams());
        currentCall = call;
        changeState(call, Call.State.IncomingReceived);
        return call;
    }

    /** Network side: the far end answers the current outgoing call. */
    public void farEndAnswers() {
        changeState(currentCall, Call.State.StreamsRunning);
    }

    /** Network side: the registrar answers for the default account. */
    public void registrarAnswers(RegistrationState state) {
        registrationChanged(defaultProxyConfig, state);
    }

    void end(Call call) {
        if (currentCall == call) {
            currentCall = null;
        }
        changeState(call, Call.State.End);
        changeState(call, Call.State.Released);
    }

    void changeState(Call call, Call.State state) {
        call.state = state;
        for (CoreListenerStub listener : listeners) {
            listener.onCallStateChanged(this, call, state, state.name());
        }
    }

    private void registrationChanged(ProxyConfig config, RegistrationState state) {
        for (CoreListenerStub listener : listeners) {
            listener.onRegistrationStateChanged(this, config, state, state.name());
        }
    }
}
