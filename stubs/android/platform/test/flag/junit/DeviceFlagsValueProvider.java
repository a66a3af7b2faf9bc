/*
 * Stand-in for the platform test library's reader of the device's flags. The stand-in device has
 * the flags of ENABLED on and every other flag off.
 */
package android.platform.test.flag.junit;

import java.util.Set;

public final class DeviceFlagsValueProvider {
    private static final Set<String> ENABLED = Set.of("android.app.status_bar_agent_icon");

    /** A rule that skips a test whose required flags are not all on on the device. */
    public static CheckFlagsRule createCheckFlagsRule() {
        return new CheckFlagsRule(new DeviceFlagsValueProvider());
    }

    public boolean getBoolean(String flag) {
        return ENABLED.contains(flag);
    }
}
