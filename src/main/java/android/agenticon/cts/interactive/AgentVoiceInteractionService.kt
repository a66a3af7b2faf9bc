/*
 * Declares an empty voice interaction service that adds nothing to the platform base class.
 */
package android.agenticon.cts.interactive

import android.service.voice.VoiceInteractionService

class AgentVoiceInteractionService : VoiceInteractionService()
