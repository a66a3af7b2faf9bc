/*
 * Stand-in for the platform's android.agenticon.AgentTaskOutcome, which SDK 35 lacks: what the
 * status bar did with one AgentTaskUpdate.
 */
package android.agenticon;

public final class AgentTaskOutcome {
    private final boolean mStateChanged;
    private final boolean mEventShown;

    public AgentTaskOutcome(boolean stateChanged, boolean eventShown) {
        mStateChanged = stateChanged;
        mEventShown = eventShown;
    }

    public boolean isStateChanged() {
        return mStateChanged;
    }

    public boolean isEventShown() {
        return mEventShown;
    }
}
