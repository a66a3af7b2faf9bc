/*
 * Stand-in for the platform test library's CheckFlagsRule: a test whose method or class requires
 * (RequiresFlagsEnabled) a flag that the device has off is skipped by an assumption failure.
 */
package android.platform.test.flag.junit;

import android.platform.test.annotations.RequiresFlagsEnabled;
import org.junit.Assume;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public final class CheckFlagsRule implements TestRule {
    private final DeviceFlagsValueProvider mFlags;

    CheckFlagsRule(DeviceFlagsValueProvider flags) {
        mFlags = flags;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                check(description.getAnnotation(RequiresFlagsEnabled.class));
                if (description.getTestClass() != null) {
                    check(description.getTestClass().getAnnotation(RequiresFlagsEnabled.class));
                }
                base.evaluate();
            }
        };
    }

    private void check(RequiresFlagsEnabled required) {
        if (required == null) {
            return;
        }
        for (String flag : required.value()) {
            Assume.assumeTrue("Flag " + flag + " is off on this device", mFlags.getBoolean(flag));
        }
    }
}
