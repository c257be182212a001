// Stand-in for the dialer's in-call UI: the phone's calls, each under its state. A change is handed
// on to the presenter that was set up with this list.
package com.android.incallui;

import java.util.LinkedHashMap;
import java.util.Map;

public class CallList {

    public enum State { INCOMING, DIALING, ACTIVE, DISCONNECTED }

    private final Map<String, State> mCalls = new LinkedHashMap<>();
    private InCallPresenter mListener;

    void setListener(InCallPresenter listener) {
        mListener = listener;
    }

    // Telephony reports that a call has entered a state; a disconnected call leaves the list.
    public void onUpdate(String callId, State state) {
        if (state == State.DISCONNECTED) {
            mCalls.remove(callId);
        } else {
            mCalls.put(callId, state);
        }
        if (mListener != null) {
            mListener.onCallListChange(this);
        }
    }

    public String getIncomingCall() {
        return getFirstCallWithState(State.INCOMING);
    }

    public String getOutgoingCall() {
        return getFirstCallWithState(State.DIALING);
    }

    public String getActiveCall() {
        return getFirstCallWithState(State.ACTIVE);
    }

    private String getFirstCallWithState(State state) {
        for (Map.Entry<String, State> call : mCalls.entrySet()) {
            if (call.getValue() == state) {
                return call.getKey();
            }
        }
        return null;
    }
}
