// Stand-in for the dialer's in-call UI: works the in-call state out of the call list at each change.
package com.android.incallui;

import android.content.Context;

public class InCallPresenter {

    public enum InCallState { NO_CALLS, INCOMING, OUTGOING, INCALL }

    private InCallState mInCallState = InCallState.NO_CALLS;

    public void setUp(Context context, CallList callList) {
        mInCallState = InCallState.NO_CALLS;
        callList.setListener(this);
    }

    public void onCallListChange(CallList callList) {
        mInCallState = getPotentialStateFromCallList(callList);
    }

    // A ringing call comes first, then one being dialled, then one in progress.
    public InCallState getPotentialStateFromCallList(CallList callList) {
        if (callList.getIncomingCall() != null) {
            return InCallState.INCOMING;
        } else if (callList.getOutgoingCall() != null) {
            return InCallState.OUTGOING;
        } else if (callList.getActiveCall() != null) {
            return InCallState.INCALL;
        }
        return InCallState.NO_CALLS;
    }

    public InCallState getInCallState() {
        return mInCallState;
    }
}
