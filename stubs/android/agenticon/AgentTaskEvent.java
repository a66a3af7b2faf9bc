/*
 * Stand-in for the platform's android.agenticon.AgentTaskEvent, which SDK 35 lacks: a chip shown
 * beside the agent icon, with text and/or leading and trailing icons, a background and a click
 * action. Only the members that the suites and the device stand-in call.
 */
package android.agenticon;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import java.util.List;

public final class AgentTaskEvent {
    private final CharSequence mText;
    private final Icon mBackground;
    private final List<Icon> mLeadingIcons;
    private final List<Icon> mTrailingIcons;
    private final PendingIntent mClickAction;

    private AgentTaskEvent(Builder builder) {
        mText = builder.mText;
        mBackground = builder.mBackground;
        mLeadingIcons = List.copyOf(builder.mLeadingIcons);
        mTrailingIcons = List.copyOf(builder.mTrailingIcons);
        mClickAction = builder.mClickAction;
    }

    /** The chip's text, or null for an event made of icons alone. */
    public CharSequence getText() {
        return mText;
    }

    public Icon getBackground() {
        return mBackground;
    }

    public List<Icon> getLeadingIcons() {
        return mLeadingIcons;
    }

    public List<Icon> getTrailingIcons() {
        return mTrailingIcons;
    }

    public PendingIntent getClickAction() {
        return mClickAction;
    }

    public static final class Builder {
        private final CharSequence mText;
        private Icon mBackground;
        private List<Icon> mLeadingIcons = List.of();
        private List<Icon> mTrailingIcons = List.of();
        private PendingIntent mClickAction;

        public Builder(CharSequence text) {
            mText = text;
        }

        public Builder(List<Icon> leadingIcons, List<Icon> trailingIcons) {
            mText = null;
            mLeadingIcons = leadingIcons;
            mTrailingIcons = trailingIcons;
        }

        public Builder setBackground(Icon background) {
            mBackground = background;
            return this;
        }

        public Builder setLeadingIcons(List<Icon> leadingIcons) {
            mLeadingIcons = leadingIcons;
            return this;
        }

        public Builder setTrailingIcons(List<Icon> trailingIcons) {
            mTrailingIcons = trailingIcons;
            return this;
        }

        public Builder setClickAction(PendingIntent clickAction) {
            mClickAction = clickAction;
            return this;
        }

        public AgentTaskEvent build() {
            return new AgentTaskEvent(this);
        }
    }
}
