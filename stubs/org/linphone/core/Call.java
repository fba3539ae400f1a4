// Stand-in for the Linphone engine's call (see Factory): keeps its far end, state, parameters and
// the DTMF digits sent; accepting and terminating are reported through its core.
package org.linphone.core;

public class Call {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, StreamsRunning, End, Released
    }

    private final Core core;
    private final Address remote;
    private final StringBuilder dtmfs = new StringBuilder();
    State state;
    CallParams params;

    Call(Core core, Address remote, CallParams params) {
        this.core = core;
        this.remote = remote;
        this.params = params;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public State getState() {
        return state;
    }

    public void sendDtmf(char dtmf) {
        dtmfs.append(dtmf);
    }

    /** The digits sent so far, in order. */
    public String getDtmfs() {
        return dtmfs.toString();
    }

    public void acceptWithParams(CallParams callParams) {
        params = callParams;
        core.changeState(this, State.StreamsRunning);
    }

    public void terminate() {
        core.end(this);
    }
}
