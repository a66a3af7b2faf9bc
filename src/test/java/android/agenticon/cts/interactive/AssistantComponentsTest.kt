/*
 * Checks that the package declares exactly one voice interaction service, whose metadata names
 * this package's session and recognition services, and that the session service hands out a
 * session of the package's own type.
 */
package android.agenticon.cts.interactive

import android.content.Intent
import android.content.pm.PackageManager
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionServiceInfo
import androidx.test.platform.app.InstrumentationRegistry
import com.google.common.truth.Truth.assertThat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AssistantComponentsTest {

    @Test
    fun packageResolvesAsVoiceInteractionService_namingSessionAndRecognitionServices() {
        val context = InstrumentationRegistry.getInstrumentation().targetContext
        // GET_META_DATA makes the returned service info carry the metadata that
        // VoiceInteractionServiceInfo parses.
        val services = context.packageManager.queryIntentServices(
            Intent(VoiceInteractionService.SERVICE_INTERFACE).setPackage(context.packageName),
            PackageManager.GET_META_DATA,
        )
        assertThat(services.map { it.serviceInfo.name })
            .containsExactly(AgentVoiceInteractionService::class.java.name)

        // single() would throw unless the query gave exactly one service, which the assertion
        // above already ensures.
        val info = VoiceInteractionServiceInfo(context.packageManager, services.single().serviceInfo)

        // A null parse error means the service's metadata was read, which the two name checks rely
        // on.
        assertThat(info.parseError).isNull()
        assertThat(info.sessionService).isEqualTo(AgentVoiceInteractionSessionService::class.java.name)
        assertThat(info.recognitionService).isEqualTo(AgentRecognitionService::class.java.name)
    }

    @Test
    fun onNewSession_givesSessionOnTheServicesContext() {
        val service = Robolectric.buildService(AgentVoiceInteractionSessionService::class.java).create().get()

        // No arguments bundle is passed to the new session.
        val session = service.onNewSession(null)

        assertThat(session).isInstanceOf(AgentVoiceInteractionSession::class.java)
        // The platform wraps the service in a window context of the service's package.
        assertThat(session!!.context.packageName).isEqualTo(service.packageName)
    }
}
