package android.agenticon.cts.interactive

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.test.platform.app.InstrumentationRegistry
import com.google.common.truth.Truth.assertThat
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AgentTaskInteractiveSuiteTest {

    @Test
    fun componentDisabledCheckThatFails_stillRestoresTheComponent() {
        val packageManager = InstrumentationRegistry.getInstrumentation().context.packageManager
        // A second agent entry keeps canSetTaskAgent true while the alias is disabled.
        val other = ComponentName("android.agenticon.cts.interactive", "android.agenticon.cts.interactive.OtherEntry")
        shadowOf(packageManager).addActivityIfNotPresent(other)
        shadowOf(packageManager).addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_ASSIST))
        val alias = ComponentName("android.agenticon.cts.interactive", "android.agenticon.cts.interactive.AgentTaskAlias")

        assertThrows(AssertionError::class.java) {
            AgentTaskInteractiveTest().testComponentDisabled_cannotSetAgentTask_andIconNotVisible()
        }

        assertThat(packageManager.getComponentEnabledSetting(alias))
            .isEqualTo(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
    }
}
