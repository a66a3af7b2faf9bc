/*
 * Stand-in for the platform's android.agenticon.AgentTaskUpdate, which SDK 35 lacks: one request
 * to the status bar, carrying a state, an event or both.
 */
package android.agenticon;

public final class AgentTaskUpdate {
    private final AgentTaskState mAgentTaskState;
    private final AgentTaskEvent mAgentTaskEvent;

    private AgentTaskUpdate(Builder builder) {
        mAgentTaskState = builder.mAgentTaskState;
        mAgentTaskEvent = builder.mAgentTaskEvent;
    }

    public AgentTaskState getAgentTaskState() {
        return mAgentTaskState;
    }

    public AgentTaskEvent getAgentTaskEvent() {
        return mAgentTaskEvent;
    }

    public static final class Builder {
        private AgentTaskState mAgentTaskState;
        private AgentTaskEvent mAgentTaskEvent;

        public Builder setAgentTaskState(AgentTaskState agentTaskState) {
            mAgentTaskState = agentTaskState;
            return this;
        }

        public Builder setAgentTaskEvent(AgentTaskEvent agentTaskEvent) {
            mAgentTaskEvent = agentTaskEvent;
            return this;
        }

        public AgentTaskUpdate build() {
            return new AgentTaskUpdate(this);
        }
    }
}
