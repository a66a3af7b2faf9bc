/*
 * Stand-in for the platform's android.agenticon.AgentTaskState, which SDK 35 lacks: the icon the
 * status bar shows for an agent task, with its content description, click action and animation
 * flags. Only the members that the suites and the device stand-in call.
 */
package android.agenticon;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public final class AgentTaskState {
    private final Icon mIcon;
    private final CharSequence mContentDescription;
    private final PendingIntent mClickAction;
    private final boolean mShouldLoopAnimation;
    private final boolean mShouldInterruptPreviousAnimation;

    private AgentTaskState(Builder builder) {
        mIcon = builder.mIcon;
        mContentDescription = builder.mContentDescription;
        mClickAction = builder.mClickAction;
        mShouldLoopAnimation = builder.mShouldLoopAnimation;
        mShouldInterruptPreviousAnimation = builder.mShouldInterruptPreviousAnimation;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public CharSequence getContentDescription() {
        return mContentDescription;
    }

    public PendingIntent getClickAction() {
        return mClickAction;
    }

    /** Whether an animated icon starts again each time its animation ends. */
    public boolean shouldLoopAnimation() {
        return mShouldLoopAnimation;
    }

    /** Whether this state cuts short the animation that is playing when it arrives. */
    public boolean shouldInterruptPreviousAnimation() {
        return mShouldInterruptPreviousAnimation;
    }

    public static final class Builder {
        private final Icon mIcon;
        private final CharSequence mContentDescription;
        private PendingIntent mClickAction;
        private boolean mShouldLoopAnimation;
        private boolean mShouldInterruptPreviousAnimation;

        public Builder(Icon icon, CharSequence contentDescription) {
            mIcon = icon;
            mContentDescription = contentDescription;
        }

        public Builder setShouldLoopAnimation(boolean shouldLoopAnimation) {
            mShouldLoopAnimation = shouldLoopAnimation;
            return this;
        }

        public Builder setShouldInterruptPreviousAnimation(boolean shouldInterrupt) {
            mShouldInterruptPreviousAnimation = shouldInterrupt;
            return this;
        }

        public Builder setClickAction(PendingIntent clickAction) {
            mClickAction = clickAction;
            return this;
        }

        public AgentTaskState build() {
            return new AgentTaskState(this);
        }
    }
}
