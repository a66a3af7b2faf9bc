/*
 * Supplies voice interaction sessions. Every onNewSession call, whatever its args Bundle (even
 * null), returns a fresh AgentVoiceInteractionSession that uses this service as its Context.
 */
package android.agenticon.cts.interactive

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class AgentVoiceInteractionSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession? {
        return AgentVoiceInteractionSession(this)
    }
}
